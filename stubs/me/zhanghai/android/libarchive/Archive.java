/*
 * Stand-in for me.zhanghai.android.libarchive.Archive, the JNI binding of libarchive's read API
 * (archive_read_*), which no registry serves for the JVM. Only the members the app calls are here.
 * As in the binding, archives and entries are numeric handles, and the archive bytes are pulled
 * through the ReadCallback and SeekCallback the caller sets. The reading itself is handed on to
 * junrar (RAR) and commons-compress (zip and 7z, and tar or the other stream formats, also under a
 * gzip, bzip2 or xz filter).
 */
package me.zhanghai.android.libarchive;

import com.github.junrar.exception.RarException;
import com.github.junrar.io.SeekableReadOnlyByteChannel;
import com.github.junrar.rarfile.FileHeader;
import com.github.junrar.rarfile.HostSystem;
import com.github.junrar.volume.Volume;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Every archive and entry is a counter-issued handle looked up in a static map, not a native
 * pointer. Each call goes through that lookup, so an unknown or freed handle throws
 * ArchiveException with ARCHIVE_FATAL. The format comes from the first eight bytes only when a
 * seek callback is set: RAR, zip and 7z go to junrar or commons-compress file readers. Any other
 * input, and all input without seeking, goes to commons-compress stream detection, optionally
 * behind its compressor detection.
 */
public final class Archive {
    public static final int ARCHIVE_FATAL = -30;

    /** Returns the next bytes of the archive; an empty or null buffer means the end. */
    public interface ReadCallback {
        ByteBuffer onRead(long archive, Object clientData) throws ArchiveException;
    }

    /** Moves to offset from whence (0 start, 1 current, 2 end) and returns the new position. */
    public interface SeekCallback {
        long onSeek(long archive, Object clientData, long offset, int whence) throws ArchiveException;
    }

    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, State> ARCHIVES = new ConcurrentHashMap<>();
    private static final Map<Long, Entry> ENTRIES = new ConcurrentHashMap<>();

    private Archive() {
    }

    public static long readNew() {
        long handle = NEXT_HANDLE.getAndIncrement();
        ARCHIVES.put(handle, new State());
        return handle;
    }

    public static void readSupportFilterAll(long archive) throws ArchiveException {
        state(archive).filters = true;
    }

    public static void readSupportFormatAll(long archive) throws ArchiveException {
        state(archive).formats = true;
    }

    public static void readSetCallbackData(long archive, Object clientData) throws ArchiveException {
        state(archive).clientData = clientData;
    }

    public static void readSetReadCallback(long archive, ReadCallback callback) throws ArchiveException {
        state(archive).read = callback;
    }

    public static void readSetSeekCallback(long archive, SeekCallback callback) throws ArchiveException {
        state(archive).seek = callback;
    }

