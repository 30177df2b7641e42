/*
 * Routes taps on launcher views to actions. Each instance holds one action code fixed at
 * construction, and onClick switches on it. The cases call LauncherActivity page and picker
 * methods, run UpdateManager update steps, or start outside activities for links and folder
 * picking. Update-related codes write UpdateManager's shared static fields before asking it to
 * refresh, so the refresh reads the new state. Any code without its own case closes the whole
 * task.
 */
package com.melbetec.port;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

public final class LauncherClickListener implements View.OnClickListener {
    public final LauncherActivity activity;
    public final int action;

    public LauncherClickListener(LauncherActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        int i = action;
        LauncherActivity activity = this.activity;
        switch (i) {
            case 0:
                UpdateManager.submitUpdateCode(activity);
                return;
            case 1:
                // Codes 1 and 2 read the fileName and url fields of UpdateManager.updateInfo at
                // tap time, not when the listener was built.
                UpdateManager.openUrl(activity, UpdateManager.updateInfo.fileName);
                return;
            case 2:
                UpdateManager.openUrl(activity, UpdateManager.updateInfo.url);
                return;
            case 3:
                // Marks the install as pending and clears any earlier error before
                // refresh(activity, false) runs, so it sees the new attempt. Code 4 does the same
                // without reopening the file link.
                UpdateManager.installPending = true;
                UpdateManager.errorMessage = null;
                UpdateManager.openUrl(activity, UpdateManager.updateInfo.fileName);
                UpdateManager.refresh(activity, false);
                return;
            case 4:
                UpdateManager.installPending = true;
                UpdateManager.errorMessage = null;
                UpdateManager.refresh(activity, false);
                return;
            case 5: {
                Typeface typeface = LauncherActivity.condensedTypeface;
                // Code 5 shows page 4; codes 13, 15 and 21 all return to page 0.
                activity.showPage(4);
                return;
            }
            case 6: {
                Typeface typeface = LauncherActivity.condensedTypeface;
                activity.hideLanguagePicker();
                return;
            }
            case 7: {
                Typeface typeface = LauncherActivity.condensedTypeface;
                activity.hideLanguagePicker();
                return;
            }
            case 8: {
                Typeface typeface = LauncherActivity.condensedTypeface;
                try {
                    // If no app can handle the link, the toast shows the link text itself instead.
                    // Codes 12, 23 and 24 repeat this, with 23 and 24 catching only
                    // RuntimeException.
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://video.example/@channel")));
                    return;
                } catch (Exception e) {
                    Toast.makeText(activity, "https://video.example/@channel", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            case 9: {
                Typeface typeface = LauncherActivity.condensedTypeface;
                activity.writeConfigAndLaunch();
                return;
            }
            case 10: {
                Typeface typeface = LauncherActivity.condensedTypeface;
                activity.showInstallPage(false);
                return;
            }
            case 11: {
                Typeface typeface = LauncherActivity.condensedTypeface;
                // Asks the system folder picker for a directory tree; the chosen tree comes back
                // to the activity's result callback under request code 4.
                activity.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 4);
                return;
            }
            case 12: {
                Typeface typeface = LauncherActivity.condensedTypeface;
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://video.example/@channel")));
                    return;
                } catch (Exception e) {
                    Toast.makeText(activity, "https://video.example/@channel", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            case 13: {
                Typeface typeface = LauncherActivity.condensedTypeface;
                activity.showPage(0);
                return;
            }
            case 14: {
                // Re-shows the current page, or page 1 when currentPage is 0 or below. For
                // example, currentPage 3 gives showPage(3) and currentPage 0 gives showPage(1).
                // Code 18 behaves the same.
                int page = activity.currentPage;
                activity.showPage(page > 0 ? page : 1);
                return;
            }
            case 15: {
                Typeface typeface = LauncherActivity.condensedTypeface;
                activity.showPage(0);
                return;
            }
            case 16: {
                // Runs whatever action the activity has placed in primaryAction; a null slot makes
                // the tap do nothing. Codes 17 and 19 do the same with secondaryAction and
                // pendingAction.
                Runnable runnable = activity.primaryAction;
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            }
            case 17: {
                Runnable runnable = activity.secondaryAction;
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            }
            case 18: {
                int page = activity.currentPage;
                activity.showPage(page > 0 ? page : 1);
                return;
            }
            case 19: {
                Runnable runnable = activity.pendingAction;
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            }
            case 20: {
                Typeface typeface = LauncherActivity.condensedTypeface;
                activity.showLanguagePicker();
                return;
            }
            case 21: {
                Typeface typeface = LauncherActivity.condensedTypeface;
                activity.showPage(0);
                return;
            }
            case 22:
                try {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://store.example/?af=AFFILIATE_ID"));
                    // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, so the browser opens as its own
                    // task. Only ActivityNotFoundException is caught here, and it is reported with
                    // a localized toast.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, Strings.localize("Nenhum navegador para abrir o link."), Toast.LENGTH_LONG).show();
                    return;
                }
            case 23:
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://video.example/@channel")));
                    return;
                } catch (RuntimeException e) {
                    Toast.makeText(activity, "https://video.example/@channel", Toast.LENGTH_LONG).show();
                    return;
                }
            case 24:
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://video.example/@channel")));
                    return;
                } catch (RuntimeException e) {
                    Toast.makeText(activity, "https://video.example/@channel", Toast.LENGTH_LONG).show();
                    return;
                }
            default:
                // Any code outside 0 to 24 ends every activity in this task's affinity and removes
                // the task from recents, closing the launcher.
                activity.finishAffinity();
                activity.finishAndRemoveTask();
                return;
        }
    }
}
