/*
 * Lengths are read once, at construction, so offsets and totalLength describe the files as they
 * were then. read keeps one file open until the position moves into another file. close releases
 * that file and makes the next read reopen one.
 */
package com.melbetec.port;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

/** Reads a list of files, in order, as one continuous stream. */
public final class MultiFileReader implements Closeable {
    /**
     * Start of each file in the combined stream: sizes 100 and 50 give offsets 0 and 100, and a
     * total of 150.
     */
    public final long[] offsets;
    public final File[] files;

    public MultiFileReader(List<File> files) {
        this.files = files.toArray(new File[0]);
        this.offsets = new long[this.files.length];
        long off = 0;
        for (int i = 0; i < this.files.length; i++) {
            this.offsets[i] = off;
            off += this.files[i].length();
        }
        this.totalLength = off;
    }

    public final long totalLength;
    public long position;
    public RandomAccessFile current;
    public int openIndex = -1;

    public final int read(ByteBuffer dst) throws IOException {
        if (this.position >= this.totalLength) {
            return -1;
        }
        // Scans back for the last file that starts at or before position, so an empty file is
        // passed over. Sizes 100, 0 and 50 with position 100 pick index 2.
        int i = this.files.length - 1;
        while (this.offsets[i] > this.position) {
            i--;
        }
        if (i != this.openIndex) {
            close();
            this.current = new RandomAccessFile(this.files[i], "r");
            this.openIndex = i;
        }
        FileChannel ch = this.current.getChannel();
        ch.position(this.position - this.offsets[i]);
        long filePart = this.files[i].length() - (this.position - this.offsets[i]);
        // Caps dst so one call never reads past the current file, and the next call continues in
        // the following file.
        if (dst.remaining() > filePart) {
            ((Buffer) dst).limit((int) (dst.position() + filePart));
        }
        int n = ch.read(dst);
        if (n <= 0) {
            return -1;
        }
        this.position += n;
        return n;
    }

    @Override
    public final void close() throws IOException {
        if (this.current != null) {
            this.current.close();
        }
        this.current = null;
        this.openIndex = -1;
    }
}
