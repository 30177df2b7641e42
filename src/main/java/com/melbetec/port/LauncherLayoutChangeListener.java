/*
 * Resizes the launcher's trailer frame whenever the observed view is laid out, deriving a margin,
 * width and height from the view's new bounds. The new params are applied by posting a UiTask of
 * kind 10 to the trailer video. This happens only when a value actually changed, so repeated
 * layouts at the same size post nothing.
 */
package com.melbetec.port;

import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;

public final class LauncherLayoutChangeListener implements View.OnLayoutChangeListener {
    public final LauncherActivity activity;
    public final FrameLayout.LayoutParams params;

    public LauncherLayoutChangeListener(LauncherActivity activity, FrameLayout.LayoutParams params) {
        this.activity = activity;
        this.params = params;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Typeface typeface = LauncherActivity.condensedTypeface;
        int width = right - left;
        int height = bottom - top;
        // Zero or negative sizes, such as before the first layout, are ignored.
        if (width > 0 && height > 0) {
            float heightF = height;
            // For a 1000x500 view the margin is 30, the width is round(1000 - 110) - 30 = 860, and
            // the height is round(420) - 30 = 390.
            int margin = Math.round(0.06F * heightF);
            int newWidth = Math.round(width - 0.22F * heightF) - margin;
            int newHeight = Math.round(heightF * 0.84F) - margin;
            FrameLayout.LayoutParams params = this.params;
            // The same params object is mutated and kept, so each later layout compares against
            // the last values applied.
            if (params.leftMargin != margin || params.topMargin != margin || params.width != newWidth || params.height != newHeight) {
                params.setMargins(margin, margin, 0, 0);
                params.width = newWidth;
                params.height = newHeight;
                this.activity.trailerVideo.post(new UiTask(this.activity, params, 10));
            }
        }

    }
}
