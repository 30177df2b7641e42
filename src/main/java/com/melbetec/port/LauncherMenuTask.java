/*
 * Runs one launcher menu action, chosen by kind, on the launcher activity. Kinds 0 and 1 both wipe
 * the partial game download and its extraction folder, then show the install page. Kind 2
 * refreshes the page, 3 asks the system for a zip file to export the save into, and 4 confirms a
 * save import. Any other kind restores the previous save through a background backup task.
 */
package com.melbetec.port;

import android.content.Intent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LauncherMenuTask implements Runnable {
    public final int kind;
    public final LauncherActivity activity;

    public LauncherMenuTask(LauncherActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        LauncherActivity launcher = this.activity;
        switch (this.kind) {
            case 0:
                MediaFireDownloader.deleteRecursively(GameDownloadService.downloadDir(launcher));
                MediaFireDownloader.deleteRecursively(new File(launcher.getExternalFilesDir(null), "game.extraindo"));
                launcher.showInstallPage(false);
                return;
            case 1:
                MediaFireDownloader.deleteRecursively(GameDownloadService.downloadDir(launcher));
                MediaFireDownloader.deleteRecursively(new File(launcher.getExternalFilesDir(null), "game.extraindo"));
                launcher.showInstallPage(false);
                return;
            case 2:
                launcher.refreshPage();
                return;
            case 3:
                // The result returns to the launcher with request code 8. The suggested name
                // embeds the current time as yyyyMMdd-HHmm, formatted with Locale.ROOT so it does
                // not follow the device locale.
                Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip");
                create.putExtra(Intent.EXTRA_TITLE, "FIFA17-save-" + new SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT).format(new Date()) + ".zip");
                launcher.startActivityForResult(create, 8);
                return;
            case 4:
                // Only the positive button continues, through DialogActionListener kind 1; Cancel
                // passes a null listener and just dismisses.
                launcher.newDialogBuilder().setTitle(Localizer.localize("Instalar save"))
                        .setMessage(Localizer.localize("O save atual é trocado pelo do .zip. Ele fica guardado e dá para voltar nele aqui mesmo."))
                        .setPositiveButton(Localizer.localize("Escolher .zip"), new DialogActionListener(launcher, 1))
                        .setNegativeButton(Localizer.localize("Cancelar"), null).show();
                return;
            default:
                launcher.runBackupTask(Localizer.localize("Voltar ao save anterior"), new SaveRollbackTask(launcher, 0));
        }
    }
}
