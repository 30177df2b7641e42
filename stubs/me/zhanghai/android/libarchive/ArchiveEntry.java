/*
 * Stand-in for me.zhanghai.android.libarchive.ArchiveEntry (libarchive's archive_entry calls, as
 * static methods on the entry handle that Archive.readNextHeader returns). Only the members the app
 * calls: the path (as UTF-8 text or raw bytes), the file type and the size.
 */
package me.zhanghai.android.libarchive;

import java.nio.charset.StandardCharsets;

public final class ArchiveEntry {
    /** File types as in stat's st_mode, which libarchive uses. */
    public static final int AE_IFREG = 0100000;
    public static final int AE_IFLNK = 0120000;
    public static final int AE_IFDIR = 0040000;

    private ArchiveEntry() {
    }

    public static String pathnameUtf8(long entry) {
        return Archive.entry(entry).name;
    }

    public static byte[] pathname(long entry) {
        String name = Archive.entry(entry).name;
        return name == null ? null : name.getBytes(StandardCharsets.UTF_8);
    }

    public static int filetype(long entry) {
        return Archive.entry(entry).type;
    }

    public static boolean sizeIsSet(long entry) {
        return Archive.entry(entry).size >= 0;
    }

    public static long size(long entry) {
        return Math.max(0, Archive.entry(entry).size);
    }
}
