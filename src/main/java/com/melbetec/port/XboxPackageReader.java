/*
 * Every access goes through read, which fills a buffer from an absolute channel offset. The
 * constructor checks the magic and takes the table location, stride, title and data start from the
 * header. readFileEntries walks the table blocks, and extractTo turns those entries into folders
 * and files. readBlock maps logical blocks to physical ones, and getBlockLink finds a block's
 * successor, so both depend on blockStride and dataStart.
 */
package com.melbetec.port;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads an Xbox 360 STFS package (CON, LIVE or PIRS) straight from its file
 * channel: the header, the file table, and the data blocks of each file,
 * skipping the hash blocks that sit between groups of data blocks.
 */
public final class XboxPackageReader {
    /**
     * 170 blocks per level-0 group, and the next two sizes are 170 squared and 170 cubed.
     */
    public static final int[] LEVEL_SIZES = {170, 28900, 4913000};
    public final FileChannel channel;
    public final long dataStart;
    public final int titleId;
    public final int tableBlockCount;
    public final int firstTableBlock;
    public final int contentType;
    public final String packageName;
    /** Hash blocks per group: 1 when bit 0 of the header flags is set, else 2. */
    public final int blockStride;

    public XboxPackageReader(FileChannel channel) {
        this.channel = channel;
        ByteBuffer header = read(0, 4096);
        String magic = new String(header.array(), 0, 4, StandardCharsets.ISO_8859_1);
        if (!magic.equals("CON ") && !magic.equals("LIVE") && !magic.equals("PIRS")) {
            SneakyIoThrower.failWithMessage("não é um pacote do Xbox 360.");
        }
        // ByteBuffer reads big-endian, so getInt takes these fields big-endian. The table count
        // and first block below are built little-endian, byte by byte.
        int headerEnd = header.getInt(832);
        this.contentType = header.getInt(836);
        this.titleId = header.getInt(864);
        byte blockSeparation = header.get(891);
        this.tableBlockCount = (header.get(892) & 255) | ((header.get(893) & 255) << 8);
        this.firstTableBlock = (header.get(894) & 255) | ((header.get(895) & 255) << 8) | ((header.get(896) & 255) << 16);
        this.blockStride = (blockSeparation & 1) == 0 ? 2 : 1;
        // 128 bytes of UTF-16BE hold 64 characters, and the title is cut at the first NUL if there
        // is one.
        String rawTitle = new String(header.array(), 1041, 128, StandardCharsets.UTF_16BE);
        int nul = rawTitle.indexOf(0);
        this.packageName = nul >= 0 ? rawTitle.substring(0, nul) : rawTitle;
        // Rounds the header end up to a 4096 boundary: 5000 becomes 8192, and 8192 stays 8192.
        this.dataStart = (headerEnd + 4095L) & -4096L;
    }

