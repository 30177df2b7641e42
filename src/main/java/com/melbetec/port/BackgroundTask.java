/*
 * Performs long work off the UI thread, with the constructor fixing the mode and what the shared
 * fields hold. The download mode runs inside GameDownloadService and holds wake and Wi-Fi locks
 * while it works. It fetches the release parts, or else a single MediaFire archive, extracts them,
 * and reports through the static state, directUrl and downloadDone fields that the launcher's poll
 * task reads. The service is stopped at the end in every case. The shader mode sets the old recipe
 * cache aside, copies each named asset out, writes the version stamp last, and posts any exception
 * to the UI thread.
 */
package com.melbetec.port;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

// mode 0 downloads and extracts the game; mode 1 copies the SPIR-V shaders out of the assets
public final class BackgroundTask implements Runnable {
    public final int mode;
    public final ContextWrapper context;
    public final Object payload;
    public final String content;
    /**
     * Mode 0 keeps the user agent here and the cookie in target. Mode 1 keeps the output directory
     * here, the version-stamp file in target and the version text in content.
     */
    public final Object destination;
    public final Object target;

    public BackgroundTask(LauncherActivity context, String[] payload, File destination, File target, String content) {
        this.mode = 1;
        this.context = context;
        this.payload = payload;
        this.destination = destination;
        this.target = target;
        this.content = content;
    }

