/*
 * An IOException that carries only a message, with no cause attached.
 */
package com.melbetec.port;

import java.io.IOException;

/** Erro de E/S com mensagem. */
public final class DownloadException extends IOException
{
	public DownloadException(String message)
	{
		super(message);
	}
}
