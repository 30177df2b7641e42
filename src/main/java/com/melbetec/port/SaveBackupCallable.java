/*
 * Either writes the game's save content into a zip at a chosen URI or installs a save from a zip
 * at that URI, chosen by the backup flag. Both paths open the URI through the activity's content
 * resolver and return a user message that includes the file count. Failures are raised as
 * IOException with a message for the user.
 */
package com.melbetec.port;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/**
 * Backs up the save content to a zip, or installs a save from one.
 */
public final class SaveBackupCallable implements IoTask {
    public final LauncherActivity activity;
    public final boolean backup;
    public final Uri uri;

    public SaveBackupCallable(LauncherActivity activity, boolean backup, Uri uri) {
        this.activity = activity;
        this.backup = backup;
        this.uri = uri;
    }

    @Override public String run() throws IOException {
        LauncherActivity activity = this.activity;
        boolean backup = this.backup;
        Uri uri = this.uri;

        // Backup branch: returns from inside the try, so the restore code below runs only when
        // backup is false.
        if (backup) {
            try (OutputStream output = activity.getContentResolver().openOutputStream(uri, "w")) {
                if (output == null) {
                    throw new IOException(Strings.get("não deu para abrir o arquivo."));
                }

                File content = FileUtils.getUserContentDir(activity);
                // The empty-content check runs before any zip bytes are written, so no empty
                // archive is produced.
                if (FileUtils.countFiles(content) == 0) {
                    throw new IOException(Strings.get("não há save para copiar."));
                }

                // finish writes the zip's closing directory; the surrounding try then closes the
                // output stream itself.
                ZipOutputStream zip = new ZipOutputStream(output);
                int files = FileUtils.zipDirectory(zip, content, "content/");
                zip.finish();
                zip.flush();
                // The count picks the singular word only for exactly one file, for example 1 gives
                // arquivo and 0 or 5 give arquivos.
                return Strings.get("Backup feito: ") + activity.getDisplayName(uri) + " (" + files + (files == 1 ? Strings.get(" arquivo") : Strings.get(" arquivos")) + ").";
            }
        }

        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException(Strings.get("não deu para abrir o arquivo."));
            // importContentZip performs the restore and returns the number of files installed,
            // used for the message.
            int files = FileUtils.importContentZip(activity, input);
            return Strings.get("Save instalado (") + files + (files == 1 ? Strings.get(" arquivo") : Strings.get(" arquivos"))
                + Strings.get("). O anterior ficou guardado: para voltar, use Voltar ao save anterior.");
        }
    }
}
