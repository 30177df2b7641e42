/*
 * Runs one of two driver-install steps, chosen by which constructor built it: the (activity,
 * String, dialog) order sets kind 0 and the (activity, dialog, String) order sets kind 1. Kind 0
 * fetches release listings, then posts either a DialogTask listing them or an UpdateTask holding the
 * failure through runOnUiThread. Kind 1 closes the dialog and reports the install outcome, with a
 * null string meaning success.
 */
package com.melbetec.port;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.widget.Toast;

import java.util.ArrayList;

public final class DriverInstallTask implements Runnable {
    public final LauncherActivity activity;
    public final AlertDialog dialog;

    public final String errorMessage;
    public final int kind;

    public DriverInstallTask(LauncherActivity activity, String repo, AlertDialog dialog) {
        this.kind = 0;
        this.activity = activity;
        this.errorMessage = repo;
        this.dialog = dialog;
    }

    public DriverInstallTask(LauncherActivity activity, AlertDialog dialog, String errorMessage) {
        this.kind = 1;
        this.activity = activity;
        this.dialog = dialog;
        this.errorMessage = errorMessage;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                LauncherActivity activity = this.activity;
                String repo = this.errorMessage;
                AlertDialog dialog = this.dialog;
                Typeface typeface = LauncherActivity.condensedTypeface;
                try {
                    // In this kind the errorMessage field carries the argument passed to
                    // fetchDriverReleases. Any exception from the fetch goes to UpdateTask kind 3
                    // along with the same dialog.
                    ArrayList releases = FileUtils.fetchDriverReleases(repo);
                    activity.runOnUiThread(new DialogTask(activity, dialog, releases, repo, 0));
                    return;
                } catch (Exception e) {
                    activity.runOnUiThread(new UpdateTask(activity, dialog, e, 3));
                    return;
                }
            }
            default: {
                Typeface typeface = LauncherActivity.condensedTypeface;
                this.dialog.dismiss();
                LauncherActivity activity = this.activity;
                String errorMessage = this.errorMessage;
                // A non-null string is localized and shown in a new dialog. Null shows a success
                // toast and then calls refreshPage.
                if (errorMessage != null) {
                    activity.newDialogBuilder().setTitle(Strings.localize("Atualização não instalada")).setMessage(Strings.localize(errorMessage)).setPositiveButton("OK", null).show();
                    return;
                } else {
                    Toast.makeText(activity, Strings.localize("Atualização instalada. Versão ativa: 1.05.02"), Toast.LENGTH_LONG).show();
                    activity.refreshPage();
                    return;
                }
            }
        }
    }
}