    public BackgroundTask(GameDownloadService context, UpdateCallback payload, String directUrl, String userAgent, String cookie) {
        this.mode = 0;
        this.context = context;
        this.payload = payload;
        this.content = directUrl;
        this.destination = userAgent;
        this.target = cookie;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            GameDownloadService service = (GameDownloadService) this.context;
            UpdateCallback version = (UpdateCallback) this.payload;
            String url = this.content;
            String userAgent = (String) this.destination;
            String cookie = (String) this.target;
            PowerManager power = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
            service.wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pes2018:baixar-jogo");
            // The 12-hour timeout (43,200,000 ms) lets the system drop the wake lock by itself if
            // it is never released.
            service.wakeLock.acquire(12L * 60 * 60 * 1000);
            WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The Wi-Fi lock is taken only when a WifiManager is available.
            if (wifiManager != null) {
                service.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "pes2018:baixar-jogo");
                service.wifiLock.acquire();
            }
            MediaFireDownloader downloader = new MediaFireDownloader(new ServiceDownloadListener(service));
            downloader.directUrl = url;
            downloader.userAgent = userAgent;
            downloader.cookie = cookie;
            // Published in a static field for the duration of the run and cleared in finally.
            GameDownloadService.currentDownloader = downloader;
            boolean usedLinks = false;
            List<File> partsOnDisk;
            try {
                // Records whether the version has configured links; this selects the key passed
                // with the single-archive download.
                usedLinks = GameDownloadService.readLinks(service, version).length > 0;
                // Part URLs are looked up only when no direct URL was given; otherwise the parts
                // step is skipped.
                String[] parts = url == null ? GameDownloadService.partUrls(service, version) : new String[0];
                partsOnDisk = null;
                if (parts.length > 0) {
                    try {
                        partsOnDisk = service.downloadParts(downloader, version, parts);
                    } catch (HttpException e) {
                        // Release unavailable: fall back to MediaFire when its link is known.
                        if (!MediaFireDownloader.isPermanentHttpError(e.statusCode) || GameDownloadService.resolveUrl(service, version).isEmpty()) {
                            throw e;
                        }
                        Log.w("PES2018", "Baixar o jogo: release indisponivel (" + e.statusCode + "); indo pelo MediaFire", e);
                        downloader.reportedTotal = 0;
                        downloader.previouslyDownloaded = 0;
                    }
                }
                if (partsOnDisk == null) {
                    url = GameDownloadService.resolveUrl(service, version);
                    // An empty link raises an IOException, which the catch below turns into state
                    // 6 with its message.
                    if (url.isEmpty()) {
                        throw new IOException(Localizer.localize("o link desta versão ainda não foi configurado neste APK."));
                    }
                    // The archive is saved as ptbr.rar in the download directory and wrapped in a
                    // one-element list, so extraction takes the same kind of input on either path.
                    File rar = downloader.downloadFile(url,
                            GameDownloadService.downloadDir(service), "ptbr.rar",
                            usedLinks ? url : "mediafire:ptbr");
                    partsOnDisk = Collections.singletonList(rar);
                }
                service.extract(partsOnDisk);
                // State 5 is set only after extraction returns, and the preferences then record
                // the game as the source.
                GameDownloadService.state = 5;
                service.getSharedPreferences("pes2018", Context.MODE_PRIVATE).edit().putString("source", "game").putString("game_download", "ptbr").apply();
                service.showResult(Localizer.localize("Jogo baixado e conferido. Toque em JOGAR."));
            } catch (Throwable e) {
                // Checked first, so BrowserCheckException counts as a MediaFire confirmation request
                // even when cancelled is set. downloadDone with state 6 makes the poll task open
                // MediaFireActivity.
                if (e instanceof BrowserCheckException) {
                    GameDownloadService.downloadDone = true;
                    GameDownloadService.directUrl = Localizer.messageOf(e);
                    GameDownloadService.state = 6;
                    service.showResult(Localizer.localize("O MediaFire pediu uma confirmação: abra o launcher e toque em DOWNLOAD na página do MediaFire."));
                } else if (GameDownloadService.cancelled) {
                    GameDownloadService.state = 7;
                    service.showResult(Localizer.localize("Download pausado. Toque em Baixar o jogo para continuar."));
                } else {
                    Log.e("PES2018", "Baixar o jogo", e);
                    GameDownloadService.directUrl = Localizer.messageOf(e);
                    GameDownloadService.state = 6;
                    service.showResult(Localizer.localize("Falha ao baixar o jogo: ") + GameDownloadService.directUrl);
                }
            } finally {
                GameDownloadService.currentDownloader = null;
                service.releaseLocks();
                service.stopForeground(Service.STOP_FOREGROUND_DETACH);
                service.stopSelf();
            }
        } else {
            LauncherActivity activity = (LauncherActivity) this.context;
            String[] names = (String[]) this.payload;
            File rootDir = (File) this.destination;
            File versionSpec = (File) this.target;
            String version = this.content;

            // One 64 KiB buffer is reused for every asset copy.
            byte[] buffer = new byte[65536];
            File files = activity.getExternalFilesDir(null);
            // keep the previous recipe cache as a spare copy
            if (files != null) {
                File recipes = new File(files, "nativerender_recipes.bin");
                if (recipes.exists()) {
                    File spare = new File(files, "nativerender_recipes_anterior.bin");
                    spare.delete();
                    if (!recipes.renameTo(spare)) {
                        recipes.delete();
                    }
                }
            }
            try {
                int length = names.length;
                for (int i2 = 0; i2 < length; i2++) {
                    String name = names[i2];
                    // Each name is read from assets/spirv and written under the same name in
                    // rootDir, replacing any existing file.
                    InputStream stream = activity.getAssets().open("spirv/" + name);

                    try {
                        FileOutputStream out = new FileOutputStream(new File(rootDir, name));

                        try {
                            while (true) {
                                int read = stream.read(buffer);
                                // A read of 0 or -1 ends the copy.
                                if (read <= 0) {
                                    break;
                                }
                                out.write(buffer, 0, read);
                            }
                            out.close();
                        } catch (Throwable th) {
                            try {
                                out.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                            throw th;
                        }
                        stream.close();
                    } catch (Throwable th4) {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (Throwable th5) {
                                th4.addSuppressed(th5);
                            }
                        }
                        throw th4;
                    }
                }
                // Reached only after every shader has been copied, so the version stamp is written
                // last, as UTF-8.
                FileOutputStream out2 = new FileOutputStream(versionSpec);
                try {
                    out2.write(version.getBytes(StandardCharsets.UTF_8));
                    out2.close();
                } catch (Throwable th7) {
                    try {
                        out2.close();
                    } catch (Throwable th8) {
                        th7.addSuppressed(th8);
                    }
                    throw th7;
                }
            } catch (Exception e2) {
                activity.runOnUiThread(new UiTask(activity, e2, 11));
            }
        }
    }
}
