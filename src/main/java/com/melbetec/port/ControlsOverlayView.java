/*
 * Draws the touch-control layout editor and lets the user drag controls around it. Each frame
 * paints a gradient background with a centre line and circle, then renders every ControlItem in
 * editor.controls through a lazily created TouchControlsRenderer. Hidden controls get a cross
 * and editor.selectedControl gets an outline. A touch down selects the topmost control under the
 * finger and stores the finger-to-centre offset in dragX and dragY, and moves then reposition that
 * control. Positions are fractions of the view size while sizes are hundredths of the view height,
 * so layouts scale with the screen.
 */
package com.melbetec.port;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public final class ControlsOverlayView extends View {
    /**
     * fillPaint carries the background gradient. strokePaint is shared by the centre marks, the
     * disabled crosses and the selection outline, so its colour and width are set again before
     * each use.
     */
    public final Paint fillPaint;
    public final Paint strokePaint;
    public final ControlsEditorActivity editor;
    public TouchControlsRenderer renderer;
    public float dragX;
    public float dragY;

    public ControlsOverlayView(ControlsEditorActivity editor, ControlsEditorActivity context) {
        super(context);
        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint = new Paint();
        this.editor = editor;
        this.strokePaint.setStyle(Paint.Style.STROKE);
        label.setColor(Color.WHITE);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int buttonId;
        float width = getWidth();
        float height = getHeight();
        // One unit is a hundredth of the view height; control width and height are measured in
        // these units.
        float unit = height / 100.0f;
        LinearGradient background = new LinearGradient(0.0f, 0.0f, 0.0f, height, -13669590, -14923238, Shader.TileMode.CLAMP);
        Paint paint = this.fillPaint;
        paint.setShader(background);
        canvas.drawRect(0.0f, 0.0f, width, height, paint);
        Paint stroke = this.strokePaint;

        stroke.setColor(1442840575);
        stroke.setStrokeWidth(3.0f);
        float half = width / 2.0f;
        canvas.drawLine(half, 0.0f, half, height, stroke);
        canvas.drawCircle(half, height / 2.0f, unit * 14.0f, stroke);
        if (this.renderer == null) {
            this.renderer = new TouchControlsRenderer(getContext());
        }
        ArrayList<ControlItem> controls = this.editor.controls;
        int size = controls.size();
        for (int index = 0; index < size; index++) {
            ControlItem control = controls.get(index);
            // Centre and half-extents in pixels. On a 2000x1000 view, x 0.25 gives 500 px, and
            // width 6 at scale 1.5 gives a half-width of 6 * 10 * 1.5 = 90 px.
            float centerX = control.x * width;
            float centerY = control.y * height;
            float halfWidth = control.width * unit;
            float scale = control.scale;
            float innerHalfWidth = halfWidth * scale;
            float innerHalfHeight = (control.height * unit) * scale;
            boolean circle = control.circle;
            // Maps the control type to the renderer's button id; an unknown type becomes -1.
            switch (control.type) {
                case "LSTICK":
                    buttonId = 14;
                    break;
                case "LB":
                    buttonId = 4;
                    break;
                case "RSTICK":
                    buttonId = 15;
                    break;
                case "A":
                    buttonId = 0;
                    break;
                case "L3":
                    buttonId = 8;
                    break;
                case "LT":
                    buttonId = 5;
                    break;
                case "X":
                    buttonId = 2;
                    break;
                case "BACK":
                    buttonId = 11;
                    break;
                case "Y":
                    buttonId = 3;
                    break;
                case "B":
                    buttonId = 1;
                    break;
                case "R3":
                    buttonId = 9;
                    break;
                case "RT":
                    buttonId = 7;
                    break;
                case "RB":
                    buttonId = 6;
                    break;
                case "GK":
                    buttonId = 17;
                    break;
                case "TACTIC":
                    buttonId = 16;
                    break;
                case "START":
                    buttonId = 10;
                    break;
                case "RUN":
                    buttonId = 18;
                    break;
                case "MENU":
                    buttonId = 12;
                    break;
                default:
                    buttonId = -1;
                    break;
            }
            // Hidden controls are drawn at 0.22 opacity whatever the editor's own opacity
            // setting is.
            float alpha = control.hidden ? 0.22f : this.editor.alpha;
            // Ids 14 and 15 are the two sticks, drawn at rest with zero deflection; every other id
            // is drawn as a button.
            if (buttonId != 14 && buttonId != 15) {
                this.renderer.drawButton(canvas, buttonId, centerX, centerY, innerHalfWidth, innerHalfHeight, false, alpha);
            } else {
                this.renderer.drawStick(canvas, centerX, centerY, innerHalfWidth, 0.0f, 0.0f, false, false, alpha);
            }
            if (control.hidden) {
                // The cross spans 0.55 of the half-width for circles, or of the half-height
                // otherwise, so it stays inside the shape.
                float radius = (circle ? innerHalfWidth : innerHalfHeight) * 0.55f;
                this.strokePaint.setColor(-42418);
                this.strokePaint.setStrokeWidth(8.0f);
                canvas.drawLine(centerX - radius, centerY - radius, centerX + radius, centerY + radius, this.strokePaint);
                canvas.drawLine(centerX - radius, centerY + radius, centerX + radius, centerY - radius, this.strokePaint);
            }
            // Compared by reference, so only the exact selected item is highlighted.
            if (control == this.editor.selectedControl) {
                this.strokePaint.setColor(-337352);
                this.strokePaint.setStrokeWidth(6.0f);
                if (circle) {
                    canvas.drawCircle(centerX, centerY, innerHalfWidth * 1.12f, this.strokePaint);
                } else {
                    // The outline grows by 0.3 of the half-height on every side, and a corner
                    // radius equal to the padded half-height fully rounds the ends.
                    float padding = innerHalfHeight * 0.3f;
                    canvas.drawRoundRect(centerX - innerHalfWidth - padding, centerY - innerHalfHeight - padding, centerX + innerHalfWidth + padding, centerY + innerHalfHeight + padding, innerHalfHeight + padding, innerHalfHeight + padding, this.strokePaint);
                }
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int i;
        ControlsEditorActivity editor = this.editor;
        ArrayList<ControlItem> controls = editor.controls;
        float width = getWidth();
        float height = getHeight();
        int actionMasked = event.getActionMasked();
        ControlItem item = null;
        // Other actions than ACTION_DOWN and ACTION_MOVE are consumed without effect.
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            float unit = height / 100.0f;
            // topmost control under the finger
            for (i = controls.size() - 1; i >= 0; i--) {
                ControlItem control = controls.get(i);
                float centerX = control.x * width;
                float centerY = control.y * height;
                float halfWidth = control.width * unit;
                float scale = control.scale;
                float innerHalfWidth = halfWidth * scale;
                float innerHalfHeight = (control.height * unit) * scale;
                // Circles accept a squared distance up to 1.2 times the squared radius, about 9.5
                // percent past the edge, so radius 50 px reaches about 54.8 px. Other controls use
                // an axis-aligned box.
                if (control.circle) {
                    float deltaX = x - centerX;
                    float deltaY = y - centerY;
                    if ((deltaX * deltaX) + (deltaY * deltaY) <= ((innerHalfWidth * innerHalfWidth) * 1.2f)) {
                        item = control;
                        break;
                    }
                } else if (Math.abs(x - centerX) <= innerHalfWidth && Math.abs(y - centerY) <= innerHalfHeight) {
                    item = control;
                    break;
                }
            }
            // Called even when nothing was hit, in which case it receives null.
            editor.showSelection(item);
            if (item != null) {
                // The offset between finger and control centre keeps the control from jumping
                // under the finger when the drag starts.
                this.dragX = (item.x * width) - event.getX();
                this.dragY = (item.y * height) - event.getY();
            }
            return true;
        } else if (actionMasked != MotionEvent.ACTION_MOVE || editor.selectedControl == null) {
            return true;
        } else {
            // The new centre is finger plus offset, normalised and clamped to 0..1. On a 2000 px
            // wide view, finger 1500 with dragX -20 gives 0.74.
            editor.selectedControl.x = Math.max(0.0f, Math.min(1.0f, (event.getX() + this.dragX) / width));
            editor.selectedControl.y = Math.max(0.0f, Math.min(1.0f, (event.getY() + this.dragY) / height));
            invalidate();
            // Always true, so the view keeps receiving the rest of the gesture.
            return true;
        }
    }
}
