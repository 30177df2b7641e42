/*
 * Applies the text typed into a dialog's EditText when a button is pressed. Action 0 turns it into
 * a repository path, saves it as driver_repo and starts a driver download. Any other action saves
 * it as diagnostics and refreshes the page.
 */
package com.melbetec.port;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.EditText;

public final class RepoDialogListener implements DialogInterface.OnClickListener {
    public final LauncherActivity activity;
    public final EditText input;
    public final int action;

    public RepoDialogListener(LauncherActivity activity, EditText editText, int action) {
        this.action = action;
        this.activity = activity;
        this.input = editText;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int action = this.action;
        EditText editText = this.input;
        LauncherActivity activity = this.activity;
        switch (action) {
            case 0: {
                Typeface typeface = LauncherActivity.condensedTypeface;
                String text = editText.getText().toString().trim();
                // Reduce a GitHub URL to "owner/repo".
                String repo = text.replaceFirst("^https?://(www\\.)?github\\.com/", "")
                        .replaceFirst("^([^/]+/[^/]+)/.*$", "$1")
                        .replaceAll("/+$", "")
                        .replaceFirst("\\.git$", "");
                activity.prefs.edit().putString("driver_repo", repo).apply();
                activity.startDriverDownload(repo);
                return;
            }
            default:
                // Unlike action 0, the text is only trimmed here, with no reshaping.
                activity.prefs.edit().putString("diagnostics", editText.getText().toString().trim()).apply();
                activity.refreshPage();
                return;
        }
    }
}
