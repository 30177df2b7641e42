/*
 * A Drawable that fills a parallelogram with a vertical two-colour gradient. The shape and shader
 * are rebuilt in onBoundsChange and simply painted in draw. Because of that, drawing before bounds
 * are set paints an empty path. setAlpha and setColorFilter are ignored, and the drawable always
 * reports itself as translucent.
 */
package com.melbetec.port;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class GradientBarDrawable extends Drawable {
    public final int startColor;
    public final int endColor;
    public final float slant;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();

    public GradientBarDrawable(int startColor, int endColor, float slant) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.slant = slant;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, fillPaint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        // The horizontal shear is the height times slant, capped at half the width so the edges
        // cannot cross. For example, 100x40 bounds with slant 0.5 give a shear of 20, shifting the
        // top edge right and the bottom edge left by that amount.
        float shear = Math.min(bounds.height() * slant, bounds.width() / 2f);
        path.reset();
        path.moveTo(bounds.left + shear, bounds.top);
        path.lineTo(bounds.right, bounds.top);
        path.lineTo(bounds.right - shear, bounds.bottom);
        path.lineTo(bounds.left, bounds.bottom);
        path.close();
        // The gradient runs from the top of the bounds (startColor) to the bottom (endColor), and
        // CLAMP holds the end colours beyond that range.
        fillPaint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom,
                startColor, endColor, Shader.TileMode.CLAMP));
    }
}
