/*
 * Closes the progress dialog it was given, then reports a failed patch install or a failed file
 * import. The constructor that is called sets mode: file name before error gives 1, error before
 * file name gives 0. run uses only the final fields that the constructor sets.
 */
package com.melbetec.port;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;

// Mode 0 reports a patch that failed to install, mode 1 a file that failed to import.
public final class ImportResultRunnable implements Runnable {
    public final int mode;
    public final LauncherActivity activity;
    public final AlertDialog dialog;
    public final Exception error;
    public final String fileName;

    @Override
    public final void run() {
        Exception e = this.error;
        Dialog alertDialog = this.dialog;
        LauncherActivity launcherActivity = this.activity;
        switch (this.mode) {
            case 0:
                Typeface typeface = LauncherActivity.condensedTypeface;
                // In both modes, the progress dialog is closed before the result opens.
                alertDialog.dismiss();
                String message = e.getMessage();
                // A null message skips the space check. A message containing ENOSPC or "No space
                // left" gets the out-of-space text plus the usable space on the patch folder's
                // parent volume. Any other error shows the file name followed by
                // Localizer.describe's text.
                launcherActivity.newDialogBuilder().setTitle(Localizer.translate("PATCH NÃO INSTALADO")).setMessage(message != null && (message.contains("ENOSPC") || message.contains("No space left")) ? Localizer.translate("Acabou o espaço livre do celular durante a cópia. O patch é copiado para dentro do app, então precisa de espaço livre do tamanho dele (um .zip precisa do tamanho já extraído).") + Localizer.translate("\n\nLivre agora: ") + PatchUtils.formatBytes(PatchUtils.getPatchDir(launcherActivity).getParentFile().getUsableSpace()) : this.fileName + ": " + Localizer.describe(e)).setPositiveButton("OK", null).show();
                return;
            default:
                Typeface typeface2 = LauncherActivity.condensedTypeface;
                alertDialog.dismiss();
                // The import failure goes to showDriverError, with the file name in its title.
                launcherActivity.showDriverError(Localizer.translate("Não foi possível importar ") + this.fileName, e);
                return;
        }
    }

    public ImportResultRunnable(LauncherActivity activity, AlertDialog dialog, String fileName, Exception error) {
        this.mode = 1;
        this.activity = activity;
        this.dialog = dialog;
        this.fileName = fileName;
        this.error = error;
    }

    public ImportResultRunnable(LauncherActivity activity, AlertDialog dialog, Exception error, String fileName) {
        this.mode = 0;
        this.activity = activity;
        this.dialog = dialog;
        this.error = error;
        this.fileName = fileName;
    }
}
