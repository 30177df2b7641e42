/*
 * Pulls the native libraries out of a zip stream into one flat directory and captures its metadata
 * file. extractZip walks the entries, recursing into inner zips through the same ZipInputStream so
 * an inner archive is read straight from the outer entry's bytes. The buffer, the totalBytes
 * counter and the extractedNames list are shared across the recursion, so the size limit and
 * duplicate check apply to the whole tree. Size or format problems end the walk with an
 * IOException.
 */
package com.melbetec.port;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Extracts the .so files of a zip, and of zips nested up to two levels inside it,
 * into one directory, and reads the first meta.json found.
 */
public final class ZipLibraryExtractor {

    private static final String META = "meta.json";

    /** Largest accepted meta.json. */
    private static final int MAX_META_SIZE = 1 << 20;

    /** How many levels of inner zips are opened. */
    private static final int MAX_ZIP_DEPTH = 2;

    /** Limit on the total size of the extracted libraries. */
    private static final long MAX_EXTRACT_BYTES = 512L << 20;

    public final File outputDir;

    /** Names of the .so files written out. */
    public final ArrayList<String> extractedNames = new ArrayList<String>();

    /** The first meta.json found, or null. */
    public JSONObject meta;

    /**
     * One 64 KiB buffer is reused by every read, including nested calls; this is possible because
     * a nested call runs to completion before the outer loop reads again.
     */
    public final byte[] buffer = new byte[64 * 1024];
    /**
     * Running total of library bytes written across all levels, checked against MAX_EXTRACT_BYTES.
     */
    public long totalBytes;

    public ZipLibraryExtractor(File outputDir) {
        this.outputDir = outputDir;
    }

    /**
     * depth is 0 for the archive the caller opens and grows by one for each inner zip.
     */
    public void extractZip(FilterInputStream source, int depth) throws IOException {
        ZipInputStream zip = new ZipInputStream(
            new NonClosingInputStream(source, 1));
        boolean any = false;
        ZipEntry entry;

        while ((entry = zip.getNextEntry()) != null) {
            // Set for any entry, directories included, so only an archive with no entries at all
            // counts as empty.
            any = true;
            if (entry.isDirectory()) continue;

            // Backslashes are normalised so archives made on Windows split correctly; for example
            // a path with lib, arm64 and libx.so joined by backslashes becomes lib/arm64/libx.so
            // and the name becomes libx.so. With no slash, lastIndexOf gives -1 and the whole path
            // is the name.
            String path = entry.getName().replace('\\', '/');
            String name = path.substring(path.lastIndexOf('/') + 1);
            String lower = name.toLowerCase(Locale.ROOT);

            // skip macOS archive metadata
            if (name.isEmpty() || path.startsWith("__MACOSX/") || name.startsWith("._")) continue;

            if (lower.equals(META)) {
                ByteArrayOutputStream sink = new ByteArrayOutputStream();
                int read;

                // The read loop stops at the end of the current entry, so the whole file is
                // consumed even when an earlier meta.json has already been kept.
                while ((read = zip.read(buffer)) > 0) {
                    sink.write(buffer, 0, read);
                    // The size is checked after each write, so up to one buffer past 1 MiB is held
                    // in memory before the read fails.
                    if (sink.size() > MAX_META_SIZE) {
                        SneakyIoThrower.failWithMessage(Strings.get("o meta.json é grande demais."));
                    }
                }

                // the first meta.json read wins
                if (meta == null) {
                    try {
                        meta = new JSONObject(
                            new String(sink.toByteArray(), StandardCharsets.UTF_8)
                                .replace("\uFEFF", ""));
                    } catch (Exception e) {
                        SneakyIoThrower.failWithMessage(Strings.get("o meta.json do .zip está com erro (não é um JSON válido)."));
                    }
                }

                continue;
            }

            // Inner zips are opened only while depth is below 2, so zips at the top level and one
            // level down are opened; a zip found at depth 2 fails the .so test below and is
            // skipped.
            if (lower.endsWith(".zip") && depth < MAX_ZIP_DEPTH) {
                extractZip(zip, depth + 1);
                continue;
            }

            // Because all libraries go into one directory, a name already extracted keeps its
            // first copy and later files with that name are skipped.
            if (!lower.endsWith(".so") || extractedNames.contains(name)) continue;

            extractSo(name, zip);
        }

        // an empty zip at the top level means a broken download
        if (!any && depth == 0) {
            // Only the top level fails on emptiness; an empty inner zip is ignored.
            SneakyIoThrower.failWithMessage(Strings.get("o .zip está vazio ou corrompido (baixe de novo)."));
        }
    }

    /**
     * Copies the current entry to outputDir under the given name, replacing any file already
     * there.
     */
    public void extractSo(String name, FilterInputStream zip) throws IOException {
        int read;

        try (OutputStream out = new FileOutputStream(new File(outputDir, name))) {
            while ((read = zip.read(buffer)) > 0) {
                totalBytes += read;
                // The limit is checked before writing, so the chunk that crosses 512 MiB is not
                // written; the partial file stays on disk and the name is not recorded.
                if (totalBytes > MAX_EXTRACT_BYTES) {
                    throw new IOException(Strings.get("as bibliotecas do .zip passam de 512 MB."));
                }
                out.write(buffer, 0, read);
            }
        }

        // The name is recorded only after the file is fully written, so a failed copy is not
        // counted as extracted.
        extractedNames.add(name);
    }
}
