/*
 * Forwards the stored dialog and the clicked view to one of three static PesActivity methods:
 * action 0 calls dismissDialog, 1 calls cancelDialog, and any other value calls resetColors.
 */
package com.melbetec.port;

import android.app.Dialog;
import android.view.View;

/**
 * Click listener that passes a dialog to one of the PesActivity handlers.
 */
public final class DialogClickListener implements View.OnClickListener {
    public final int action;

    public final Dialog dialog;

    public DialogClickListener(Dialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override public final void onClick(View view) {
        switch (action) {
          case 0:
            PesActivity.dismissDialog(dialog, view);
            return;
          case 1:
            PesActivity.cancelDialog(dialog, view);
            return;
          default:
            PesActivity.resetColors(dialog, view);
            return;
        }
    }
}
