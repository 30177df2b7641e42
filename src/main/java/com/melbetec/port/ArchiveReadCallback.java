/*
 * Serves two roles through the same untyped fields, chosen by constructor. Built by the launcher,
 * it formats extraction percentages into a status line; built by the download service, it feeds
 * sequential RAR data to libarchive. Each method casts the fields to its own role's types, so
 * reportProgress on a service-built instance, or onRead on a launcher-built one, throws
 * ClassCastException.
 */
package com.melbetec.port;

import android.content.ContextWrapper;

import java.io.IOException;
import java.nio.ByteBuffer;

import me.zhanghai.android.libarchive.Archive;
import me.zhanghai.android.libarchive.ArchiveException;

/**
 * Callback de leitura do RAR sequencial para {@link Archive}; tambem reporta o progresso
 * de extracao do driver na tela do launcher.
 */
public final class ArchiveReadCallback implements Archive.ReadCallback
{
  public final ContextWrapper context;
  public final Object extra1;
  public final Object extra2;
  public final long[] extra3;

  public ArchiveReadCallback(LauncherActivity activity, long[] lastReported, DriverRelease release,
    MessageView logView)
  {
    this.context = activity;
    this.extra3 = lastReported;
    this.extra1 = release;
    this.extra2 = logView;
  }

  public ArchiveReadCallback(GameDownloadService downloaderService, ByteBuffer rarBuffer,
    MultiFileReader fileReader, long[] lastUpdate)
  {
    this.context = downloaderService;
    this.extra1 = rarBuffer;
    this.extra2 = fileReader;
    this.extra3 = lastUpdate;
  }

  public void reportProgress(long extracted, long total)
  {
    LauncherActivity activity = (LauncherActivity) this.context;
    DriverRelease release = (DriverRelease) this.extra1;
    MessageView logView = (MessageView) this.extra2;
    // For example, 50 of 200 gives 25. With an unknown total the percent is -1 and the text shows
    // megabytes instead, so 3145728 bytes become 3 MB.
    long percent = total > 0 ? 100 * extracted / total : -1;
    long[] notified = this.extra3;
    // notified[0] holds the last value shown, so the UI is posted to only when the whole-number
    // percent changes.
    if (percent != notified[0])
    {
      notified[0] = percent;
      String progress = percent >= 0 ? percent + "%" : (extracted >> 20) + " MB";
      String message = Strings.forDisplay("Baixando ") + release.name + "\u2026 " + progress;
      activity.runOnUiThread(new StatusTextUpdater(logView, message, 1));
    }
  }

  public ByteBuffer onRead(long archive, Object clientData) throws ArchiveException
  {
    GameDownloadService downloaderService = (GameDownloadService) this.context;
    ByteBuffer rarBuffer = (ByteBuffer) this.extra1;
    MultiFileReader fileReader = (MultiFileReader) this.extra2;
    long[] lastUpdate = this.extra3;
    MultiFileReader reader = (MultiFileReader) clientData;
    // Cancellation is raised as an ArchiveException so that libarchive stops the extraction.
    if (GameDownloadService.cancelled)
      throw new ArchiveException(Archive.ARCHIVE_FATAL, "cancelado");
    rarBuffer.clear();
    try
    {
      if (fileReader.read(rarBuffer) < 0)
        rarBuffer.limit(0);
      else
        rarBuffer.flip();
      // The shared byte counter follows the reader position, not the amount extracted.
      GameDownloadService.bytesDone = fileReader.position;
    }
    catch (IOException e)
    {
      throw new ArchiveException(Archive.ARCHIVE_FATAL, "leitura do RAR", e);
    }
    // Atualiza o progresso no maximo a cada segundo.
    long now = System.nanoTime();
    if (now - lastUpdate[0] > 1000000000L)
    {
      lastUpdate[0] = now;
      downloaderService.updateProgress();
    }
    return rarBuffer;
  }
}
