/*
 * Draws a rounded progress bar as a filled track, then a gradient fill, then an outline stroked on
 * top. Callers set the fraction and the mode through setProgress, which triggers a redraw. In
 * indeterminate mode onDraw ignores the fraction and keeps scheduling animation frames itself.
 */
package com.melbetec.port;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

/** Barra de progresso arredondada (trilha escura + preenchimento em gradiente). */
public final class ProgressBarView extends View
{
	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public float progress;
	public boolean indeterminate;

	public ProgressBarView(LauncherActivity activity)
	{
		super(activity);
	}

	public void setProgress(float progress, boolean indeterminate)
	{
		this.progress = progress;
		this.indeterminate = indeterminate;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float w = getWidth();
		float h = getHeight();
		float radius = h / 2;
		// The inset scales with height but never drops below 2 px, so h = 100 gives 6 and h = 20
		// gives 2. It sets the outline width, and doubled it sets the gap between the track edge
		// and the fill.
		float inset = Math.max(2f, h * 0.06f);
		Paint p = this.paint;
		// Trilha.
		p.setShader(null);
		p.setStyle(Paint.Style.FILL);
		p.setColor(0xFF11100F);
		canvas.drawRoundRect(0, 0, w, h, radius, radius, p);
		// Preenchimento.
		float trackLeft = inset * 2;
		float trackRight = w - trackLeft;
		float fillStart = trackLeft;
		// progress is expected in 0..1; for example, 0.5 on a track from 12 to 188 ends the fill
		// at 100.
		float fillEnd = trackLeft + this.progress * (trackRight - trackLeft);
		if (this.indeterminate)
		{
			// Bloco deslizante.
			float t = (SystemClock.uptimeMillis() % 1400L) / 1400f;
			float block = (trackRight - trackLeft) * 0.25f;
			float blockLeft = fillStart + (trackRight - trackLeft + block) * t - block;
			fillStart = Math.max(trackLeft, blockLeft);
			fillEnd = Math.min(trackRight, blockLeft + block);
			// Requests the next frame so the block keeps moving while the bar is indeterminate.
			this.postInvalidateOnAnimation();
		}
		if (fillEnd - fillStart > 1)
		{
			p.setShader(new LinearGradient(0, 0, w, 0, 0xFFF9D20D, 0xFFFADA38, Shader.TileMode.CLAMP));
			float fillRadius = (h - inset * 4) / 2;
			// The right edge lies at least one fill diameter past the start, so even a tiny
			// progress draws a full rounded cap.
			canvas.drawRoundRect(fillStart, trackLeft, Math.max(fillEnd, fillStart + fillRadius * 2), h - trackLeft,
				fillRadius, fillRadius, p);
			p.setShader(null);
		}
		// Contorno sutil.
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(inset);
		p.setColor(0xFF68635A);
		float o = inset / 2;
		canvas.drawRoundRect(o, o, w - o, h - o, radius, radius, p);
	}
}
