/*
 * Handles the keyboard action key in text fields. Variant 0 submits the update code through
 * UpdateManager on action 6, EditorInfo.IME_ACTION_DONE, and reports the event as handled; other
 * actions are reported as not handled. Any other variant passes the stored UpdateTask and the
 * event to PesActivity.onEditorAction.
 */
package com.melbetec.port;

import android.view.KeyEvent;
import android.widget.TextView;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final int kind;
    public final Object target;

    public EditorActionHandler(int variant, Object handler) {
        this.kind = variant;
        this.target = handler;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled;
        switch (this.kind) {
            case 0:
                if (actionId == 6) {
                    UpdateManager.submitUpdateCode((LauncherActivity) this.target);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            default:
                handled = PesActivity.onEditorAction((UpdateTask) this.target, view, actionId, event);
        }

        return handled;
    }
}
