/*
 * Ends the update flow with an error shown to the user, resetting updateState to 0 and refreshing
 * the activity. Action 0 shows the message as given and also clears the downloader.
 */
package com.melbetec.port;

/**
 * Publishes an update error message.
 */
public final class ErrorMessageTask implements Runnable {
    public final int action;
    public final String message;

    public ErrorMessageTask(String message, int action) {
        this.action = action;
        this.message = message;
    }

    @Override public final void run() {
        switch (action) {
          case 0:
            UpdateManager.downloader = null;
            UpdateManager.updateState = 0;
            UpdateManager.errorMessage = message;
            UpdateManager.refreshActivity();
            return;
          // Any action other than 0 treats an empty message as a cancelled install and shows the
          // retry hint; otherwise the message follows the install-failure prefix.
          default:
            UpdateManager.updateState = 0;
            UpdateManager.errorMessage = message.isEmpty()
                ? Strings.get("Instalação cancelada. Toque em INSTALAR para tentar de novo.")
                : Strings.get("O Android não instalou a atualização: ") + message;
            UpdateManager.refreshActivity();
            return;
        }
    }
}
