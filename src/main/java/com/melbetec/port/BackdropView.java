/*
 * Paints everything with one reused Paint, sized from the view's current width and height on each
 * onDraw call. Apart from the Paint, mode is the only state. Shaders are set for the gradient
 * fills and cleared before solid colours, because a set shader overrides the paint colour.
 */
package com.melbetec.port;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

/**
 * A backdrop drawn in code.
 *
 * Mode 0 — a gradient background with diagonal stripes, a circle and an accent bar.
 * Any other mode — a screen on legs with two knobs, a grille and a small light.
 */
public final class BackdropView extends View {
    public final int mode;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BackdropView(LauncherActivity activity, int mode) {
        super(activity);
        this.mode = mode;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        switch (this.mode) {
            case 0:
                float width = getWidth();
                float height = getHeight();
                this.paint.setStyle(Paint.Style.FILL);
                Shader.TileMode tileMode = Shader.TileMode.CLAMP;
                this.paint.setShader(new LinearGradient(0.0f, 0.0f, width, height, -11120052, -14277598, tileMode));
                canvas.drawRect(0.0f, 0.0f, width, height, this.paint);
                // A radial gradient goes over the same rectangle, centred at half the width and
                // 55% of the height with a radius of 60% of the width, and blends with the linear
                // fill under it.
                this.paint.setShader(new RadialGradient(0.5f * width, 0.55f * height, 0.6f * width, 0, 1711999754, tileMode));
                canvas.drawRect(0.0f, 0.0f, width, height, this.paint);
                this.paint.setShader(null);
                this.paint.setStyle(Paint.Style.STROKE);
                // The stripe width grows with the height but never drops below 1.5 pixels.
                this.paint.setStrokeWidth(Math.max(1.5f, height * 0.003f));
                this.paint.setColor(385875967);
                // Each stripe leans right by 0.4 of the height, and starting at -0.4h lets the
                // first one still cross the left edge. For an 850 by 500 view, x runs from -200 in
                // steps of 100, which gives 11 stripes.
                for (float x = (-height) * 0.4f; x < width; x += width / 8.5f) {
                    canvas.drawLine(x, height, (height * 0.4f) + x, 0.0f, this.paint);
                }
                this.paint.setColor(620756991);
                canvas.drawCircle(0.93f * width, 0.12f * height, 0.36f * height, this.paint);
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setShader(new LinearGradient(0.0f, 0.0f, 0.46f * width, 0.0f, -337613, 16439603, Shader.TileMode.CLAMP));
                // The bar spans the left 46% of the width at 23.5% of the height and is at least 2
                // pixels thick.
                canvas.drawRect(0.0f, 0.235f * height, 0.46f * width, (0.235f * height) + Math.max(2.0f, 0.005f * height), this.paint);
                this.paint.setShader(null);
                return;
            default:
                float width2 = getWidth();
                float height2 = getHeight();
                float cornerRadius = 0.1f * height2;
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setColor(-14277598);
                // The legs fill the bottom tenth and the body ends at 92%, so each leg sits 0.02h
                // under the body.
                canvas.drawRect(0.12f * width2, 0.9f * height2, 0.22f * width2, height2, this.paint);
                canvas.drawRect(0.72f * width2, 0.9f * height2, 0.82f * width2, height2, this.paint);
                this.paint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, height2, -11777725, -13948634, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(0.0f, 0.0f, width2, 0.92f * height2, cornerRadius, cornerRadius, this.paint);
                this.paint.setShader(null);
                this.paint.setColor(-15658993);
                // The inset and the right strip are measured in units of height, so the strip
                // stays 0.22h wide at any width and the knobs, grille and light centre on width -
                // 0.11h.
                canvas.drawRoundRect(0.06f * height2, 0.06f * height2, width2 - (0.22f * height2), 0.84f * height2, 0.08f * height2, 0.08f * height2, this.paint);
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(0.025f * height2);
                this.paint.setColor(-6580596);
                canvas.drawCircle(width2 - (0.11f * height2), 0.18f * height2, 0.05f * height2, this.paint);
                canvas.drawCircle(width2 - (0.11f * height2), 0.34f * height2, 0.05f * height2, this.paint);
                // Four grille lines at 0.50, 0.57, 0.64 and 0.71 of the height.
                for (int i = 0; i < 4; i++) {
                    float y = ((i * 0.07f) + 0.5f) * height2;
                    canvas.drawLine(width2 - (0.16f * height2), y, width2 - (0.06f * height2), y, this.paint);
                }
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setColor(-337352);
                canvas.drawCircle(width2 - (0.11f * height2), 0.8f * height2, 0.022f * height2, this.paint);
                return;
        }
    }
}
