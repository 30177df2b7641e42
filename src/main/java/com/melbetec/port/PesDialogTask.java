/*
 * Forwards the stored activity and dialog to one of three static PesActivity methods chosen by
 * action: 0 goes to showColorDialog, 1 goes to showTextDialog, and every other value goes to
 * toggleHud.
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
            PesActivity.showColorDialog(activity, dialog);
            return;
          case 1:
            PesActivity.showTextDialog(activity, dialog);
            return;
          default:
            PesActivity.toggleHud(activity, dialog);
            return;
        }
    }
}
