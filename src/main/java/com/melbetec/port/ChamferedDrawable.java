/*
 * Builds a six-sided outline once per bounds change. On each draw it fills the outline and then
 * strokes it when the stroke width is positive.
 */
package com.melbetec.port;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Fundo retangular com os cantos superior esquerdo e inferior direito cortados em diagonal,
 * preenchido com a cor dada e com contorno opcional.
 */
public final class ChamferedDrawable extends Drawable
{
	public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Path path = new Path();
	public final float cornerCut;

	public ChamferedDrawable(int solidColor, float strokeWidth, float cornerCut)
	{
		super();
		this.fillPaint.setColor(solidColor);
		this.strokePaint.setColor(0xFF5C5850);
		this.strokePaint.setStyle(Paint.Style.STROKE);
		this.strokePaint.setStrokeWidth(strokeWidth);
		this.cornerCut = cornerCut;
	}

	protected void onBoundsChange(Rect bounds)
	{
		// Insetting by half the stroke keeps the stroke inside the bounds; for example, bounds
		// 0..100 with width 2 put the path at 1..99.
		float inset = this.strokePaint.getStrokeWidth() / 2;
		float left = bounds.left + inset;
		float top = bounds.top + inset;
		float right = bounds.right - inset;
		float bottom = bounds.bottom - inset;
		this.path.reset();
		float cut = this.cornerCut;
		// With cut c, the top-left corner becomes a diagonal from (left, top + c) to (left + c,
		// top). The bottom-right corner becomes one from (right, bottom - c) to (right - c,
		// bottom).
		this.path.moveTo(left + cut, top);
		this.path.lineTo(right, top);
		this.path.lineTo(right, bottom - cut);
		this.path.lineTo(right - cut, bottom);
		this.path.lineTo(left, bottom);
		this.path.lineTo(left, top + cut);
		this.path.close();
	}

	public void draw(Canvas canvas)
	{
	    // The path stays empty until bounds are first set, so nothing is drawn before then.
	    canvas.drawPath(this.path, this.fillPaint);
		// A zero stroke width skips the outline entirely.
		if (this.strokePaint.getStrokeWidth() > 0)
		{
		    canvas.drawPath(this.path, this.strokePaint);
		}
	}

	public void setAlpha(int alpha)
	{
	}

	public void setColorFilter(ColorFilter colorFilter)
	{
	}

	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}
}
