/*
 * Forwards the stored dialog and the clicked view to one of three static PesActivity methods:
 * action 0 calls o, 1 calls q, and any other value calls b.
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
            PesActivity.o(dialog, view);
            return;
          case 1:
            PesActivity.q(dialog, view);
            return;
          default:
            PesActivity.b(dialog, view);
            return;
        }
    }
}