    /** Checks the 4-byte magic of a CON, LIVE or PIRS package. */
    public static boolean isXboxPackage(byte[] magic4) {
        if (magic4.length >= 4) {
            String s = new String(magic4, 0, 4, StandardCharsets.ISO_8859_1);
            if (s.equals("CON ") || s.equals("LIVE") || s.equals("PIRS")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds, at each level, the hash blocks stored before this block, ((block + span) / span) *
     * blockStride. With stride 1, block 0 maps to slot 1, and block 170 maps to 170 + 2 + 1 = 173.
     */
    public final ByteBuffer readBlock(long logicalBlock) {
        long backing = logicalBlock;
        long span = LEVEL_SIZES[0];
        for (int level = 0; level < 3; level++) {
            backing += ((logicalBlock + span) / span) * this.blockStride;
            if (logicalBlock < span) {
                break;
            }
            span *= LEVEL_SIZES[0];
        }
        return read(this.dataStart + (backing * 4096), 4096);
    }

    /** Extracts every file and folder in the package under the target folder. */
    public final void extractTo(File target, ProgressListener listener) throws IOException {
        ArrayList<PackageFileEntry> entries = readFileEntries();
        int size = entries.size();
        long written = 0;
        for (int ei = 0; ei < size; ei++) {
            PackageFileEntry entry = entries.get(ei);
            StringBuilder path = new StringBuilder(entry.name);
            PackageFileEntry current = entry;
            // Prefixes each ancestor's name by following parent indices. It stops at -1, at an
            // index outside the list, or after 64 steps, so a cycle cannot loop forever.
            for (int depth = 0; current.parentIndex != -1 && current.parentIndex >= 0 && current.parentIndex < entries.size() && depth < 64; depth++) {
                current = entries.get(current.parentIndex);
                path.insert(0, current.name + "/");
            }
            String relative = path.toString();
            if (relative.contains("..")) {
                SneakyIoThrower.failWithMessage("caminho inválido no pacote: " + relative);
                return;
            }
            File out = new File(target, relative);
            // Entries with flag bit 128 become folders, and all others are written as
            // files.
            if (!entry.isDirectory) {
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("não deu para criar " + parent.getName());
                }
                try (OutputStream os = new FileOutputStream(out)) {
                    long remaining = entry.size;
                    int block = entry.startBlock;
                    for (int i = 0; i < entry.blockCount && remaining > 0; i++) {
                        ByteBuffer b = readBlock(block);
                        int n = (int) Math.min(4096L, remaining);
                        os.write(b.array(), 0, n);
                        remaining -= n;
                        written += n;
                        // True when the low 26 bits of the total are under 4096. That mostly
                        // happens when a block carries the total just past a multiple of 64 MiB,
                        // and also for very small totals.
                        if ((written & 67108863) < 4096) {
                            listener.onProgress(written);
                        }
                        // Entries with flag bit 64 (contiguous) occupy consecutive blocks, and the
                        // rest follow the chain in the hash table.
                        block = entry.contiguous ? block + 1 : getBlockLink(block);
                    }
                    // Bytes still owed after blockCount blocks means the package holds less data
                    // than the recorded size.
                    if (remaining > 0) {
                        throw new IOException(relative + ": pacote incompleto.");
                    }
                }
            } else if (!out.isDirectory() && !out.mkdirs()) {
                SneakyIoThrower.failWithMessage("não deu para criar " + relative);
                return;
            }
        }
    }

    public final ArrayList<PackageFileEntry> readFileEntries() {
        ArrayList<PackageFileEntry> entries = new ArrayList<>();
        int block = this.firstTableBlock;
        for (int blockIndex = 0; blockIndex < this.tableBlockCount; blockIndex++) {
            ByteBuffer blk = readBlock(block);
            // Each table block holds 64 entries of 64 bytes. An entry whose name length is zero is
            // skipped, not taken as the end.
            for (int e = 0; e < 4096; e += 64) {
                byte flags = blk.get(e + 40);
                int nameLen = flags & 63;
                if (nameLen != 0) {
                    PackageFileEntry entry = new PackageFileEntry();
                    entry.name = new String(blk.array(), e, nameLen, StandardCharsets.ISO_8859_1);
                    entry.isDirectory = (flags & 128) != 0;
                    entry.contiguous = (flags & 64) != 0;
                    // The block count and start block are 3-byte little-endian values. The parent
                    // index at 50 is a signed big-endian short, and the size is read unsigned.
                    entry.blockCount = (blk.get(e + 41) & 255) | ((blk.get(e + 42) & 255) << 8) | ((blk.get(e + 43) & 255) << 16);
                    entry.startBlock = (blk.get(e + 47) & 255) | ((blk.get(e + 48) & 255) << 8) | ((blk.get(e + 49) & 255) << 16);
                    entry.parentIndex = blk.getShort(e + 50);
                    entry.size = blk.getInt(e + 52) & 4294967295L;
                    entries.add(entry);
                }
            }
            block = getBlockLink(block);
        }
        return entries;
    }

    public final int getBlockLink(int currentBlock) {
        long block = currentBlock;
        int first = LEVEL_SIZES[0];
        // Finds the level-0 hash block that covers currentBlock by counting the data and hash
        // blocks before it. Each entry is 24 bytes, and its last three bytes hold the next block,
        // big-endian. For block 5 with stride 1, the entry is at dataStart + 120.
        long backing = (block / first) * (first + this.blockStride);
        if (block >= first) {
            long levelOneSpan = LEVEL_SIZES[1];
            backing += ((block / levelOneSpan) + 1) * this.blockStride;
            if (block >= levelOneSpan) {
                backing += this.blockStride;
            }
        }
        ByteBuffer ent = read(((currentBlock % first) * 24L) + (backing * 4096) + this.dataStart, 24);
        return ((ent.get(21) & 255) << 16) | ((ent.get(22) & 255) << 8) | (ent.get(23) & 255);
    }

    public final ByteBuffer read(long offset, int length) {
        try {
            ByteBuffer buf = ByteBuffer.allocate(length);
            while (buf.hasRemaining()) {
                // Positional reads leave the channel position alone. The loop ends on a full
                // buffer or on a read that returns zero or less, so bytes past the end of the file
                // stay zero. The buffer is not flipped, and callers use absolute gets or array().
                int n = this.channel.read(buf, offset + buf.position());
                if (n <= 0) {
                    break;
                }
            }
            return buf;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Lets the channel's IOException through without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
