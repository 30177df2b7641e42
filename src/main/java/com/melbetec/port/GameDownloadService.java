/*
 * Runs the game download and unpacking as a foreground service, on one background thread at a
 * time. onStartCommand resets the shared static progress fields and starts a DownloadTask, which
 * relies on partUrls or resolveUrl, downloadParts and extract. The static fields are written by
 * that thread and read from other threads, which is why they are volatile. extract unpacks the
 * downloaded parts through libarchive into a staging folder, then moves the game root into place
 * and checks its executable header. Progress and the final result are posted as notifications on
 * one low-importance channel.
 */
package com.melbetec.port;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.zhanghai.android.libarchive.Archive;
import me.zhanghai.android.libarchive.ArchiveEntry;
import me.zhanghai.android.libarchive.ArchiveException;

public class GameDownloadService extends Service {
    private static final int NOTIF_ID = 18;
    /**
     * Kept apart from NOTIF_ID, so the result notification is not replaced by progress updates and
     * can outlive the foreground one.
     */
    private static final int RESULT_NOTIF_ID = 19;
    private static final String CHANNEL_ID = "download";
    
    // 0 when idle, 1 to 4 while busy, 4 while extracting.
    public static volatile int state = 0;
    public static volatile String statusText = "";
    public static volatile long totalBytes;
    public static volatile long bytesDone;
    public static volatile boolean downloadDone;
    public static volatile boolean cancelled;
    public static volatile String directUrl = "";
    public static volatile String version = "";
    
    public static volatile MediaFireDownloader currentDownloader;
    
    /**
     * Holds a single entry; findVersion returns it for the key it accepts.
     */
    public static final UpdateCallback[] versions = new UpdateCallback[] {
        new UpdateCallback()
    };
    
    /**
     * Guarded by the class lock in onStartCommand, so a second start request cannot launch a
     * parallel download.
     */
    public static Thread downloadThread;
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;
    
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public final void onDestroy() {
        releaseLocks();
        super.onDestroy();
    }
    
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Localizer.init(this);
        // Foreground is entered before any early return, because the service is started through
        // startForegroundService.
        Notification n = buildProgressNotification(Localizer.localize("Preparando o download…"), 0, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundNotifier.startForegroundNotification(this, n);
        } else {
            startForeground(NOTIF_ID, n);
        }
        
        // A null intent gives a null key and therefore a null version, which leads to the stop
        // branch below.
        UpdateCallback v = findVersion(intent != null ? intent.getStringExtra("versao") : null);
        
