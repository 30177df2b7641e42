/*
 * Holds one listed folder's file, display name, selection flag, file count and total size, and
 * formats them into a single display line.
 */
package com.melbetec.port;

import java.io.File;

/** Pasta listada com nome, quantidade de arquivos e tamanho total. */
public final class FolderSummary {
    public final File folder;
    public final String name;
    public final boolean selected;
    public final int fileCount;
    public final long totalSize;

    public FolderSummary(
            final File folder,
            final String name,
            final boolean selected,
            final int fileCount,
            final long totalSize
    ) {
        this.folder = folder;
        this.name = name;
        this.selected = selected;
        this.fileCount = fileCount;
        this.totalSize = totalSize;
    }

    /** "{nome} · {N} arquivo(s), {tamanho}". */
    public String toSummary() {
        // The singular word is used only for exactly one file, so zero files reads as plural. The
        // size text comes from PatchUtils.formatBytes.
        return name + " · " + fileCount
                + Localizer.localize(fileCount == 1 ? " arquivo" : " arquivos")
                + ", " + PatchUtils.formatBytes(totalSize);
    }
}
