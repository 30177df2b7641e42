/*
 * Click listener whose kind picks the action: 0 runs a LauncherTask, 1 finishes a
 * MediaFireActivity, and any other kind passes an UpdateTask and the view to PesActivity.
 */
package com.melbetec.port;

import android.view.View;

/** Listener genérico por origem. */
public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public ClickHandler(int kind, Object target) { this.kind = kind; this.target = target; }
    @Override public final void onClick(View v) {
        switch (kind) {
            case 0:
                ((Runnable) target).run();
                break;
            case 1:
                ((MediaFireActivity) target).finish();
                break;
            default:
                PesActivity.onUpdateTaskClick((UpdateTask) target, v);
        }
    }
}
