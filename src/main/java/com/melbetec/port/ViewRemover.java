/*
 * Detaches the given container from its parent when run. Kind 0 removes the view whenever it has a
 * parent, casting that parent to ViewGroup. Every other kind removes it only if the parent is a
 * ViewGroup. A view that has no parent is left alone in every case, so running the task a second
 * time does nothing.
 */
package com.melbetec.port;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class ViewRemover implements Runnable {
    public final int kind;
    public final View view;

    public ViewRemover(FrameLayout container, int variant) {
        this.kind = variant;
        this.view = container;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                if (this.view.getParent() != null) {
                    ((ViewGroup) this.view.getParent()).removeView(this.view);
                }
                break;
            case 1: {
                Typeface typeface = LauncherActivity.condensedTypeface;
                // instanceof is false for a null parent, so this one check covers both a detached
                // view and a parent that is not a ViewGroup.
                if (this.view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) this.view.getParent()).removeView(this.view);
                }
                break;
            }
            default: {
                Typeface typeface = LauncherActivity.condensedTypeface;
                if (this.view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) this.view.getParent()).removeView(this.view);
                }
            }
        }

    }
}
