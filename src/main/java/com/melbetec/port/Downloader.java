/*
 * One update download: fetch redeems the code at the update server, downloadUpdate brings the APK
 * down through a MediaFireDownloader (source, also currentDownload while it runs, so a cancel
 * reaches it), verifyApk makes sure the file is the official update, and installUpdate hands it to
 * the PackageInstaller.
 */
package com.melbetec.port;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public final class Downloader {
    /**
     * Volatile because a cancel from another thread sets it while the download thread reads it.
     */
    public volatile boolean cancelled;
    /**
     * The running download, or null when none is running; downloadUpdate clears it at the end,
     * while source keeps the last one.
     */
    public volatile MediaFireDownloader currentDownload;
    public volatile MediaFireDownloader source;

    public static String get(String url, String userAgent) throws IOException {
        return request(url, userAgent, null);
    }

    /**
     * POSTs the form as x-www-form-urlencoded when it is non-null, and otherwise sends a plain
     * GET; in both cases the body comes back as UTF-8 text.
     */
    static String request(String url, String userAgent, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", userAgent);
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Error statuses are read from the error stream, which can be null; in that case the
            // body is empty.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            // readUpTo is given a limit of 1 << 20, that is 1,048,576 bytes.
            String body = in == null ? "" : new String(MediaFireDownloader.readUpTo(in, 1 << 20), StandardCharsets.UTF_8);
            // An error status with a JSON body is returned unchanged, so fetch can read the
            // server's erro key. Any other error status, including one with an empty body, becomes
            // HttpException.
            if (code >= 400 && !body.trim().startsWith("{")) {
                throw new HttpException(code);
            }
            return body;
        } finally {
            // Runs after success and after every exception.
            connection.disconnect();
        }
    }

    /**
     * Redeems the code; a refusal comes back as {"erro": key} and is thrown as DownloadException2
     * carrying that key.
     */
    public static UpdateInfo fetch(Context context, String url, String userAgent, String code, long versionCode)
            throws IOException {
        // The code and the package name are URL-encoded; versionCode is a number and needs no
        // encoding.
        String form = "codigo=" + URLEncoder.encode(code, "UTF-8") + "&versao=" + versionCode
                + "&pacote=" + URLEncoder.encode(context.getPackageName(), "UTF-8");
        String body = request(url, userAgent, form);
        try {
            JSONObject json = new JSONObject(body);
            if (json.has("erro")) {
                throw new DownloadException2(json.optString("erro"));
            }
            UpdateInfo info = new UpdateInfo();
            info.url = json.getString("url");
            // The versao field is the update's version code; verifyApk later checks the APK's
            // version code against it.
            info.size = json.getLong("versao");
            // A missing sha256 field gives an empty checksum, and an empty checksum makes
            // verifyApk skip the hash check.
            info.checksum = json.optString("sha256", "");
            return info;
        } catch (JSONException e) {
            // A body that is not JSON, or that lacks url or versao, is reported under the key
            // servidor.
            throw new DownloadException2("servidor");
        }
    }

    public File downloadUpdate(Context context, UpdateInfo info, TaskCallback callback) throws IOException {
        MediaFireDownloader download = new MediaFireDownloader(callback);
        download.directUrl = info.url;
        download.userAgent = UpdateManager.userAgent;
        // Set before the cancel check, so a cancel from another thread can reach this downloader
        // as soon as it exists.
        source = download;
        currentDownload = download;
        try {
            if (cancelled) throw new CancelledException();
            // Stored under the app's external files in atualizacao, in a file named after the
            // version code; the checksum is passed along with the request.
            File apk = download.downloadFile(info.url, new File(context.getExternalFilesDir(null), "atualizacao"),
                    "FIFA17-" + info.size + ".apk", info.checksum);
            StateInfo state = new StateInfo();
            state.size = info.size;
            state.checksum = info.checksum;
            verifyApk(context, apk, state);
            return apk;
        } finally {
            // Only currentDownload is cleared; source still points at the last downloader.
            currentDownload = null;
        }
    }

    /**
     * Refuses (DownloadException) a file whose SHA-256 differs from the one given, that is not an
     * APK of this package at the expected version code, or that is signed by another key.
     */
    public static void verifyApk(Context context, File apk, StateInfo state) throws IOException {
        // A null or empty checksum skips the hash check; the hex comparison ignores case.
        if (state.checksum != null && !state.checksum.isEmpty()
                && !state.checksum.equalsIgnoreCase(sha256(apk))) {
            // The mismatching file is deleted before the refusal is thrown.
            apk.delete();
            throw new DownloadException(Strings.get("o arquivo baixado não confere."));
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo installed;
        try {
            installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        } catch (PackageManager.NameNotFoundException e) {
            // Treated like an unreadable archive, so the check below refuses the file.
            installed = null;
        }
        // The signer arrays must match element by element and in the same order.
        if (archive == null || installed == null || !context.getPackageName().equals(archive.packageName)
                || archive.getLongVersionCode() != state.size
                || archive.signingInfo == null || installed.signingInfo == null
                || !java.util.Arrays.equals(archive.signingInfo.getApkContentsSigners(),
                        installed.signingInfo.getApkContentsSigners())) {
            throw new DownloadException(Strings.get("o arquivo baixado não é a atualização oficial."));
        }
    }

    static String sha256(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Reads the file in blocks of 64 KiB.
            byte[] buffer = new byte[0x10000];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Writes two lowercase hex digits per byte, giving 64 characters for the 32-byte
                // digest.
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static void installUpdate(Context context, File apk, SneakyIoThrower listener) throws IOException {
        UpdateInstaller.install(context, apk, listener);
    }
}
