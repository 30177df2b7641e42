/*
 * Sets a given text on an MessageView when run, so background code can hand the update to
 * runOnUiThread. The action code is stored, but both branches make the same setText call, so the
 * code passed in does not change the result.
 */
package com.melbetec.port;

import android.graphics.Typeface;
import android.widget.TextView;

public final class StatusTextUpdater implements Runnable {
    public final int action;
    public final MessageView textView;
    public final String text;

    public StatusTextUpdater(MessageView view, String text, int action) {
        this.action = action;
        this.textView = view;
        this.text = text;
    }

    @Override
    public final void run() {
        TextView view = this.textView;
        switch (this.action) {
            case 0: {
                Typeface typeface = LauncherActivity.condensedTypeface;
                view.setText(this.text);
                return;
            }
            default: {
                Typeface typeface = LauncherActivity.condensedTypeface;
                view.setText(this.text);
                return;
            }
        }
    }
}
