/*
 * Closes a progress dialog and then asks the launcher to show the installed-driver dialog for the
 * given item. The kind field selects a branch, but both branches run the same two calls, so every
 * kind value gives the same result. Dismissing first keeps the progress dialog from staying on
 * screen under the new one.
 */
package com.melbetec.port;

import android.app.AlertDialog;

/**
 * Dismisses a dialog and hands the driver item back to the launcher.
 */
public final class DismissAndApplyTask implements Runnable {
    public final int kind;

    public final LauncherActivity activity;
    public final AlertDialog dialog;
    public final DriverEntry item;

    public DismissAndApplyTask(LauncherActivity activity, AlertDialog dialog, DriverEntry item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
        this.item = item;
    }

    @Override public final void run() {
        int kind = this.kind;
        DriverEntry item = this.item;
        AlertDialog dialog = this.dialog;
        LauncherActivity activity = this.activity;

        switch (kind) {
          case 0:
            dialog.dismiss();
            activity.showDriverInstalledDialog(item);
            return;
          default:
            dialog.dismiss();
            activity.showDriverInstalledDialog(item);
            return;
        }
    }
}