    public static void readOpen1(long archive) throws ArchiveException {
        State state = state(archive);
        if (state.read == null) throw new ArchiveException(ARCHIVE_FATAL, "No reader function provided");
        if (!state.formats) throw new ArchiveException(ARCHIVE_FATAL, "No formats registered");
        try {
            state.reader = Reader.open(new CallbackChannel(archive, state), state.seek != null, state.filters);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /** Returns the handle of the next entry, or 0 at the end of the archive. */
    public static long readNextHeader(long archive) throws ArchiveException {
        State state = opened(archive);
        try {
            Entry entry = state.reader.next();
            ENTRIES.remove(state.entry);
            state.entry = 0;
            if (entry == null) return 0;
            long handle = NEXT_HANDLE.getAndIncrement();
            ENTRIES.put(handle, entry);
            state.entry = handle;
            return handle;
        } catch (Exception e) {
            throw failure(e);
        }
    }

    public static void readDataSkip(long archive) throws ArchiveException {
        try {
            opened(archive).reader.skipData();
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /** Writes the current entry's data to the open file descriptor fd. */
    public static void readDataIntoFd(long archive, int fd) throws ArchiveException {
        State state = opened(archive);
        // The descriptor is reopened through /proc/self/fd, which exists on Linux and Android but
        // not on every system. A FileOutputStream opened this way truncates a regular file and
        // writes from its start, while libarchive's archive_read_data_into_fd writes to the given
        // descriptor at its current offset.
        try (OutputStream out = new FileOutputStream("/proc/self/fd/" + fd)) {
            state.reader.copyData(out);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    public static void readFree(long archive) throws ArchiveException {
        State state = ARCHIVES.remove(archive);
        if (state == null) throw new ArchiveException(ARCHIVE_FATAL, "Invalid archive handle");
        ENTRIES.remove(state.entry);
        try {
            if (state.reader != null) state.reader.close();
        } catch (IOException e) {
            throw failure(e);
        }
    }

    static Entry entry(long handle) {
        Entry entry = ENTRIES.get(handle);
        if (entry == null) throw new IllegalStateException("Invalid entry handle");
        return entry;
    }

    private static State state(long archive) throws ArchiveException {
        State state = ARCHIVES.get(archive);
        if (state == null) throw new ArchiveException(ARCHIVE_FATAL, "Invalid archive handle");
        return state;
    }

    private static State opened(long archive) throws ArchiveException {
        State state = state(archive);
        if (state.reader == null) throw new ArchiveException(ARCHIVE_FATAL, "Archive not open");
        return state;
    }

    /** A callback's own ArchiveException is passed on as it is; any other failure becomes fatal. */
    private static ArchiveException failure(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof ArchiveException) return (ArchiveException) t;
        }
        return new ArchiveException(ARCHIVE_FATAL, e.getMessage() != null ? e.getMessage() : e.toString(), e);
    }

    private static final class State {
        boolean filters;
        boolean formats;
        Object clientData;
        ReadCallback read;
        SeekCallback seek;
        Reader reader;
        long entry;
    }

    static final class Entry {
        final String name;
        final int type;
        /** -1 when the archive does not record it. */
        final long size;

        Entry(String name, int type, long size) {
            this.name = name;
            this.type = type;
            this.size = size;
        }
    }

    /** Carries a callback's ArchiveException through the IOException-only library code. */
    private static final class CallbackFailure extends IOException {
        CallbackFailure(ArchiveException cause) {
            super(cause.getMessage(), cause);
        }
    }

    /** The archive bytes as a channel, pulled through the caller's read and seek callbacks. */
    private static final class CallbackChannel implements SeekableByteChannel {
        final long archive;
        final State state;
        ByteBuffer buffer;
        long position;
        long size = -1;
        boolean open = true;

        CallbackChannel(long archive, State state) {
            this.archive = archive;
            this.state = state;
        }

        @Override
        public int read(ByteBuffer dst) throws IOException {
            if (buffer == null || !buffer.hasRemaining()) {
                try {
                    buffer = state.read.onRead(archive, state.clientData);
                } catch (ArchiveException e) {
                    throw new CallbackFailure(e);
                }
                if (buffer == null || !buffer.hasRemaining()) {
                    buffer = null;
                    return -1;
                }
            }
            int n = Math.min(dst.remaining(), buffer.remaining());
            ByteBuffer part = buffer.duplicate();
            part.limit(part.position() + n);
            dst.put(part);
            buffer.position(buffer.position() + n);
            position += n;
            return n;
        }

        @Override
        public long position() {
            return position;
        }

        @Override
        public SeekableByteChannel position(long to) throws IOException {
            long ahead = to - position;
            if (ahead == 0) return this;
            // A short move forward stays inside the bytes already handed over.
            if (buffer != null && ahead > 0 && ahead <= buffer.remaining()) {
                buffer.position(buffer.position() + (int) ahead);
                position = to;
                return this;
            }
            position = seek(to, 0);
            buffer = null;
            return this;
        }

        @Override
        public long size() throws IOException {
            if (size < 0) {
                size = seek(0, 2);
                seek(position, 0);
                buffer = null;
            }
            return size;
        }

        long seek(long offset, int whence) throws IOException {
            if (state.seek == null) throw new IOException("seek not supported");
            try {
                return state.seek.onSeek(archive, state.clientData, offset, whence);
            } catch (ArchiveException e) {
                throw new CallbackFailure(e);
            }
        }

        @Override
        public int write(ByteBuffer src) {
            throw new NonWritableChannelException();
        }

        @Override
        public SeekableByteChannel truncate(long size) {
            throw new NonWritableChannelException();
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public void close() {
            open = false;
        }
    }

    /** One archive format: walks the entries and copies the current entry's data. */
    private abstract static class Reader implements Closeable {
        abstract Entry next() throws IOException;

        abstract void copyData(OutputStream out) throws IOException;

        void skipData() throws IOException {
        }

        static Reader open(CallbackChannel channel, boolean seekable, boolean filters) throws IOException {
            if (seekable) {
                byte[] head = new byte[8];
                ByteBuffer headBuffer = ByteBuffer.wrap(head);
                while (headBuffer.hasRemaining() && channel.read(headBuffer) > 0) {
                    // fill the signature bytes
                }
                channel.position(0);
                // RAR5 archives also begin with these six bytes, but junrar reads only the older
                // RAR format, so a RAR5 archive fails here where libarchive would read it.
                if (startsWith(head, 'R', 'a', 'r', '!', 0x1a, 0x07)) return new RarReader(channel);
                if (startsWith(head, 'P', 'K', 3, 4) || startsWith(head, 'P', 'K', 5, 6)) return new ZipReader(channel);
                if (startsWith(head, '7', 'z', 0xbc, 0xaf, 0x27, 0x1c)) return new SevenZReader(channel);
            }
            InputStream in = new BufferedInputStream(new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] buffer, int off, int len) throws IOException {
                    return len == 0 ? 0 : channel.read(ByteBuffer.wrap(buffer, off, len));
                }
            });
            if (filters) {
                try {
                    in = new BufferedInputStream(new CompressorStreamFactory().createCompressorInputStream(in));
                } catch (CompressorException notCompressed) {
                    // no filter: read the stream as it is
                }
            }
            try {
                return new StreamReader(new ArchiveStreamFactory().createArchiveInputStream(in));
            } catch (org.apache.commons.compress.archivers.ArchiveException e) {
                throw new IOException("Unrecognized archive format", e);
            }
        }

        static boolean startsWith(byte[] head, int... signature) {
            for (int i = 0; i < signature.length; i++) {
                if ((head[i] & 0xff) != signature[i]) return false;
            }
            return true;
        }
    }

    private static final class RarReader extends Reader {
        final com.github.junrar.Archive rar;
        FileHeader current;
        boolean consumed = true;

        RarReader(CallbackChannel channel) throws IOException {
            SeekableReadOnlyByteChannel input = new SeekableReadOnlyByteChannel() {
                @Override
                public long getPosition() {
                    return channel.position();
                }

                @Override
                public void setPosition(long pos) throws IOException {
                    channel.position(pos);
                }

                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] buffer, int off, int count) throws IOException {
                    return count == 0 ? 0 : channel.read(ByteBuffer.wrap(buffer, off, count));
                }

                @Override
                public int readFully(byte[] buffer, int count) throws IOException {
                    for (int done = 0; done < count; ) {
                        int n = read(buffer, done, count - done);
                        if (n <= 0) throw new EOFException();
                        done += n;
                    }
                    return count;
                }

                @Override
                public void close() {
                }
            };
            try {
                rar = new com.github.junrar.Archive((archive, last) -> last != null ? null : new Volume() {
                    @Override
                    public SeekableReadOnlyByteChannel getChannel() {
                        return input;
                    }

                    @Override
                    public long getLength() {
                        try {
                            return channel.size();
                        } catch (IOException e) {
                            throw new IllegalStateException(e);
                        }
                    }

                    @Override
                    public com.github.junrar.Archive getArchive() {
                        return archive;
                    }
                }, null, null);
            } catch (RarException e) {
                throw new IOException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
            }
        }

        @Override
        Entry next() throws IOException {
            // A skipped file is still unpacked, since a solid archive's next file builds on it.
            if (!consumed) copyData(OutputStream.nullOutputStream());
            current = rar.nextFileHeader();
            if (current == null) return null;
            consumed = current.isDirectory();
            boolean link = current.getRedirection() != null || current.getHostOS() == HostSystem.unix
                    && (current.getFileAttr() & 0170000) == ArchiveEntry.AE_IFLNK;
            int type = current.isDirectory() ? ArchiveEntry.AE_IFDIR : link ? ArchiveEntry.AE_IFLNK : ArchiveEntry.AE_IFREG;
            return new Entry(current.getFileName(), type, current.isUnpSizeUnknown() ? -1 : current.getFullUnpackSize());
        }

        @Override
        void copyData(OutputStream out) throws IOException {
            consumed = true;
            try {
                rar.extractFile(current, out);
            } catch (RarException e) {
                throw new IOException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
            }
        }

        @Override
        public void close() throws IOException {
            rar.close();
        }
    }

