/*
 * Runnable worker for a parallel ranged HTTP download into one file split into 16 MiB blocks.
 * Several workers share the arrays passed to the constructor. They lock on blocksDone to claim the
 * first free block, to mark a block done, or to record the first fatal error. Each claimed block
 * is fetched with a Range request that resumes after the bytes already saved in blockBytes. The
 * data is written at its absolute offset through the worker's own RandomAccessFile. A worker
 * returns when no free block remains, on cancellation, or once any worker has stored an error.
 */
package com.melbetec.port;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicLong;

/** Um worker do downloader paralelo: reserva blocos livres e baixa cada um via Range. */
public final class BlockDownloader implements Runnable {
    public final MediaFireDownloader session;
    public final File file;
    /**
     * Monitor that guards all the shared arrays below; a value of 1 marks a completed block.
     */
    public final byte[] blocksDone;
    /**
     * Slot 0 holds the first fatal error, and its presence stops every worker at its next claim.
     */
    public final IOException[] errors;
    public final int blockCount;
    /**
     * Per block: 0 means free, 2 means claimed by a worker, 1 means done.
     */
    public final byte[] blockState;
    /**
     * Bytes of each block already on disk; a retry of that block starts right after them.
     */
    public final long[] blockBytes;
    public final long totalSize;
    public final String url;
    public final AtomicLong downloaded;
    /**
     * Slot 0 is set whenever block state or saved progress changes.
     */
    public final boolean[] changed;
    public BlockDownloader(MediaFireDownloader downloader, File out, byte[] blocksDone,
                    IOException[] errors, int blockCount, byte[] blockState,
                    long[] blockBytes, long totalSize, String url,
                    AtomicLong downloaded, boolean[] changed) {
        this.session = downloader;
        this.file = out;
        this.blocksDone = blocksDone;
        this.errors = errors;
        this.blockCount = blockCount;
        this.blockState = blockState;
        this.blockBytes = blockBytes;
        this.totalSize = totalSize;
        this.url = url;
        this.downloaded = downloaded;
        this.changed = changed;
    }

    @Override public final void run() {
        final int bufSize = 256 * 1024;
        try (
                RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            byte[] buf = new byte[bufSize];
            int consecutiveFails = 0;
            while (true) {
                int idx;
                synchronized (blocksDone) {
                    if (errors[0] != null || session.cancelled) return;
                    idx = -1;                    // achar o primeiro bloco livre
                    for (int i = 0; i < blockCount; i++) {
                        if (blockState[i] == 0) {
                            idx = i;
                            blockState[i] = 2;   // reservado por este worker
                            break;
                        }
                    }
                    if (idx < 0) return;          // tudo baixado (ou em voo)
                }
                // blocos de 16 MiB
                long blockStart = (long) idx * 16777216L;
                long got = 0;
                HttpURLConnection conn = null;
                try {
                    // Example with idx 2, 1000 bytes already saved and totalSize 40,000,000: start
                    // = 33,554,432 + 1000 = 33,555,432 and end = min(40,000,000, 50,331,648) - 1 =
                    // 39,999,999, so the last block is shorter than 16 MiB.
                    long saved = blockBytes[idx];                 // continuação do bloco
                    long start = blockStart + saved;
                    long end = Math.min(totalSize, (long) (idx + 1) * 16777216L) - 1;
                    conn = MediaFireDownloader.openConnection(url, session.userAgent, session.cookie);
                    conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
                    int code = conn.getResponseCode();
                    // A 200 means the server ignored Range and is sending the whole file, so it is
                    // reported as a 416 error; any other non-206 code is also thrown as an HTTP
                    // error.
                    if (code != HttpURLConnection.HTTP_PARTIAL) throw (code == HttpURLConnection.HTTP_OK)
                            ? new HttpException(416, "o servidor parou de aceitar Range")
                            : new HttpException(code);
                    try (InputStream is = conn.getInputStream()) {
                        long want = end - start + 1;
                        while (got < want) {
                            int r = is.read(buf);
                            if (r <= 0) break;
                            if (session.cancelled) throw new CancelledException();
                            // Clips any bytes the server sends past the requested range.
                            int n = (int) Math.min(r, want - got);
                            raf.seek(start + got);
                            raf.write(buf, 0, n);
                            got += n;
                            downloaded.addAndGet(n);
                        }
                    }
                    // A stream that ends early counts as a dropped connection, so the partial
                    // progress is kept for a retry.
                    if (got < end - start + 1)
                        throw new IOException("bloco " + idx + " incompleto");
                    synchronized (blocksDone) {
                        blocksDone[idx] = 1;
                        blockState[idx] = 1;
                        changed[0] = true;
                    }
                    consecutiveFails = 0;
                } catch (IOException e) {
                    synchronized (blocksDone) {
                        // Adding got lets the next claim of this block resume after it; resetting
                        // the state to 0 frees the block for any worker.
                        blockBytes[idx] += got;        // preserva o progresso
                        blockState[idx] = 0;
                        if (got > 0) changed[0] = true;
                    }
                    // HTTP and cancellation errors are fatal at once. Other I/O errors become
                    // fatal only after 5 attempts in a row that saved nothing, because the counter
                    // is incremented only when got is 0.
                    boolean fatal = e instanceof HttpException || e instanceof CancelledException
                            || (got == 0 && ++consecutiveFails >= 5);
                    if (fatal) {
                        synchronized (blocksDone) {
                            if (errors[0] == null) errors[0] = e;
                        }
                        return;
                    }
                    if (got > 0) consecutiveFails = 0;
                    session.listener.reportError("Baixar o jogo: conexao caiu no bloco "
                            + idx + "; continuando", e);
                    try {
                        // Backs off 1 s per consecutive empty failure, with a minimum of 1 s; for
                        // example, it waits 3 s after the third.
                        Thread.sleep(1000L * Math.max(1, consecutiveFails));
                    } catch (InterruptedException ignore) {}
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        } catch (IOException e) {
            // Covers failures to open or use the output file itself.
            synchronized (blocksDone) {
                if (errors[0] == null) errors[0] = e;
            }
        }
    }
}
