/*
 * Logs download errors. When a download step finishes, it copies the current downloader's status,
 * byte counts and status text into the service's static fields, then refreshes the progress
 * display.
 */
package com.melbetec.port;

import android.util.Log;

import java.io.IOException;

/** Loga os erros do download e espelha o estado do downloader no servico. */
public final class ServiceDownloadListener implements TaskCallback
{
	public final GameDownloadService service;

	public ServiceDownloadListener(GameDownloadService service)
	{
		this.service = service;
	}

	@Override
	public void reportError(String message, IOException e)
	{
		Log.w("PES2018", message, e);
	}

	@Override
	public void onDone()
	{
		// Espelha o estado do downloader atual nos campos do servico.
		MediaFireDownloader mediaFire = GameDownloadService.currentDownloader;
		// Without a current downloader, nothing is copied or refreshed.
		if (mediaFire == null)
			return;
		GameDownloadService.state = mediaFire.status;
		// Bytes from an earlier session are added to this session's, so a resumed download reports
		// its full progress.
		GameDownloadService.bytesDone = mediaFire.previouslyDownloaded + mediaFire.downloadedBytes;
		GameDownloadService.totalBytes = mediaFire.getTotalSize();
		GameDownloadService.statusText = mediaFire.statusText;
		this.service.updateProgress();
	}
}
