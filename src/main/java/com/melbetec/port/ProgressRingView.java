/*
 * A custom view that draws a circular progress ring with optional centred text. The ring is
 * centred in the largest square that fits the view. A faint full circle forms the track, and a
 * yellow-grey sweep gradient draws the filled arc from the top. Any text is drawn bold and shrunk
 * to fit inside the ring.
 */
package com.melbetec.port;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.view.View;

public final class ProgressRingView extends View {
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float progress;
    public String text = "";

    public ProgressRingView(LauncherActivity activity, float progress) {
        super(activity);
        this.progress = progress;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(0xFFF6F5F3);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // For a 200x100 view, side is 100, stroke is 7.5 and left is 50, so the arc is inset by
        // one stroke width on each edge.
        float side = Math.min(getWidth(), getHeight());
        float stroke = side * 0.075f;
        float left = (getWidth() - side) / 2f;
        float top = (getHeight() - side) / 2f;
        strokePaint.setStrokeWidth(stroke);
        strokePaint.setColor(0x40FFFFFF);
        canvas.drawArc(left + stroke, top + stroke, left + side - stroke, top + side - stroke, 0, 360, false, strokePaint);
        // The shader is set only after the track is drawn. It is cleared again below, so the next
        // onDraw draws a plain track.
        strokePaint.setShader(new SweepGradient(left + side / 2f, top + side / 2f,
                new int[]{0xFFF0C906, 0xFFD2CFC8, 0xFFF0C906}, null));
        canvas.drawArc(left + stroke, top + stroke, left + side - stroke, top + side - stroke,
                -90f, Math.max(0.02f, Math.min(1f, progress)) * 360f, false, strokePaint);
        strokePaint.setShader(null);
        if (text.isEmpty()) {
            return;
        }
        float size = side * 0.30f;
        textPaint.setTextSize(size);
        float width = textPaint.measureText(text);
        float wanted = side * 0.62f;
        // Text wider than 62% of the side is scaled down in proportion. For example, width 124
        // against 62 halves the size.
        if (width > wanted) {
            textPaint.setTextSize(wanted / width * size);
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Offsetting by half of ascent plus descent centres the glyphs vertically on the ring's
        // centre.
        float baseline = top + side / 2f - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(text, left + side / 2f, baseline, textPaint);
    }
}
