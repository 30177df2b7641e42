/*
 * Draws one stroked line icon, chosen by iconType, into the largest square that fits the view and
 * centres that square along the longer side. The constructor sets the colour, stroke style and
 * round caps and joins on one shared Paint, and onDraw only updates the stroke width, so every
 * coordinate below is a fraction of the square's side. The one Path is reused, and each case
 * resets it before building its outline.
 */
package com.melbetec.port;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public final class IconView extends View {
    /**
     * Read only in onDraw: 0 to 10, 12 and 13 each have a case, and 11 or any other value gets the
     * default drawing.
     */
    public final int iconType;
    public final Paint paint;
    public final Path path;

    public IconView(Activity activity, int iconType, int color) {
        super(activity);
        // Anti-aliasing gives the strokes smoothed edges.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint = paint;
        this.path = new Path();
        this.iconType = iconType;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        // For a 200 by 100 view, size is 100 and the canvas shifts by (50, 0), so all drawing
        // lands in a centred 100 by 100 square.
        float size = Math.min(getWidth(), getHeight());
        canvas.translate((getWidth() - size) / 2.0f, (getHeight() - size) / 2.0f);
        Paint paint = this.paint;
        // The stroke scales with the square, 8.5 pixels for every 100.
        paint.setStrokeWidth(0.085f * size);
        paint.setStyle(Paint.Style.STROKE);
        Path path = this.path;
        switch (this.iconType) {
            case 0:
                // A rounded frame with a zigzag line across its lower part and a small circle near
                // its upper right.
                canvas.drawRoundRect(0.08f * size, 0.16f * size, size * 0.92f, size * 0.84f, 0.1f * size, 0.1f * size, paint);
                path.reset();
                path.moveTo(0.16f * size, 0.74f * size);
                path.lineTo(0.42f * size, 0.46f * size);
                path.lineTo(0.58f * size, 0.62f * size);
                path.lineTo(size * 0.68f, 0.52f * size);
                path.lineTo(0.84f * size, 0.72f * size);
                canvas.drawPath(path, paint);
                canvas.drawCircle(0.68f * size, size * 0.34f, 0.07f * size, paint);
                return;
            case 1:
                // An open arc on an oval centred at (0.5, 0.54) starts at 160 degrees and sweeps
                // 220 degrees clockwise, and a needle runs from that centre toward the upper
                // right.
                canvas.drawArc(0.1f * size, 0.14f * size, size * 0.9f, 0.94f * size, 160.0f, 220.0f, false, paint);
                canvas.drawLine(0.5f * size, 0.54f * size, 0.7f * size, 0.36f * size, paint);
                return;
            case 2:
                float cx = size * 0.5f;
                float cy = 0.5f * size;
                canvas.drawCircle(cx, cy, 0.17f * size, paint);
                canvas.drawCircle(cx, cy, 0.3f * size, paint);
                // Eight rays at 45-degree steps (angle = pi * i / 4) run from radius 0.3, the
                // outer circle, out to 0.44.
                for (int i = 0; i < 8; i++) {
                    double angle = (Math.PI * i) / 4.0d;
                    canvas.drawLine(((float) Math.cos(angle) * 0.3f * size) + cx, ((float) Math.sin(angle) * 0.3f * size) + cy, ((float) Math.cos(angle) * 0.44f * size) + cx, ((float) Math.sin(angle) * 0.44f * size) + cy, paint);
                }
                return;
            case 3:
                canvas.drawRoundRect(0.24f * size, 0.24f * size, 0.76f * size, 0.76f * size, 0.06f * size, 0.06f * size, paint);
                canvas.drawRect(0.38f * size, 0.38f * size, 0.62f * size, 0.62f * size, paint);
                // Three short lines on each side, at 0.36, 0.50 and 0.64, reach from the edge to
                // the outer square.
                for (int i = 0; i < 3; i++) {
                    float pos = (0.36f + (i * 0.14f)) * size;
                    canvas.drawLine(pos, 0.08f * size, pos, 0.24f * size, paint);
                    canvas.drawLine(pos, 0.76f * size, pos, 0.92f * size, paint);
                    canvas.drawLine(0.08f * size, pos, 0.24f * size, pos, paint);
                    canvas.drawLine(0.76f * size, pos, 0.92f * size, pos, paint);
                }
                return;
            case 4:
                // A closed outline whose top edge sits at 0.26 over the left third and steps down
                // to 0.36, which leaves a raised tab.
                path.reset();
                path.moveTo(0.08f * size, 0.26f * size);
                path.lineTo(size * 0.38f, 0.26f * size);
                path.lineTo(0.46f * size, 0.36f * size);
                path.lineTo(size * 0.92f, 0.36f * size);
                path.lineTo(0.92f * size, 0.8f * size);
                path.lineTo(0.08f * size, 0.8f * size);
                path.close();
                canvas.drawPath(path, paint);
                return;
            case 5:
                // A wide rounded bar with a plus sign on its left and two small circles on its
                // right.
                canvas.drawRoundRect(0.06f * size, 0.28f * size, size * 0.94f, 0.76f * size, 0.24f * size, 0.24f * size, paint);
                canvas.drawLine(0.22f * size, 0.52f * size, size * 0.38f, 0.52f * size, paint);
                canvas.drawLine(0.3f * size, 0.44f * size, size * 0.3f, 0.6f * size, paint);
                canvas.drawCircle(0.66f * size, 0.46f * size, 0.03f * size, paint);
                canvas.drawCircle(0.76f * size, 0.56f * size, 0.03f * size, paint);
                return;
            case 6:
                path.reset();
                // A triangle pointing right, closed back to its first corner.
                path.moveTo(0.24f * size, 0.14f * size);
                path.lineTo(size * 0.84f, 0.5f * size);
                path.lineTo(0.24f * size, 0.86f * size);
                path.close();
                canvas.drawPath(path, paint);
                return;
            case 7:
                canvas.drawRoundRect(0.2f * size, 0.08f * size, 0.8f * size, size * 0.92f, 0.08f * size, 0.08f * size, paint);
                // Three lines at heights 0.32, 0.50 and 0.68.
                for (int i = 0; i < 3; i++) {
                    float y = (0.32f + (i * 0.18f)) * size;
                    canvas.drawLine(0.34f * size, y, size * 0.66f, y, paint);
                }
                return;
            case 8:
                canvas.drawCircle(0.5f * size, 0.5f * size, 0.4f * size, paint);
                canvas.drawLine(0.5f * size, 0.46f * size, 0.5f * size, 0.72f * size, paint);
                // With round caps, the point shows as a dot as wide as the stroke.
                canvas.drawPoint(0.5f * size, 0.31f * size, paint);
                return;
            case 9:
                path.reset();
                float cx2 = size * 0.5f;
                float cy2 = size * 0.5f;
                // Each control point lies only 0.06 from the centre, so the four curves between
                // the edge midpoints bow inward into a four-pointed outline.
                path.moveTo(cx2, 0.06f * size);
                float near = 0.56f * size;
                float far = 0.44f * size;
                path.quadTo(near, far, 0.94f * size, cy2);
                path.quadTo(near, near, cx2, 0.94f * size);
                path.quadTo(far, near, 0.06f * size, cy2);
                path.quadTo(far, far, cx2, 0.06f * size);
                canvas.drawPath(path, paint);
                return;
            case 10:
                canvas.drawRoundRect(0.08f * size, 0.14f * size, size * 0.92f, 0.7f * size, 0.08f * size, 0.08f * size, paint);
                canvas.drawLine(0.34f * size, 0.86f * size, size * 0.66f, 0.86f * size, paint);
                return;
            // It is declared before cases 12 and 13, but those two still match their own cases.
            // This draws three diamonds 0.28 tall centred at 0.3, 0.5 and 0.7, so neighbours
            // overlap by 0.08.
            default:
                for (int i = 0; i < 3; i++) {
                    float y = (0.3f + (i * 0.2f)) * size;
                    path.reset();
                    path.moveTo(0.1f * size, y);
                    path.lineTo(size * 0.5f, y - (0.14f * size));
                    path.lineTo(0.9f * size, y);
                    path.lineTo(0.5f * size, y + (0.14f * size));
                    path.close();
                    canvas.drawPath(path, paint);
                }
                return;
            case 12:
                path.reset();
                float cx3 = size * 0.5f;
                path.moveTo(cx3, size * 0.86f);
                // Four cubic curves leave the bottom point, rise into two lobes and meet at a dip
                // at (0.5, 0.3), mirrored about the centre line.
                path.cubicTo(0.12f * size, 0.6f * size, 0.04f * size, 0.38f * size, 0.14f * size, 0.24f * size);
                path.cubicTo(0.26f * size, 0.08f * size, 0.46f * size, 0.12f * size, cx3, 0.3f * size);
                path.cubicTo(0.54f * size, 0.12f * size, 0.74f * size, 0.08f * size, 0.86f * size, 0.24f * size);
                path.cubicTo(0.96f * size, 0.38f * size, 0.88f * size, 0.6f * size, cx3, 0.86f * size);
                canvas.drawPath(path, paint);
                return;
            case 13:
                canvas.drawCircle(0.5f * size, 0.5f * size, 0.4f * size, paint);
                canvas.drawOval(0.3f * size, 0.1f * size, size * 0.7f, 0.9f * size, paint);
                canvas.drawLine(0.1f * size, 0.5f * size, size * 0.9f, 0.5f * size, paint);
                return;
        }
    }
}
