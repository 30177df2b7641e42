/*
 * Dispatches dialog button presses by an action code fixed at construction, each case calling into
 * the LauncherActivity it holds. The actions open system screens or a file picker, refresh the
 * page, reopen the patches dialog, or apply a driver.
 */
package com.melbetec.port;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final LauncherActivity activity;
    public final int action;

    public DialogActionListener(LauncherActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int action = this.action;
        LauncherActivity activity = this.activity;
        switch (action) {
            case 0:
                // Flags the install to resume on return before leaving for settings. The
                // per-package unknown-sources screen is tried first; if starting it throws a
                // RuntimeException such as ActivityNotFoundException, the general security
                // settings open instead.
                UpdateManager.resumeInstallOnFocus = true;
                try {
                    activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
                    return;
                } catch (RuntimeException e) {
                    activity.startActivity(new Intent("android.settings.SECURITY_SETTINGS"));
                    return;
                }
            case 1: {
                Typeface typeface = LauncherActivity.condensedTypeface;
                // Lets the user pick one openable file of any MIME type; the result returns to the
                // activity under request code 9.
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("*/*");
                activity.startActivityForResult(intent, 9);
                return;
            }
            case 2: {
                Typeface typeface = LauncherActivity.condensedTypeface;
                activity.refreshPage();
                return;
            }
            case 3: {
                Typeface typeface = LauncherActivity.condensedTypeface;
                activity.showPatchesDialog();
                return;
            }
            default: {
                Typeface typeface = LauncherActivity.condensedTypeface;
                // Any code other than 0 to 3 calls applyDriver with null.
                activity.applyDriver(null);
                return;
            }
        }
    }
}
