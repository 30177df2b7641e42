/*
 * One class serves two roles, set by the constructor's target: onProgress casts it to
 * UnpackCallback and onSeek casts it to MultiFileReader, so an instance works only in the role its
 * target fits.
 */
package com.melbetec.port;

import me.zhanghai.android.libarchive.Archive;

/**
 * Conforme o alvo: seek do libarchive sobre um {@link MultiFileReader}, ou repasse do
 * progresso da extracao da title update como texto de status.
 */
public final class ArchiveSeekHandler implements Archive.SeekCallback, ProgressListener {
    public final Object target;

    public ArchiveSeekHandler(Object target) {
        this.target = target;
    }

    @Override
    public void onProgress(long totalBytes) {
        ((UnpackCallback) this.target).postStatus(Strings.localize("Desempacotando a title update\n")
                + FileUtils.formatBytes(totalBytes));
    }

    /**
     * whence: 0 a partir do inicio, 1 da posicao atual, 2 do fim; o resultado fica
     * limitado a 0..length.
     */
    @Override
    public long onSeek(long archive, Object clientData, long offset, int whence) {
        MultiFileReader input = (MultiFileReader) this.target;
        long length = input.totalLength;
        // The offset counts from the chosen base: with length 1000, position 300, whence 1
        // and offset -500, the result -200 clamps to 0, which also becomes the new position.
        return input.position = Math.max(0L, Math.min(length,
                (whence == 1 ? input.position : whence == 2 ? length : 0L) + offset));
    }
}
