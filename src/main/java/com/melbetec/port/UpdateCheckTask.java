/*
 * Reads the update server's version file on a worker thread and hands the result to UiTask on the
 * main handler. Mode 1 is the user's "check for updates": UiTask kind 1 shows the new version or
 * says the installed one is the newest. Mode 0 runs at start and only brings up the panel when a
 * newer version exists (UiTask kind 2, with an APK already downloaded for it, if any).
 */
package com.melbetec.port;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateCheckTask implements Runnable {
    public static final String VERSION_URL = "https://updates.example/fifa17/versao.json";

    public final Context context;
    public final int mode;

    public UpdateCheckTask(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    public static ReleaseInfo readVersionFile(Context context) throws Exception {
        JSONObject json = new JSONObject(Downloader.get(VERSION_URL, UpdateManager.userAgent));
        ReleaseInfo info = new ReleaseInfo();
        info.versionCode = json.getLong("versao");
        info.name = json.optString("nome", "");
        info.url = json.optString("url", "");
        info.fileName = json.optString("codigo", "");
        info.modified = json.optLong("data", 0L);
        JSONArray notes = json.optJSONArray("notas");
        info.names = new String[3];
        for (int i = 0; i < info.names.length; i++) {
            info.names[i] = notes != null ? notes.optString(i, "") : "";
        }
        return info;
    }

    @Override
    public void run() {
        ReleaseInfo info;
        try {
            info = readVersionFile(context);
        } catch (Exception e) {
            Log.w("FIFA17-Atualizar", "verificar", e);
            info = null;
        }
        if (mode == 1) {
            UpdateManager.mainHandler.post(new UiTask(context, info));
        } else if (info != null && UpdateManager.isUpdateAvailable(context, info)) {
            UpdateManager.mainHandler.post(new UiTask(info, UpdateManager.findDownloadedApk(context, info), 2));
        }
    }
}
