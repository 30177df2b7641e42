/*
 * Restores the previous save by swapping the user content directory with "content.anterior", using
 * "content.troca" as a scratch slot. run performs the three renames and returns a message. onDone
 * then posts a LauncherMenuTask whose code depends on mode: 1 gives 5, 2 gives 3, and any other mode gives
 * 4.
 */
package com.melbetec.port;

import java.io.File;

public final class SaveRollbackTask implements IoTask, DoneCallback {

    public final int mode;
    public final LauncherActivity activity;

    public SaveRollbackTask(LauncherActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    @Override public void onDone() {
        switch (mode) {
            case 1:  activity.runOnUiThread(new LauncherMenuTask(activity, 5)); break;
            case 2:  activity.runOnUiThread(new LauncherMenuTask(activity, 3)); break;
            default: activity.runOnUiThread(new LauncherMenuTask(activity, 4)); break;
        }
    }
    @Override public String run() {
        File content = PatchUtils.getUserContentDir(activity);
        File anterior = new File(new File(activity.getExternalFilesDir(null), "user_data"), "content.anterior");
        File side = new File(new File(activity.getExternalFilesDir(null), "user_data"), "content.troca");
        // A leftover scratch directory from an earlier run is removed first, so the rename into it
        // can succeed.
        PatchUtils.deleteTreeQuiet(side);
        // The current content is moved aside only if it exists. A failed move stops the task
        // before anything else changes.
        if (content.exists() && !content.renameTo(side)) {
            SneakyIoThrower.failWithMessage(Localizer.translate("não deu para trocar o save."));
            return null;
        }
        // A failed swap puts the current content back, so it is not left in the scratch slot.
        if (!anterior.renameTo(content)) {
            side.renameTo(content);
            SneakyIoThrower.failWithMessage(Localizer.translate("não deu para trocar o save."));
            return null;
        }
        // The displaced save becomes the new "anterior", so running the rollback again swaps back.
        // If that rename fails, the scratch copy is deleted.
        if (side.exists() && !side.renameTo(anterior))
            PatchUtils.deleteTreeQuiet(side);
        return Localizer.translate("O save anterior voltou. O que estava antes ficou guardado no lugar dele.");
    }
}
