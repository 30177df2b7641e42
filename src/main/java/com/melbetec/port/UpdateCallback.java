/*
 * Logs errors as warnings under the FIFA17-Atualizar tag and, when the work finishes, posts a
 * kind-2 ProgressTask to UpdateManager's main handler.
 */
package com.melbetec.port;

import android.util.Log;

import java.io.IOException;

public final class UpdateCallback implements TaskCallback {
    public UpdateCallback() {
    }

    // TaskCallback
    @Override
    public void reportError(String message, IOException error) {
        Log.w("FIFA17-Atualizar", message, error);
    }

    // TaskCallback
    @Override
    public void onDone() {
        UpdateManager.mainHandler.post(new ProgressTask(2));
    }
}
