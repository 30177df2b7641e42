/*
 * Serves the log exports that ActivityAction.shareLog writes to cache/logs, read-only, under the
 * com.fifa17.port.logs authority. The last path segment is the file name; a name that would leave
 * cache/logs is refused.
 */
package com.melbetec.port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Gives read-only access to the files in cache/logs, one at a time, by the last segment of the
 * URI; it has no state of its own and looks up the cache directory again on each call.
 */
public final class LogProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Resolves a URI to a file directly inside cache/logs, or throws FileNotFoundException, which
     * openFile passes on and query turns into null.
     */
    private File fileFor(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // A name with a slash or a leading dot is refused, so "..", "../x" and hidden files never
        // resolve; a null segment (a URI with no path) is refused too.
        if (name == null || name.contains("/") || name.startsWith(".")) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        File file = new File(new File(getContext().getCacheDir(), "logs"), name);
        // A missing name and a directory name are both rejected here, so callers only ever get a
        // regular file.
        if (!file.isFile()) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored: the descriptor is always read-only, even if a caller asks
        // for "w" or "rw".
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Name and size, which receiving apps ask for before they read the stream. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            // An unknown or refused name yields a null cursor instead of an exception.
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        // The projection is ignored: the cursor always has both columns and exactly one row.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the same type, whether or not its file exists.
        return "text/plain";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are not supported; insert, delete and update all throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
