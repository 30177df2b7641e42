/*
 * The buttons of one patch's dialog: code 0 switches the patch on or off (a switched-off patch's
 * folder ends in ".off"), code 1 removes its folder. Either way the page is refreshed and the
 * patches dialog shown again.
 */
package com.melbetec.port;

import android.content.DialogInterface;
import android.widget.Toast;

public final class PatchActionListener implements DialogInterface.OnClickListener {
    public final LauncherActivity activity;
    public final FolderSummary patch;
    public final int code;

    public PatchActionListener(LauncherActivity activity, FolderSummary patch, int code) {
        this.activity = activity;
        this.patch = patch;
        this.code = code;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            if (code == 0) {
                PatchUtils.setPatchEnabled(patch, !patch.selected);
            } else {
                PatchUtils.deleteRecursively(patch.folder);
            }
        } catch (Exception error) {
            Toast.makeText(activity, Localizer.describe(error), Toast.LENGTH_LONG).show();
        }
        activity.refreshPage();
        activity.showPatchesDialog();
    }
}
