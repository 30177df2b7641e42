/*
 * Forwards the stored activity and dialog to one of three static PesActivity methods chosen by
 * action: 0 goes to v, 1 goes to f, and every other value goes to h.
 */
package com.melbetec.port;

import android.app.Dialog;

/**
 * Runnable that passes a dialog to one of the PesActivity handlers.
 */
public final class PesDialogTask implements Runnable {
    public final int action;

    public final PesActivity activity;
    public final Dialog dialog;

    public PesDialogTask(PesActivity activity, Dialog dialog, int action) {
        this.action = action;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override public final void run() {
        switch (action) {
          case 0:
            PesActivity.v(activity, dialog);
            return;
          case 1:
            PesActivity.f(activity, dialog);
            return;
          default:
            PesActivity.h(activity, dialog);
            return;
        }
    }
}
