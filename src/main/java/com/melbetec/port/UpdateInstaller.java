/*
 * Hands a downloaded APK to the Android PackageInstaller. While installListener is set, an install
 * is under way and StatusReceiver turns a failed result into the error shown on the update panel.
 */
package com.melbetec.port;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class UpdateInstaller {
    /**
     * volatile so the listener stored by install on the calling thread is seen by other threads
     * that read it later.
     */
    public static volatile SneakyIoThrower installListener;

    public static void install(Context context, File apk, SneakyIoThrower listener) throws IOException {
        // Stored before the session exists, so it is already in place if createSession, the copy
        // or commit throws.
        installListener = listener;
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        params.setSize(apk.length());
        // The session id doubles as the PendingIntent request code, so each session gets its own
        // PendingIntent instead of FLAG_UPDATE_CURRENT rewriting another session's.
        int id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                // Copies in 64 KiB chunks; onProgress receives each chunk's byte count, not a
                // running total, so the listener must add them up.
                byte[] buffer = new byte[0x10000];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    listener.onProgress(read);
                }
                // fsync before the stream closes, so the written bytes are persisted in the
                // session before commit.
                session.fsync(out);
            }
            Intent result = new Intent(context, StatusReceiver.class);
            PendingIntent pending = PendingIntent.getBroadcast(context, id, result,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // commit returns at once; the outcome arrives later as a broadcast to StatusReceiver.
            session.commit(pending.getIntentSender());
        }
    }
}
