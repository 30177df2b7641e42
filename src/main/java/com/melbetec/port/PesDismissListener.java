/*
 * Forwards a dialog's dismissal to one of two static PesActivity handlers, passing the activity
 * and the dialog: variant 0 goes to onDialogDismissed, and any other variant goes to
 * onDialogClosed.
 */
package com.melbetec.port;

import android.content.DialogInterface;

public final class PesDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final PesActivity activity;

    public PesDismissListener(PesActivity activity, int variant) {
        this.kind = variant;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.kind) {
            case 0:
                PesActivity.onDialogDismissed(this.activity, dialog);
                break;
            default:
                PesActivity.onDialogClosed(this.activity, dialog);
        }
    }
}
