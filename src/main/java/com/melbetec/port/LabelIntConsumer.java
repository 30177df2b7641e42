/*
 * Forwards a selected index to another listener, then shows the matching label text after
 * converting it with Strings.forDisplay.
 */
package com.melbetec.port;

import java.util.function.IntConsumer;

/** Repassa a selecao e atualiza o rotulo com o texto correspondente. */
public final class LabelIntConsumer implements IntConsumer
{
	public final IntConsumer delegate;
	public final String[] labels;
	public final MessageView label;

	public LabelIntConsumer(IntConsumer selectionListener, String[] labels, MessageView label)
	{
		this.delegate = selectionListener;
		this.labels = labels;
		this.label = label;
	}

	@Override
	public void accept(int selectedIndex)
	{
		// The delegate runs first, so an index outside labels throws only after the delegate has
		// already been notified.
		this.delegate.accept(selectedIndex);
		this.label.setText(Strings.forDisplay(this.labels[selectedIndex]));
	}
}
