/*
 * Stand-in for me.zhanghai.android.libarchive.ArchiveException (the JNI libarchive binding for
 * Android, which no registry serves for the JVM). Carries a libarchive status code, such as -30
 * for ARCHIVE_FATAL, with a message.
 */
package me.zhanghai.android.libarchive;

public class ArchiveException extends Exception {
    private final int code;

    public ArchiveException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ArchiveException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
