/*
 * Handles two kinds of broadcast, chosen by mode: with 0 it reacts to install session results, and
 * with any other value it forwards the battery temperature to native code. Install failures and
 * failed confirmation launches are logged. They become an error message posted to the main handler
 * only when UpdateInstaller.installListener is set.
 */
package com.melbetec.port;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.BatteryManager;
import android.util.Log;

/**
 * Modo 0: callback do PackageInstaller; repassa o pedido de confirmacao ao usuario em status
 * pendente e loga o resultado dos demais.
 * 
 * Outro modo: repassa a temperatura da bateria ao codigo nativo.
 */
public final class StatusReceiver extends BroadcastReceiver
{
	public final int mode;

	public StatusReceiver()
	{
		this(0);
	}

	public StatusReceiver(int mode)
	{
		this.mode = mode;
	}

	public void onReceive(Context context, Intent intent)
	{
		if (this.mode != 0)
		{
			int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
			// The extra is in tenths of a degree, so 315 is passed as 31.5. Missing values and
			// readings at or below -400 are skipped.
			if (temperature > -400 && temperature != Integer.MIN_VALUE)
			{
				// A missing native method raises UnsatisfiedLinkError, which is swallowed so the
				// broadcast still completes.
				try
				{
					PesActivity.nativeSetBatteryTemperature(temperature / 10.0f);
				}
				catch (UnsatisfiedLinkError e)
				{
					// Metodo nativo indisponivel.
				}
			}
			return;
		}
		int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
			PackageInstaller.STATUS_FAILURE);
		if (status == PackageInstaller.STATUS_PENDING_USER_ACTION)
		{
			Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			if (confirm != null)
			{
				// NEW_TASK is required because the receiver's context need not be an activity.
				confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try
				{
					context.startActivity(confirm);
				}
				catch (RuntimeException e)
				{
					Log.w("FIFA17-Atualizar", "tela do instalador", e);
					if (UpdateInstaller.installListener != null)
						UpdateManager.mainHandler.post(new ErrorMessageTask(
							String.valueOf(e.getMessage()), 1));
				}
			}
			return;
		}
		// A successful install needs no further handling here.
		if (status == PackageInstaller.STATUS_SUCCESS)
			return;
		String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
		Log.w("FIFA17-Atualizar", "instalacao: status " + status + " " + message);
		if (UpdateInstaller.installListener != null)
		{
			String text;
			// An aborted session gets a different text from other failures. Otherwise the
			// installer's message is used, or the numeric status when there is no message.
			if (status == PackageInstaller.STATUS_FAILURE_ABORTED)
				text = "";
			else if (message != null)
				text = message;
			else
				text = "status " + status;
			UpdateManager.mainHandler.post(new ErrorMessageTask(text, 1));
		}
	}
}
