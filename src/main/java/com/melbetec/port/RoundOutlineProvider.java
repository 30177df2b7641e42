/*
 * Gives a view a rounded-rectangle outline whose corner radius is 8% of its parent's height, such
 * as 40 px for a 500 px parent, or 10 dp when it has no parent.
 */
package com.melbetec.port;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class RoundOutlineProvider extends ViewOutlineProvider {
    public final LauncherActivity activity;

    public RoundOutlineProvider(LauncherActivity activity) {
        this.activity = activity;
    }

    // ViewOutlineProvider
    @Override
    public final void getOutline(View view, Outline outline) {
        View parent = (View) view.getParent();
        float radius = parent != null ? 0.08f * parent.getHeight() : this.activity.dpToPx(10.0f);
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
    }
}
