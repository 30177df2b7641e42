/*
 * Sets one channel of a shared color array from a SeekBar as the base value plus progress / 100.
 * It then runs the change callback and applies the whole array to the activity.
 */
package com.melbetec.port;

import android.widget.SeekBar;

/** Ajusta um canal de cor pela SeekBar e aplica a cor na atividade. */
public final class ColorSeekListener implements SeekBar.OnSeekBarChangeListener
{
	public final float[] colors;
	public final int channel;
	public final float[] baseColors;
	public final UpdateTask onChange;
	public final PesActivity activity;

	public ColorSeekListener(PesActivity activity, float[] colors, int channel, float[] baseColors,
		UpdateTask onColorsChanged)
	{
		this.colors = colors;
		this.channel = channel;
		this.baseColors = baseColors;
		this.onChange = onColorsChanged;
		this.activity = activity;
	}

	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Changes made from code are ignored, so positioning the bar programmatically does not
		// rewrite the color.
		if (!fromUser)
			return;
		// For example, a base of 0.2 and progress 30 give 0.5.
		this.colors[this.channel] = this.baseColors[this.channel] + progress / 100f;
		this.onChange.run();
		this.activity.applyColor(this.colors);
	}
}
