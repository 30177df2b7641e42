/*
 * Runs one of several jobs chosen by action, each reading its inputs from the untyped target,
 * payload and extra fields and casting them to the types that job expects. Action 0 redeems an
 * update code on a worker thread and reports back through tasks posted to
 * UpdateManager.mainHandler: ProgressTask(1), then ResultTask(1) on success or ErrorMessageTask(0)
 * on failure. Actions 1 to 3 refresh launcher or HUD-editor views, and action 4 installs a driver
 * file and hands the result to DriverInstallTask on the UI thread. The other action values
 * delegate to PesActivity helpers.
 */
package com.melbetec.port;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Runnable with several actions, picked by {@link #action}.
 */
public final class UpdateTask implements Runnable {
    /**
     * Selects the branch in run(); 0 to 5 have their own cases and any other value falls to the
     * default PesActivity.updateColorLabels call.
     */
    public final int action;

    /**
     * Cast in run() to a type that depends on action, for example Context for action 0 or
     * LauncherActivity for actions 2 to 4; a mismatched type throws ClassCastException when the
     * task runs.
     */
    public final Object target;
    public final Object payload;
    public final Object extra;

    public UpdateTask(Object target, Object payload, Object extra, int action) {
        this.action = action;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    @Override public final void run() {
        switch (action) {
          // Code redemption: payload is the code typed by the user and extra is the Downloader
          // whose cancelled flag is polled between steps.
          case 0: {
                Context appContext = (Context) target;
                String code = (String) payload;
                Downloader downloader = (Downloader) extra;
                String metadataUrl;
                String message;

                try {
                    try {
                        // Resolving the relative name against the base URL replaces its last path
                        // segment; the catch supplies a fixed URL so a malformed base never stops
                        // the request.
                        metadataUrl = new URL(new URL("https://updates.example/fifa17/versao.json"),
                                "resgatar.php").toString();
                    } catch (MalformedURLException failure) {
                        metadataUrl = "https://updates.example/fifa17/resgatar.php";
                    }

                    // Sends the code and the installed version code to the server; server-side
                    // refusals surface as DownloadException2 whose message is one of the keys
                    // handled below.
                    UpdateInfo info = Downloader.fetch(appContext, metadataUrl,
                            UpdateManager.userAgent, code, UpdateManager.getVersionCode(appContext));
                    // A cancel requested while the metadata was loading stops the task before any
                    // download starts and is reported through the CancelledException branch.
                    if (downloader.cancelled) throw new CancelledException();
                    // ProgressTask(1) sets updateState to 2 and refreshes the progress text before
                    // the long download begins.
                    UpdateManager.mainHandler.post(new ProgressTask(1));
                    File apk = downloader.downloadUpdate(appContext, info, new UpdateCallback());
                    // ResultTask(1) clears UpdateManager.downloader, stores the APK and starts
                    // installApk on the main handler's thread.
                    UpdateManager.mainHandler.post(new ResultTask(1, apk));
                    return;
                } catch (Exception cause) {
                    Log.w("FIFA17-Atualizar", "atualizacao por codigo", cause);
                    // The checks run in order and the first match wins, so a cause is never
                    // reported by more than one branch.
                    if (cause instanceof DownloadException2) {
                        // Maps each server error key to a user message; the three keys
                        // sem_atualizacao, servidor and metodo share one message, and any unlisted
                        // key, including an unexpected one, is reported as an invalid code.
                        switch (((DownloadException2) cause).message) {
                          case "vencido":
                            message = Strings.get("Este código venceu. Toque em PEGAR O CÓDIGO para gerar outro.");
                            break;
                          case "limite":
                            message = Strings.get("Muitas tentativas. Espere uma hora e tente de novo.");
                            break;
                          case "outro_aparelho":
                            message = Strings.get("Este código já foi usado em outro celular. Toque em PEGAR O CÓDIGO para gerar outro.");
                            break;
                          case "sem_atualizacao":
                          case "servidor":
                          case "metodo":
                            message = Strings.get("A atualização ainda não está liberada. Tente de novo mais tarde.");
                            break;
                          case "ja_atualizado":
                            message = Strings.get("Você já está na versão mais nova.");
                            break;
                          default:
                            message = Strings.get("Código inválido. Confira e tente de novo.");
                            break;
                        }
                    } else if (cause instanceof CancelledException) {
                        message = Strings.get("Download cancelado. Toque em BAIXAR para continuar de onde parou.");
                    } else if (cause instanceof DownloadException) {
                        message = Strings.get("O arquivo baixado não é a atualização oficial. Tente de novo.");
                    } else if (cause instanceof HttpException && MediaFireDownloader.isPermanentHttpError(
                            ((HttpException) cause).statusCode)) {
                        message = Strings.get("O link da atualização está fora do ar. Tente de novo mais tarde.");
                    } else if (cause instanceof BrowserCheckException) {
                        message = Strings.get("O link da atualização está fora do ar. Tente de novo mais tarde.");
                    } else {
                        message = Strings.get("Não deu para baixar a atualização: ") + Strings.describe(cause);
                    }

                    // ErrorMessageTask(0) clears the downloader, resets updateState to 0 and shows
                    // the message, so every failure path leaves the update UI idle.
                    UpdateManager.mainHandler.post(new ErrorMessageTask(message, 0));
                    return;
                }
            }
          // payload holds the option buttons and extra supplies the current setting; the button
          // whose index matches the setting is highlighted.
          case 1: {
                // highlights the button of the currently chosen option
                HudEditorActivity activity = (HudEditorActivity) target;
                TextView[] buttons = (TextView[]) payload;
                HudValueSource source = (HudValueSource) this.extra;
                boolean first;

                for (int index = 0; index < buttons.length; index++) {
                    // Mode 0 reads the inverse of the overlay's visible flag and any other mode
                    // reads its locked flag.
                    switch (source.mode) {
                      case 0:
                        first = !source.activity.settings.visible;
                        break;
                      default:
                        first = source.activity.settings.locked;
                        break;
                    }

                    // A true flag selects index 1 and false selects index 0; for example in mode 0
                    // with visible true, first is false, so button 0 is highlighted and button 1
                    // is cleared.
                    boolean selected = (first ? 1 : 0) == index;
                    int textColor = selected ? 0xff1d1c1a : 0xfff6f5f3;

                    buttons[index].setTextColor(textColor);
                    // Unselected buttons get a null background, which removes a highlight left
                    // from an earlier pass.
                    buttons[index].setBackground(selected
                        ? LauncherActivity.makeRoundedBox(0xfffada38, 0, 0, activity.dp(16.0f))
                        : null);
                }
                return;
            }
          // Completion of a patch install: the progress dialog is closed and the page refreshed
          // before the summary dialog is shown, so the summary appears over an up-to-date page.
          case 2: {
                LauncherActivity launcher = (LauncherActivity) target;
                AlertDialog progress = (AlertDialog) payload;
                FolderSummary patch = (FolderSummary) this.extra;

                progress.dismiss();
                launcher.refreshPage();
                launcher.newDialogBuilder()
                    .setTitle(Strings.get("PATCH INSTALADO"))
                    .setMessage(patch.toSummary() + Strings.get("\n\nJá vem ligado. Para desligar ou remover, toque em Gerenciar no cartão Patches."))
                    .setPositiveButton("OK", null)
                    .show();
                return;
            }
          // Failure while reading releases: closes the progress dialog and hands the exception to
          // showDriverError.
          case 3: {
                LauncherActivity launcher = (LauncherActivity) target;
                AlertDialog progress = (AlertDialog) payload;
                Exception cause = (Exception) this.extra;

                progress.dismiss();
                launcher.showDriverError(Strings.get("Não foi possível ler as releases"), cause);
                return;
            }
          // Reads the picked file and installs it as the default driver, then reports the outcome
          // on the UI thread; a null message means success and any other value is the error text.
          case 4: {
                LauncherActivity launcher = (LauncherActivity) target;
                Uri uri = (Uri) payload;
                AlertDialog progress = (AlertDialog) this.extra;
                String message;

                try {
                    // try-with-resources closes the stream before the catch runs, including when
                    // the install throws.
                    try (InputStream input = launcher.getContentResolver().openInputStream(uri)) {
                        // openInputStream can return null for some providers, so that case is
                        // turned into an IOException and reported like any other failure.
                        if (input == null) {
                            throw new IOException(Strings.get("não deu para abrir o arquivo."));
                        }
                        FileUtils.installDefaultXexp(launcher, input);
                        message = null;
                    }
                } catch (Exception cause) {
                    message = Strings.describe(cause);
                }

                launcher.runOnUiThread(new DriverInstallTask(launcher, progress, message));
                return;
            }
          // Actions 5 and above only cast the three fields and forward them to PesActivity.
          case 5:
            PesActivity.sendTypedText((PesActivity) target, (EditText) payload, (Dialog) extra);
            return;
          default:
            PesActivity.updateColorLabels((float[]) target, (TextView[]) payload, (String[]) extra);
            return;
        }
    }
}
