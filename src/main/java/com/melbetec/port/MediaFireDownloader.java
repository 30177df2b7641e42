/*
 * Downloads one file from a MediaFire page link or from any direct URL into a directory, with
 * resume support and progress exposed through volatile fields read by other threads. downloadFile
 * is the entry point. It checks sidecar files named after the archive: ".info" holds the etag line
 * and the total size, ".part" holds the data, and ".chunks" holds one flag per block. It then
 * loops over resolveUrl and startDownload until the part file is complete and can be renamed.
 * startDownload probes with a one-byte Range request and picks either the single-stream
 * resumeDownload or parallel block workers. Both paths update totalBytes, downloadedBytes,
 * speedBytesPerSec and statusText, then call listener.onDone.
 */
package com.melbetec.port;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaFireDownloader {
    /**
     * Matches a direct download host such as download12.mediafire.com followed by a path. Quotes,
     * whitespace and angle brackets are excluded, so a find() inside HTML stops at the end of the
     * attribute.
     */
    public static final Pattern MEDIAFIRE_URL_PATTERN =
            Pattern.compile("https?://download[0-9]*\\.mediafire\\.com/[^\"'\\s<>]+");
    /**
     * Captures the Base64 value of a data-scrambled-url attribute, which extractDownloadUrl
     * decodes.
     */
    public static final Pattern SCRAMBLED_URL_PATTERN =
            Pattern.compile("data-scrambled-url=\"([^\"]+)\"");

    // Size of one block tracked by a byte in the ".chunks" file.
    private static final long CHUNK_SIZE = 16L * 1024 * 1024;

    /**
     * Receives onDone after each status or progress change, and reportError for failures the code
     * recovers from.
     */
    public final TaskCallback listener;
    /**
     * When non-null, downloadFile skips page resolution. It is cleared after a 4xx response, so
     * the next attempt resolves the page again.
     */
    public volatile String directUrl;
    /**
     * Passed to every openConnection call. A null user agent selects the built-in mobile browser
     * string, and a null or empty cookie sends no Cookie header.
     */
    public volatile String userAgent, cookie;
    // 0 idle, 1 connecting, 2 downloading, 3 waiting before a retry
    public volatile int status = 0;
    public volatile String statusText = "";
    /**
     * totalBytes comes from the server; downloadedBytes counts bytes of this file on disk,
     * including resumed data; speedBytesPerSec is a smoothed rate.
     */
    public volatile long totalBytes, downloadedBytes, speedBytesPerSec;
    /**
     * When reportedTotal is above zero it replaces totalBytes in getTotalSize and in the
     * free-space checks. Displayed progress is then previouslyDownloaded + downloadedBytes out of
     * that total.
     */
    public volatile long previouslyDownloaded, reportedTotal;
    /**
     * Polled by throwIfCancelled between reads, attempts and retry sleeps. The monitor loop in
     * startDownload also sets it if its thread is interrupted.
     */
    public volatile boolean cancelled;

    public MediaFireDownloader(TaskCallback listener) {
        this.listener = listener;
    }

    public final void throwIfCancelled() throws CancelledException {
        if (cancelled) throw new CancelledException();
    }
    public final long getTotalSize() {
        return reportedTotal > 0 ? reportedTotal : totalBytes;
    }
    /**
     * Uses binary gigabytes with two decimals and the ROOT locale, so the separator is always a
     * dot. For example, 1610612736 bytes gives "1.50 GB".
     */
    public static String formatGigabytes(long bytes) {
        return String.format(Locale.ROOT, "%.2f GB", bytes / (1024d * 1024 * 1024));
    }
    /**
     * Divides the remaining bytes by the smoothed speed and returns "" while either is unknown.
     * For 2 GiB left at 10 MiB/s: 204 s, shown as "3 min" because seconds are dropped above a
     * minute. 5000 s shows as "1 h 23 min".
     */
    public final String etaText() {
        if (speedBytesPerSec <= 0 || getTotalSize() <= 0) return "";
        long totalDownloaded = previouslyDownloaded + downloadedBytes;
        long secs = (getTotalSize() - totalDownloaded) / speedBytesPerSec;
        String eta;
        if (secs >= 3600) eta = secs / 3600 + " h " + (secs % 3600) / 60 + " min";
        else if (secs >= 60) eta = (secs / 60) + " min";
        else eta = secs + " s";
        return "  ·  " + eta;
    }

    /**
     * Any read failure, including a missing file, yields "". Because every tag ends in a newline,
     * callers' startsWith(tag) checks then simply fail.
     */
    public static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
    /**
     * Treats 4xx as final except 408 and 429, which are left for retry. For example, 404 gives
     * true, while 429 and 503 give false.
     */
    public static boolean isPermanentHttpError(int code) {
        return code >= 400 && code < 500 && code != HttpURLConnection.HTTP_CLIENT_TIMEOUT && code != 429;
    }

    /**
     * Estimates bytes already on disk as 16 MiB per non-zero flag, capped by the part length
     * because the last block may be short. Flags {1,0,1} with a 40 MiB part give 32 MiB. Without a
     * chunk file the part length is used, and a read error gives 0.
     */
    public static long countChunkBytes(File partFile) {
        // Strips a trailing ".part" to reach the sibling ".chunks" file, which downloadFile names
        // from the same archive name.
        File chunkFile = new File(partFile.getPath().replaceAll("\\.part$", "") + ".chunks");
        if (!chunkFile.isFile()) return partFile.length();
        try {
            long bytes = 0;
            for (byte slot : Files.readAllBytes(chunkFile.toPath())) {
                if (slot != 0) bytes += CHUNK_SIZE;
            }
            return Math.min(bytes, partFile.length());
        } catch (IOException e) {
            return 0;
        }
    }
    /**
     * The limit is checked only after each read. The result can therefore run up to one 16 KiB
     * buffer past max, and it ends early at end of stream.
     */
    public static byte[] readUpTo(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        for (int read; (read = in.read(buffer)) > 0 && out.size() < max; ) out.write(buffer, 0, read);
        return out.toByteArray();
    }
    /**
     * Depth-first search for the first directory containing a default.xex file, descending at most
     * depth levels; depth 0 checks only root. Returns null if none is found or a listing fails,
     * and order follows listFiles.
     */
    public static File findGameDir(File root, int depth) {
        if (new File(root, "default.xex").isFile()) return root;
        if (depth == 0) return null;
        File[] children = root.listFiles();
        if (children == null) return null;
        for (File child : children) {
            if (child.isDirectory()) {
                File found = findGameDir(child, depth - 1);
                if (found != null) return found;
            }
        }
        return null;
    }
    /**
     * Children go first because File.delete fails on a non-empty directory. For a plain file,
     * listFiles returns null, so only the delete runs. Failures are ignored.
     */
    public static void deleteRecursively(File dir) {
        File[] children = dir.listFiles();
        if (children != null) for (File child : children) deleteRecursively(child);
        dir.delete();
    }

    /**
     * Tries each scrambled attribute in order and accepts the first whose decoded text fully
     * matches a direct link. It then falls back to a plain search of the HTML. If neither works,
     * it throws an IOException whose message is chosen by removal phrases in the page.
     */
    public static String extractDownloadUrl(String html) {
        Matcher scrambled = SCRAMBLED_URL_PATTERN.matcher(html);
        while (scrambled.find()) {
            try {
                // The MIME decoder tolerates line breaks and stray characters; a value that still
                // fails lands in the catch below.
                byte[] decoded = Base64.getMimeDecoder().decode(scrambled.group(1));
                String url = new String(decoded, StandardCharsets.UTF_8).trim();
                if (MEDIAFIRE_URL_PATTERN.matcher(url).matches()) return url;
            } catch (IllegalArgumentException e) {
                // not valid Base64; try the next match
            }
        }
        Matcher plain = MEDIAFIRE_URL_PATTERN.matcher(html);
        // The HTML encodes "&" in attributes as "&amp;", which must be undone before the link is
        // requested.
        if (plain.find()) return plain.group().replace("&amp;", "&");
        if (html.contains("File Removed") || html.contains("file has been removed")
                || html.contains("Invalid or Deleted File")) {
            SneakyIoThrower.failWithMessage(Strings.localize("o arquivo foi removido do MediaFire."));
        } else {
            SneakyIoThrower.failWithMessage(Strings.localize("não achei o botão de download na página do MediaFire."));
        }
        return null;
    }

    /**
     * Returns url unchanged when it is already direct or not on mediafire.com; otherwise it
     * fetches the page. An HTML body is scanned for the link. Any other content type means
     * redirects already reached the file, so the final URL is returned.
     */
    public static String resolveUrl(String url, String userAgent, String cookie) throws IOException {
        if (MEDIAFIRE_URL_PATTERN.matcher(url).matches() || !url.contains("mediafire.com")) return url;
        HttpURLConnection connection = openConnection(url, userAgent, cookie);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // A challenge flag in this header, or challenge script names within the first 256
                // KiB of the error body, signal a browser check.
                boolean challenge = "challenge".equalsIgnoreCase(
                        connection.getHeaderField("cf-mitigated"));
                InputStream errorStream = connection.getErrorStream();
                String snippet = errorStream != null
                        ? new String(readUpTo(errorStream, 256 * 1024), StandardCharsets.UTF_8) : "";
                if (challenge || snippet.contains("_cf_chl_opt")
                        || snippet.contains("challenge-platform")) {
                    // BrowserCheckException is rethrown by the retry loop in downloadFile instead of
                    // being retried.
                    throw new BrowserCheckException(Strings.localize("o MediaFire pediu a verificação do navegador."));
                }
                throw new IOException("MediaFire: HTTP " + code);
            }
            String contentType = connection.getContentType();
            if (contentType == null || contentType.startsWith("text/html")) {
                // Reads at most about 4 MiB of the page before searching it.
                String body = new String(readUpTo(connection.getInputStream(), 4096 * 1024), StandardCharsets.UTF_8);
                return extractDownloadUrl(body);
            }
            // Because redirects are followed, getURL here is the final location rather than the
            // page URL.
            return connection.getURL().toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Only configures the connection; nothing is sent until a response is requested. Timeouts are
     * 20 s to connect and 30 s per read. Checked exceptions such as a malformed URL escape
     * unchanged through sneakyThrow.
     */
    public static HttpURLConnection openConnection(String url, String userAgent, String cookie) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("User-Agent", userAgent == null
                    ? "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"
                    : userAgent);
            if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
            c.setConnectTimeout(20000);
            c.setReadTimeout(30000);
            c.setInstanceFollowRedirects(true);
            return c;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns the finished archive. Existing files are reused only while .info starts with etag
     * plus a newline. Up to 40 attempts run without progress; a startDownload call that returns
     * false after progress resets the count.
     */
    public final File downloadFile(String pageUrl, File outDir, String archiveName, String etag) {
        try {
            outDir.mkdirs();
            File archive = new File(outDir, archiveName);
            File partFile = new File(outDir, archiveName + ".part");
            File infoFile = new File(outDir, archiveName + ".info");
            // The newline stops etag "ab" from matching an info file that starts with "abc".
            String tag = etag + '\n';
            boolean direct = MEDIAFIRE_URL_PATTERN.matcher(pageUrl).matches()
                    || !pageUrl.contains("mediafire.com");
            if (archive.isFile() && readText(infoFile).startsWith(tag)) return archive;

            File chunkFile = new File(outDir, archiveName + ".chunks");
            // A missing or different tag makes every leftover file stale, so all three are removed
            // before counting progress.
            if (!readText(infoFile).startsWith(tag)) {
                archive.delete();
                partFile.delete();
                chunkFile.delete();
            }
            // Seeds progress from disk so the first status update is right before any connection.
            downloadedBytes = countChunkBytes(partFile);

            IOException lastError = null;
            final int attempts = 40;
            for (int attempt = 1; attempt <= attempts; attempt++) {
                throwIfCancelled();
                try {
                    status = 1;
                    statusText = Strings.localize(direct || directUrl != null
                            ? "Conectando…" : "Procurando o link do MediaFire…");
                    listener.onDone();
                    String url = directUrl != null ? directUrl : resolveUrl(pageUrl, userAgent, cookie);
                    // True means the part file holds the whole file. The old archive is removed
                    // first so the rename has no existing target.
                    if (startDownload(url, partFile, infoFile, tag)) {
                        chunkFile.delete();
                        archive.delete();
                        if (!partFile.renameTo(archive)) {
                            throw new IOException(Strings.localize("não deu para renomear o arquivo baixado."));
                        }
                        return archive;
                    }
                    // Progress was made: start counting attempts again.
                    attempt = 0;
                } catch (InsufficientSpaceException | CancelledException | BrowserCheckException e) {
                    // Out of space, cancellation and a browser check are fatal, so they leave the
                    // retry loop at once.
                    throw e;
                } catch (IOException e) {
                    lastError = e;
                    throwIfCancelled();
                    // A permanent 4xx on a direct URL cannot improve, whereas a page link may
                    // resolve to a fresh URL on the next attempt.
                    if (lastError instanceof HttpException && direct
                            && isPermanentHttpError(((HttpException) lastError).statusCode)) throw lastError;
                    // A cached directUrl that answers 4xx is dropped, so the next attempt resolves
                    // the page again.
                    if (directUrl != null && lastError instanceof HttpException) {
                        int code = ((HttpException) lastError).statusCode;
                        if (code >= 400 && code < 500) directUrl = null;
                    }
                    listener.reportError("Baixar o jogo: tentativa " + attempt + " falhou", lastError);
                }
                // The wait grows 3 s per failed attempt, up to 60 s: attempt 1 waits 3 s, attempt
                // 20 and later wait 60 s. After progress, attempt is 0, so the wait is 0 and the
                // reconnect is immediate.
                int wait = Math.min(60, attempt * 3);
                status = 3;
                for (int s = wait; s > 0; s--) {
                    throwIfCancelled();
                    statusText = Strings.localize("Sem conexão. Tentando de novo em ") + s + " s…";
                    listener.onDone();
                    Thread.sleep(1000);
                }
            }
            // Reached after 40 straight failures; the last error is rethrown.
            throw lastError != null ? lastError : new IOException(Strings.localize("o download não terminou."));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns true when the part file is complete, and false when a connection dropped after
     * progress. It throws on other failures. Small matching parts without a chunk file go straight
     * to resumeDownload. Otherwise a one-byte probe decides between a single stream and parallel
     * blocks.
     */
    public final boolean startDownload(String url, File partFile, File infoFile, String tag) {
        try {
            File chunkFile = new File(partFile.getPath().replaceAll("\\.part$", "") + ".chunks");
            // Such a part came from a single-stream run of a file under one block, so resuming
            // that stream continues it.
            if (partFile.length() > 0 && !chunkFile.isFile()
                    && readText(infoFile).startsWith(tag) && partFile.length() < CHUNK_SIZE) {
                return resumeDownload(url, partFile, infoFile, tag);
            }

            HttpURLConnection probe = openConnection(url, userAgent, cookie);
            long total;
            try {
                probe.setRequestProperty("Range", "bytes=0-0");
                int code = probe.getResponseCode();
                // A 200 to a Range request means the server ignores ranges, so only the single
                // stream can work.
                if (code == HttpURLConnection.HTTP_OK) {
                    probe.disconnect();
                    return resumeDownload(url, partFile, infoFile, tag);
                }
                if (code != HttpURLConnection.HTTP_PARTIAL) throw new HttpException(code);
                String contentType = probe.getContentType();
                // An HTML page is reported as 410 Gone. That code counts as permanent in
                // isPermanentHttpError, so a direct URL is not retried.
                if (contentType != null && contentType.startsWith("text/html")) {
                    throw new HttpException(HttpURLConnection.HTTP_GONE,
                            Strings.localize("o MediaFire devolveu uma página em vez do arquivo."));
                }
                total = -1;
                String range = probe.getHeaderField("Content-Range");
                // For "bytes 0-0/734003200", the text after the last slash gives a total of
                // 734003200. A missing or unparsable header leaves -1.
                int slash = range != null ? range.lastIndexOf('/') : -1;
                if (slash > 0) {
                    try { total = Long.parseLong(range.substring(slash + 1).trim()); }
                    catch (NumberFormatException e) { /* size stays unknown */ }
                }
            } finally {
                probe.disconnect();
            }
            // Files under 64 MiB, and unknown sizes (-1), use the single stream.
            if (total < (long) 64 * 1024 * 1024) return resumeDownload(url, partFile, infoFile, tag);
            // The info file holds the etag line and then the total line, so a size change
            // invalidates any saved flags.
            String tagTotal = tag + total + '\n';
            // Rounds up: a 100 MiB file needs 7 blocks, six of 16 MiB and one of 4 MiB.
            int blockCount = (int) ((total + CHUNK_SIZE - 1) / CHUNK_SIZE);

            // One flag byte per block: non-zero once the block is complete.
            byte[] chunks = new byte[blockCount];
            // With matching info, saved flags are reused only if their count fits this total.
            // Otherwise a part left by a single stream marks each block it fully covers.
            if (readText(infoFile).equals(tagTotal)) {
                if (chunkFile.isFile()) {
                    byte[] saved = Files.readAllBytes(chunkFile.toPath());
                    if (saved.length == blockCount) chunks = saved;
                } else if (partFile.length() > 0) {
                    long complete = Math.min(partFile.length(), total);
                    // A 40 MiB part marks blocks 0 and 1 (32 MiB); block 2 would need 48 MiB.
                    for (int i = 0; i < blockCount && (long) (i + 1) * CHUNK_SIZE <= complete; i++) {
                        chunks[i] = 1;
                    }
                    // A part at least total long also marks the short last block.
                    if (complete >= total) Arrays.fill(chunks, (byte) 1);
                }
            } else {
                partFile.delete();
            }
            // Info and flags are persisted before any worker starts, so a later run sees the same
            // tag and block state.
            Files.write(infoFile.toPath(), tagTotal.getBytes(StandardCharsets.UTF_8));
            Files.write(chunkFile.toPath(), chunks);
            totalBytes = total;

            // Sums finished blocks, with the last block at its real size. For 100 MiB with only
            // block 6 done, this adds 4 MiB. The counter is atomic because every worker gets it.
            AtomicLong done = new AtomicLong();
            for (int i = 0; i < blockCount; i++) {
                if (chunks[i] != 0) {
                    done.addAndGet(Math.min(CHUNK_SIZE, total - (long) i * CHUNK_SIZE));
                }
            }
            long alreadyBytes = done.get();
            // The requirement is the remaining bytes plus the full size again plus a 300 MiB
            // margin. For a 4 GiB file with 1 GiB done and no reportedTotal, that is 7 GiB plus
            // 300 MiB.
            long needed = reportedTotal > 0
                    ? reportedTotal - previouslyDownloaded - alreadyBytes + reportedTotal + 300 * 1024 * 1024
                    : total - alreadyBytes + total + 300 * 1024 * 1024;
            long free = partFile.getAbsoluteFile().getParentFile().getUsableSpace();
            if (free < needed) {
                throw new InsufficientSpaceException(Strings.localize("espaço insuficiente: precisa de ")
                        + formatGigabytes(needed) + Strings.localize(" livres e há ")
                        + formatGigabytes(free) + ".");
            }
            // Every block is already flagged, so the file only needs trimming to its exact size.
            if (alreadyBytes >= total) {
                try (RandomAccessFile raf = new RandomAccessFile(partFile, "rw")) {
                    raf.setLength(total);
                }
                return true;
            }

            status = 2;
            downloadedBytes = alreadyBytes;
            // blockState starts as a copy of the flags, and the workers claim blocks in it. The
            // one-element arrays are handed to every worker, and errors[0] and progressMade[0] are
            // read here after the workers end.
            byte[] blockState = chunks.clone();
            long[] chunkLengths = new long[blockCount];
            IOException[] errors = new IOException[1];
            boolean[] progressMade = new boolean[1];
            // Up to four workers, fewer when there are fewer blocks.
            int threads = Math.min(4, blockCount);
            Thread[] workers = new Thread[threads];
            for (int i = 0; i < threads; i++) {
                workers[i] = new Thread(
                        new BlockDownloader(this, partFile, chunks, errors, blockCount,
                                blockState, chunkLengths, total, url, done, progressMade),
                        "baixar-jogo-" + i);
                workers[i].start();
            }

            long speedTime = System.nanoTime();
            long speedBytes = done.get();
            long saved = System.nanoTime();
            boolean alive = true;
            // Each pass waits up to 1000/threads ms per worker, so one pass takes about a second.
            // The loop ends only when no worker is alive.
            while (alive) {
                alive = false;
                for (Thread worker : workers) {
                    try { worker.join(1000 / threads); }
                    catch (InterruptedException e) { cancelled = true; }
                    alive |= worker.isAlive();
                }
                long now = System.nanoTime();
                downloadedBytes = done.get();
                // Speed is resampled after each window longer than 2 s as (3 × old + current) / 4.
                // The first sample is taken as is, so old 8 MiB/s and current 4 MiB/s give 7
                // MiB/s.
                if (now - speedTime > 2_000_000_000L) {
                    long current = (downloadedBytes - speedBytes) * 1_000_000_000L / (now - speedTime);
                    speedBytesPerSec = speedBytesPerSec == 0 ? current : (speedBytesPerSec * 3 + current) / 4;
                    speedTime = now;
                    speedBytes = downloadedBytes;
                }
                if (now - saved > 2_000_000_000L || !alive) {
                    // Locks the same array the workers hold while saving flags, every 2 s and once
                    // more after all workers finish.
                    synchronized (chunks) {
                        Files.write(chunkFile.toPath(), chunks);
                    }
                    saved = now;
                }
                statusText = formatGigabytes(previouslyDownloaded + downloadedBytes)
                        + " / " + formatGigabytes(getTotalSize())
                        + (speedBytesPerSec > 0
                            ? "  ·  " + String.format(Locale.ROOT, "%.1f MB", speedBytesPerSec / (1024d * 1024)) + "/s" + etaText()
                            : "");
                listener.onDone();
            }
            throwIfCancelled();

            // Any unfinished block is fatal on cancellation, on an HTTP error other than 416, or
            // when no block progressed and no bytes were added. Otherwise it returns false so
            // downloadFile retries at once.
            for (byte flag : chunks) {
                if (flag != 0) continue;
                IOException error = errors[0] != null ? errors[0] : new IOException("download incompleto");
                if (error instanceof CancelledException
                        || error instanceof HttpException && ((HttpException) error).statusCode != 416
                        || !progressMade[0] && done.get() <= alreadyBytes) {
                    throw error;
                }
                listener.reportError("Baixar o jogo: uma conexao caiu em "
                        + done.get() + " bytes; continuando", error);
                return false;
            }
            // Sets the exact file length once every block is flagged.
            try (RandomAccessFile raf = new RandomAccessFile(partFile, "rw")) {
                raf.setLength(total);
            }
            return true;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Streams from the current part length using an open-ended Range. On 206 the total comes from
     * Content-Range, or from existing plus Content-Length. A 200 restarts from zero, and a 416
     * with data on disk counts as complete. It returns true when the part reaches the total or the
     * total is unknown.
     */
    public final boolean resumeDownload(String url, File partFile, File infoFile, String tag) {
        try {
            long existing = partFile.length();
            HttpURLConnection connection = openConnection(url, userAgent, cookie);
            try {
                if (existing > 0) connection.setRequestProperty("Range", "bytes=" + existing + "-");
                int code = connection.getResponseCode();
                long total;
                if (code == HttpURLConnection.HTTP_PARTIAL) {
                    String range = connection.getHeaderField("Content-Range");
                    total = existing + connection.getContentLengthLong();
                    int slash = range != null ? range.lastIndexOf('/') : -1;
                    if (slash > 0) {
                        try { total = Long.parseLong(range.substring(slash + 1).trim()); }
                        catch (NumberFormatException e) { /* keep the Content-Length estimate */ }
                    }
                } else if (code == HttpURLConnection.HTTP_OK) {
                    if (existing > 0) listener.reportError("Baixar o jogo: o servidor nao aceitou continuar; recomecando do zero", null);
                    // Resetting to 0 makes the setLength below truncate the old data.
                    existing = 0;
                    total = connection.getContentLengthLong();
                } else if (code == 416 && existing > 0) {
                    return true;
                } else {
                    throw new HttpException(code);
                }
                String type = connection.getContentType();
                if (type != null && type.startsWith("text/html")) {
                    throw new HttpException(HttpURLConnection.HTTP_GONE,
                            Strings.localize("o MediaFire devolveu uma página em vez do arquivo."));
                }

                String tagTotal = tag + total + '\n';
                // A resumed part must match both tag and total; otherwise it is deleted, the new
                // info is saved, and the thrown IOException makes downloadFile retry from scratch.
                if (existing > 0 && !readText(infoFile).equals(tagTotal)) {
                    partFile.delete();
                    Files.write(infoFile.toPath(), tagTotal.getBytes(StandardCharsets.UTF_8));
                    throw new IOException(Strings.localize("o arquivo mudou no servidor; recomeçando."));
                }
                Files.write(infoFile.toPath(), tagTotal.getBytes(StandardCharsets.UTF_8));

                totalBytes = total;
                long needed = reportedTotal > 0
                        ? reportedTotal - previouslyDownloaded - existing + reportedTotal + 300 * 1024 * 1024
                        : total - existing + total + 300 * 1024 * 1024;
                long free = partFile.getAbsoluteFile().getParentFile().getUsableSpace();
                // An unknown length (-1 from getContentLengthLong) skips the space check.
                if (total > 0 && free < needed) {
                    throw new InsufficientSpaceException(Strings.localize("espaço insuficiente: precisa de ")
                            + formatGigabytes(needed) + Strings.localize(" livres e há ")
                            + formatGigabytes(free) + ".");
                }

                status = 2;
                boolean progress = false;
                try (InputStream in = connection.getInputStream();
                    RandomAccessFile file = new RandomAccessFile(partFile, "rw")) {
                    // Truncates anything past the resume point so new bytes follow existing ones
                    // exactly.
                    file.setLength(existing);
                    file.seek(existing);
                    byte[] buffer = new byte[1024 * 1024];
                    long speedTime = System.nanoTime();
                    long speedBytes = 0;
                    long statusTime = 0;
                    downloadedBytes = existing;
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        throwIfCancelled();
                        file.write(buffer, 0, read);
                        downloadedBytes += read;
                        speedBytes += read;
                        progress = true;
                        long now = System.nanoTime();
                        if (now - speedTime > 2_000_000_000L) {
                            long current = speedBytes * 1_000_000_000L / (now - speedTime);
                            speedBytesPerSec = speedBytesPerSec == 0 ? current : (speedBytesPerSec * 3 + current) / 4;
                            speedTime = now;
                            speedBytes = 0;
                        }
                        // Status text refreshes at most once a second; statusTime starts at 0, so
                        // the first read reports immediately.
                        if (now - statusTime > 1_000_000_000L) {
                            statusText = formatGigabytes(previouslyDownloaded + downloadedBytes)
                                    + " / " + formatGigabytes(getTotalSize())
                                    + (speedBytesPerSec > 0
                                        ? "  ·  " + String.format(Locale.ROOT, "%.1f MB", speedBytesPerSec / (1024d * 1024)) + "/s" + etaText()
                                        : "");
                            listener.onDone();
                            statusTime = now;
                        }
                    }
                } catch (CancelledException e) {
                    throw e;
                } catch (IOException e) {
                    // A failure before any byte was written reaches the retry loop as an error.
                    // After progress, it returns false so downloadFile reconnects without waiting.
                    if (!progress) throw e;
                    listener.reportError("Baixar o jogo: conexao caiu em " + downloadedBytes + " bytes; continuando", e);
                    return false;
                }
                // With an unknown total, the end of the stream is taken as completion.
                return total <= 0 || partFile.length() >= total;
            } finally {
                connection.disconnect();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
