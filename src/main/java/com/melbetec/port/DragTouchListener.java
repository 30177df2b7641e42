/*
 * Lets the user drag the controls editor's scroll panel, moving it by translation rather than by
 * layout. On a down event it stores the raw touch point and the current translation. On each move
 * it offsets the translation by the finger's travel and clamps it to the frame. It returns true
 * for every event, so this listener consumes all touches.
 */
package com.melbetec.port;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public final class DragTouchListener implements View.OnTouchListener {
    public float downY;
    public float startTranslationY;
    public float downX;
    public float startTranslationX;
    public final ScrollView scroll;
    public final FrameLayout frame;
    public final ControlsEditorActivity activity;

    public DragTouchListener(ControlsEditorActivity activity, ScrollView scroll, FrameLayout frame) {
        this.scroll = scroll;
        this.frame = frame;
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            // Other actions only consume the event.
            case MotionEvent.ACTION_DOWN:
                // Stops the ScrollView and its ancestors from taking over the gesture.
                this.scroll.requestDisallowInterceptTouchEvent(true);
                this.downY = event.getRawY();
                this.startTranslationY = this.scroll.getTranslationY();
                this.downX = event.getRawX();
                this.startTranslationX = this.scroll.getTranslationX();
                break;
            case MotionEvent.ACTION_MOVE: {
                // Vertically the panel can rise until its top meets the frame's top, and sink
                // until its top is 40dp above the frame's bottom.
                float minY = (float) -this.scroll.getTop();
                int spaceBelow = this.frame.getHeight() - this.scroll.getTop();
                int defaultId = ControlsEditorActivity.DEFAULT_ID;
                float maxY = (float) (spaceBelow - this.activity.dp(40.0F));
                this.scroll.setTranslationY(Math.max(minY, Math.min(maxY, event.getRawY() + this.startTranslationY - this.downY)));
                // Horizontally, half the panel's width plus 30dp must stay inside the frame. For a
                // 400px panel at left 100 in a 1000px frame with dp(30) = 60, keepVisible is 260,
                // minX is -240 and maxX is 640.
                int keepVisible = this.scroll.getWidth() / 2 + this.activity.dp(30.0F);
                float minX = (float) (-this.scroll.getLeft() - this.scroll.getWidth() + keepVisible);
                float maxX = (float) (this.frame.getWidth() - this.scroll.getLeft() - keepVisible);
                this.scroll.setTranslationX(Math.max(minX, Math.min(maxX, event.getRawX() + this.startTranslationX - this.downX)));
            }
        }

        return true;
    }
}
