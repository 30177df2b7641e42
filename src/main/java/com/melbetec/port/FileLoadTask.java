/*
 * Runs a patch import and hands the result to the UI thread. When fromUri is set, the URI is
 * treated as a folder tree and passed to PatchUtils.importPatchFromTree. Otherwise the URI is
 * opened as one stream and passed, with the file name, to PatchUtils.importPatch. On success the
 * summary goes to an UpdateTask of kind 2. Any exception goes to ImportResultRunnable with the
 * file name instead. Both are posted through runOnUiThread with the same dialog.
 */
package com.melbetec.port;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class FileLoadTask implements Runnable {
    public final LauncherActivity activity;
    public final boolean fromUri;
    public final Uri uri;
    public final UnpackCallback callback;
    public final String fileName;
    public final AlertDialog dialog;

    public FileLoadTask(LauncherActivity activity, boolean fromUri, Uri uri, UnpackCallback callback, String fileName, AlertDialog dialog) {
        this.activity = activity;
        this.fromUri = fromUri;
        this.uri = uri;
        this.callback = callback;
        this.fileName = fileName;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        Typeface typeface = LauncherActivity.condensedTypeface;
        LauncherActivity activity = this.activity;
        boolean fromUri = this.fromUri;
        Uri uri = this.uri;
        UnpackCallback callback = this.callback;
        String fileName = this.fileName;
        AlertDialog dialog = this.dialog;

        try {
            FolderSummary summary;
            if (fromUri) {
                summary = PatchUtils.importPatchFromTree(activity, uri, callback);
            } else {
                // try-with-resources closes the stream whether or not importPatch throws.
                try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                    // openInputStream can return null, so that case is turned into an IOException
                    // and takes the same error path as a failed import.
                    if (input == null) {
                        throw new IOException(Localizer.localize("não deu para abrir o arquivo."));
                    }

                    summary = PatchUtils.importPatch(activity, input, fileName, callback);
                }
            }

            activity.runOnUiThread(new UpdateTask(activity, dialog, summary, 2));
        } catch (Exception err) {
            activity.runOnUiThread(new ImportResultRunnable(activity, dialog, err, fileName));
        }
    }
}