        synchronized (GameDownloadService.class) {
            // A start request that arrives while a download is running is ignored, and the running
            // one keeps its state.
            if (downloadThread != null && downloadThread.isAlive()) {
                return START_NOT_STICKY;
            }
            if (v == null) {
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            }
            // Every shared field is reset under the lock before the thread starts, so readers
            // never see values left from an earlier run.
            cancelled = false;
            directUrl = "";
            statusText = "";
            totalBytes = 0;
            bytesDone = 0;
            version = "ptbr";
            downloadDone = false;
            state = 1;
            
            String direct = intent.getStringExtra("direto");
            String ua = intent.getStringExtra("ua");
            String cookie = intent.getStringExtra("cookie");
            
            downloadThread = new Thread(new BackgroundTask(this, v, direct, ua, cookie), "baixar-jogo");
            downloadThread.start();
        }
        return START_NOT_STICKY;
    }
    
    public final void releaseLocks() {
        // Each lock is released only while it is held, so calling this more than once, or before
        // the locks exist, does no harm.
        PowerManager.WakeLock wl = wakeLock;
        if (wl != null && wl.isHeld()) {
            wakeLock.release();
        }
        WifiManager.WifiLock wl2 = wifiLock;
        if (wl2 != null && wl2.isHeld()) {
            wifiLock.release();
        }
    }
    
    /**
     * Any value from 1 to 4 counts as busy; 0 and every other value count as idle.
     */
    public static boolean isBusy() {
        int current = state;
        return current == 1 || current == 2 || current == 3 || current == 4;
    }
    
    public static void startDownload(LauncherActivity activity, UpdateCallback v, String direct, String ua, String cookie) {
        Intent intent = new Intent(activity, GameDownloadService.class);
        intent.putExtra("versao", "ptbr");
        intent.putExtra("direto", direct);
        intent.putExtra("ua", ua);
        intent.putExtra("cookie", cookie);
        activity.startForegroundService(intent);
    }
    
    public static UpdateCallback findVersion(String key) {
        // The loop ignores its element, so it returns the first entry when the key is "ptbr" and
        // null for any other key.
        for (UpdateCallback v : versions) {
            if ("ptbr".equals(key)) return v;
        }
        return null;
    }
    
    public static String[] partUrls(Context context, UpdateCallback v) {
        String[] entries = readLinks(context, v);
        // Links listed in the file take priority. One single link to the hosted file page gives an
        // empty array, so that case goes through resolveUrl instead.
        if (entries.length > 0) return entries.length == 1 && entries[0].contains("mediafire.com") ? new String[0] : entries;
        String base = "https://github.com/example-dev/FIFA17/releases/download/jogo-v1/FIFA17-PT-BR.zip";
        String[] urls = new String[4];
        for (int i = 0; i < urls.length; i++) {
            // Gives four numbered part links; for example, i = 0 appends ".001" and i = 3 appends
            // ".004".
            urls[i] = base + String.format(Locale.ROOT, ".%03d", i + 1);
        }
        return urls;
    }
    
    public static String resolveUrl(Context context, UpdateCallback v) {
        String[] entries = readLinks(context, v);
        // The file's link wins only when it is the sole entry and points to the hosted page;
        // otherwise the built-in page is used.
        if (entries.length == 1 && entries[0].contains("mediafire.com")) return entries[0];
        return "https://www.mediafire.com/file/example/FIFA17_PT-BR.zip/file";
    }
    
    public static String[] readLinks(Context context, UpdateCallback v) {
        ArrayList links = new ArrayList();
        String text = MediaFireDownloader.readText(new File(context.getExternalFilesDir(null), "baixar_jogo_ptbr.txt"));
        // Accepts both LF and CRLF line ends; blank lines and lines starting with # are dropped
        // after trimming.
        String[] parts = text.split("\\r?\\n");
        for (String part : parts) {
            String link = part.trim();
            if (!link.isEmpty() && !link.startsWith("#")) links.add(link);
        }
        return (String[]) links.toArray(new String[0]);
    }
    
    public final ArrayList downloadParts(MediaFireDownloader downloader, UpdateCallback v, String[] urls) throws IOException {
        ArrayList files = new ArrayList();
        long previous = 0;
        // The expected size of the whole archive, set before the first part so overall progress
        // has a fixed total.
        downloader.reportedTotal = 6777503663L;
        for (int i = 0; i < urls.length; i++) {
            // The bytes from earlier parts are passed in before each part, so the downloader can
            // report progress across all parts, not per part.
            downloader.previouslyDownloaded = previous;
            File f = downloader.downloadFile(urls[i], downloadDir(this), "ptbr.rar" + String.format(Locale.ROOT, ".%03d", i + 1), urls[i]);
            files.add(f);
            previous += f.length();
        }
        // A size mismatch only logs a warning; the parts are still returned and extraction goes
        // ahead.
        if (downloader.reportedTotal > 0 && previous != downloader.reportedTotal) {
            Log.w("PES2018", "Baixar o jogo: partes somam " + previous + " bytes, esperado " + downloader.reportedTotal);
        }
        return files;
    }
    
    public static File downloadDir(Context context) {
        return new File(context.getExternalFilesDir(null), "download");
    }
    
    public final void extract(List files) throws IOException {
        File dir = getExternalFilesDir(null);
        File extraindo = new File(dir, "game.extraindo");
        // Leftovers from an interrupted earlier extraction are wiped first, so stale files cannot
        // mix into the result.
        MediaFireDownloader.deleteRecursively(extraindo);
        extraindo.mkdirs();
        
        state = 4;
        bytesDone = 0;
        // The parts are read as one continuous stream, and their combined length drives the
        // extraction percentage.
        MultiFileReader whole = new MultiFileReader(files);
        totalBytes = whole.totalLength;
        statusText = Localizer.localize("Extraindo…");
        updateProgress();
        
        long handle = Archive.readNew();
        try {
            Archive.readSupportFilterAll(handle);
            Archive.readSupportFormatAll(handle);
            final ByteBuffer buffer = ByteBuffer.allocateDirect(1048576);
            final long[] posicao = new long[1];
            // The seek and read handlers both work on the same reader, and the read handler fills
            // the 1 MiB direct buffer.
            Archive.readSetCallbackData(handle, whole);
            Archive.readSetSeekCallback(handle, new ArchiveSeekHandler(whole));
            Archive.readSetReadCallback(handle, new ArchiveReadCallback(this, buffer, whole, posicao));
            Archive.readOpen1(handle);
            
            // The separator is appended, so a sibling such as game.extraindoX cannot pass the
            // prefix test.
            String base = extraindo.getCanonicalPath() + File.separator;
            int count = 0;
            while (true) {
                long entry = Archive.readNextHeader(handle);
                if (entry == 0) break;
                String name = ArchiveEntry.pathnameUtf8(entry);
                if (name == null) {
                    byte[] nameBytes = ArchiveEntry.pathname(entry);
                    name = nameBytes != null ? new String(nameBytes, StandardCharsets.UTF_8) : "";
                }
                name = name.replace('\\', '/');
                File destino = new File(extraindo, name);
                // Refuse entries that would land outside the extraction folder.
                if (name.isEmpty() || !destino.getCanonicalPath().startsWith(base)) {
                    throw new IOException(Localizer.localize("caminho inválido dentro do arquivo: ") + name);
                }
                int type = ArchiveEntry.filetype(entry);
                if (type == ArchiveEntry.AE_IFDIR) {
                    destino.mkdirs();
                    continue;
                }
                if (type != ArchiveEntry.AE_IFREG) {
                    // Links, devices and other non-regular entries have their data skipped, and
                    // nothing is written for them.
                    Archive.readDataSkip(handle);
                    continue;
                }
                destino.getParentFile().mkdirs();
                statusText = Localizer.localize("Extraindo ") + destino.getName();
                // The output file is truncated on open, so an entry that repeats a path overwrites
                // the earlier one instead of appending to it.
                try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(destino,
                    ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE)) {
                    Archive.readDataIntoFd(handle, pfd.getFd());
                }
                // When the archive records no size, the check is skipped; otherwise a short write
                // aborts the whole extraction.
                long esperado = ArchiveEntry.sizeIsSet(entry) ? ArchiveEntry.size(entry) : -1;
                if (esperado >= 0 && destino.length() != esperado) {
                    throw new IOException(Localizer.localize("arquivo extraído com tamanho errado: ") + name);
                }
                count++;
            }
            Log.i("PES2018", "Baixar o jogo: " + count + " arquivos extraidos");
        } catch (ArchiveException e) {
            // A libarchive failure after cancellation is reported as a cancellation, not as a
            // corrupt archive.
            if (cancelled) throw new CancelledException();
            throw new IOException(Localizer.localize("o arquivo baixado está corrompido ou incompleto (")
                + e.getMessage() + ")", e);
        } finally {
            // The reader and the archive handle are freed on every path, and an error while
            // freeing is ignored so the real error is not hidden.
            whole.close();
            try {
                Archive.readFree(handle);
            } catch (ArchiveException ignored) {}
        }
        
        File pastaJogo = new File(getExternalFilesDir(null), "game");
        // Searches up to 3 levels deep for the folder to install, so an archive with an extra
        // top-level folder still works.
        File raiz = MediaFireDownloader.findGameDir(extraindo, 3);
        if (raiz != null) {
            MediaFireDownloader.deleteRecursively(pastaJogo);
            // A single rename is tried first; if it fails, each child is moved on its own, and the
            // first child that cannot move fails the install.
            if (!raiz.renameTo(pastaJogo)) {
                pastaJogo.mkdirs();
                File[] filhos = raiz.listFiles();
                if (filhos != null) {
                    for (File f : filhos) {
                        if (!f.renameTo(new File(pastaJogo, f.getName()))) {
                            throw new IOException(Localizer.localize("não deu para mover ") + f.getName() + Localizer.localize(" para a pasta do jogo."));
                        }
                    }
                }
            }
            MediaFireDownloader.deleteRecursively(extraindo);
            
            // The extracted default.xex must start with the "XEX2" magic.
            File xex = new File(pastaJogo, "default.xex");
            byte[] inicio = new byte[4];
            boolean xexOk = false;
            try {
                boolean header;
                try (FileInputStream fis = new FileInputStream(xex)) {
                    header = fis.read(inicio) == 4 && inicio[0] == 0x58 && inicio[1] == 0x45 &&
                        inicio[2] == 0x58 && inicio[3] == 0x32;
                }
                xexOk = header;
            } catch (IOException ignored) {}
            // The downloaded parts are deleted only after a valid header is found, so a failed
            // check leaves them on disk.
            if (xexOk) {
                MediaFireDownloader.deleteRecursively(downloadDir(this));
                return;
            }
            SneakyIoThrower.failWithMessage(Localizer.localize("o default.xex extraído não é um XEX do Xbox 360."));
            return;
        }
        SneakyIoThrower.failWithMessage(Localizer.localize("o arquivo baixado não tem o default.xex."));
    }
    
    public final Notification buildProgressNotification(String titulo, int atual, int max) {
        return createNotificationBuilder()
            .setContentTitle(titulo)
            .setContentText(statusText)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(max, atual, max == 0)
            .build();
    }
    
    public final void showResult(String msg) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
            .notify(RESULT_NOTIF_ID, createNotificationBuilder()
                .setContentTitle("FIFA 17")
                .setContentText(msg)
                .setStyle(new Notification.BigTextStyle().bigText(msg))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setAutoCancel(true)
                .setOngoing(false)
                .build());
    }
    
    public final Notification.Builder createNotificationBuilder() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created on first use and reused after that.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                Localizer.localize("Baixar o jogo"), NotificationManager.IMPORTANCE_LOW));
        }
        Notification.Builder b = new Notification.Builder(this, CHANNEL_ID);
        // Tapping a notification returns to the launcher; SINGLE_TOP reuses an instance already on
        // top instead of stacking a new one.
        PendingIntent voltar = PendingIntent.getActivity(this, 0,
            new Intent(this, LauncherActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        b.setContentIntent(voltar);
        return b;
    }
    
    public final void updateProgress() {
        // The progress is counted in thousandths and capped at 1000. For example, 3,388,751,831 of
        // 6,777,503,663 bytes gives 499, which shows as 49% after integer division.
        int atual = totalBytes > 0 ? (int) Math.min(1000L, 1000L * bytesDone / totalBytes) : 0;
        String titulo = Localizer.localize(state == 4 ? "Extraindo o FIFA 17" : "Baixando o FIFA 17");
        if (totalBytes > 0) titulo += " — " + (atual / 10) + "%";
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
            .notify(NOTIF_ID, buildProgressNotification(titulo, atual, 1000));
    }
}