    private static final class ZipReader extends Reader {
        final ZipFile zip;
        final Enumeration<ZipArchiveEntry> entries;
        ZipArchiveEntry current;

        ZipReader(SeekableByteChannel channel) throws IOException {
            zip = ZipFile.builder().setSeekableByteChannel(channel).get();
            entries = zip.getEntriesInPhysicalOrder();
        }

        @Override
        Entry next() {
            if (!entries.hasMoreElements()) return null;
            current = entries.nextElement();
            int type = current.isDirectory() ? ArchiveEntry.AE_IFDIR
                    : current.isUnixSymlink() ? ArchiveEntry.AE_IFLNK : ArchiveEntry.AE_IFREG;
            return new Entry(current.getName(), type, current.getSize());
        }

        @Override
        void copyData(OutputStream out) throws IOException {
            try (InputStream in = zip.getInputStream(current)) {
                in.transferTo(out);
            }
        }

        @Override
        public void close() throws IOException {
            zip.close();
        }
    }

    private static final class SevenZReader extends Reader {
        final SevenZFile sevenZ;

        SevenZReader(SeekableByteChannel channel) throws IOException {
            sevenZ = SevenZFile.builder().setSeekableByteChannel(channel).get();
        }

        @Override
        Entry next() throws IOException {
            SevenZArchiveEntry current = sevenZ.getNextEntry();
            if (current == null) return null;
            int type = current.isDirectory() ? ArchiveEntry.AE_IFDIR : current.isAntiItem() ? 0 : ArchiveEntry.AE_IFREG;
            return new Entry(current.getName(), type, current.hasStream() ? current.getSize() : 0);
        }

        @Override
        void copyData(OutputStream out) throws IOException {
            byte[] buffer = new byte[65536];
            for (int n; (n = sevenZ.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }

        @Override
        public void close() throws IOException {
            sevenZ.close();
        }
    }

    /** Formats read front to back (tar, cpio, ar, zip without seeking and the like). */
    private static final class StreamReader extends Reader {
        final ArchiveInputStream<?> in;

        StreamReader(ArchiveInputStream<?> in) {
            this.in = in;
        }

        @Override
        Entry next() throws IOException {
            org.apache.commons.compress.archivers.ArchiveEntry current = in.getNextEntry();
            if (current == null) return null;
            boolean link = current instanceof TarArchiveEntry
                    && (((TarArchiveEntry) current).isSymbolicLink() || ((TarArchiveEntry) current).isLink())
                    || current instanceof ZipArchiveEntry && ((ZipArchiveEntry) current).isUnixSymlink();
            int type = current.isDirectory() ? ArchiveEntry.AE_IFDIR : link ? ArchiveEntry.AE_IFLNK : ArchiveEntry.AE_IFREG;
            return new Entry(current.getName(), type, current.getSize());
        }

        @Override
        void copyData(OutputStream out) throws IOException {
            in.transferTo(out);
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }
}
