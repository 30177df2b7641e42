/*
 * Draws a clickable box with an arrow triangle, which is built pointing up around the origin and
 * then rotated into the requested direction about the view center. The direction also picks the
 * arrow glyph used as content description.
 */
package com.melbetec.port;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Botao direcional: caixa arredondada escura com uma seta centralizada. */
public final class ArrowButton extends View
{
	private static final String[] LABELS = {"\u2190", "\u2191", "\u2192", "\u2193"};

	/** 0=esquerda, 1=cima, 2=direita, 3=baixo. */
	public final int direction;
	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Path path = new Path();
	public boolean selected;

	public ArrowButton(PesActivity activity, int direction)
	{
		super(activity);
		// direction must be 0 to 3; other values index past LABELS and past the rotation table.
		this.direction = direction;
		this.setClickable(true);
		float d = activity.getResources().getDisplayMetrics().density;
		this.setBackground(LauncherActivity.makeRoundedBox(0xFF373430, 0x88FADA38,
			Math.round(1.5f * d), Math.round(12 * d)));
		this.setContentDescription(LABELS[direction]);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		float cx = this.getWidth() / 2f;
		float cy = this.getHeight() / 2f;
		// The arrow size is 22% of the shorter side, so a 100x80 view gives 17.6 px.
		float size = Math.min(this.getWidth(), this.getHeight()) * 0.22f;
		Path arrow = this.path;
		arrow.reset();
		// Triangulo apontando para cima, em torno da origem.
		arrow.moveTo(0, -size);
		arrow.lineTo(size * 1.05f, size * 0.75f);
		arrow.lineTo(-size * 1.05f, size * 0.75f);
		arrow.close();
		canvas.save();
		canvas.translate(cx, cy);
		// The order matches LABELS: left turns the up-pointing triangle by -90 degrees, and down
		// turns it by 180.
		canvas.rotate(new float[]{-90, 0, 90, 180}[this.direction]);
		// selected switches the arrow between its two colors.
		this.paint.setColor(this.selected ? 0xFF242220 : 0xFFFADA38);
		canvas.drawPath(arrow, this.paint);
		canvas.restore();
	}
}
