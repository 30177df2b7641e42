/*
 * Runs on the UI thread to redraw launcher and HUD-editor views from shared state. Kind 0
 * recolours one item chip from a bit of the editor's item mask. Any other kind reads the
 * static progress fields of GameDownloadService and updates the launcher's progress bar and
 * description. While the service is busy, it posts itself again every 500 ms through the
 * one-element array in payload. Once the service stops, it shows buttons for the final state:
 * installed, paused, failed, or a MediaFire confirmation that opens MediaFireActivity.
 */
package com.melbetec.port;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

// kind 0 refreshes a HUD editor chip; any other kind polls the game download progress
public final class UiUpdateTask implements Runnable {
    /**
     * Selects the branch in run, and with it what index and payload mean: a bit number and a
     * TextView for kind 0, or a request number and a Runnable holder for polling.
     */
    public final int kind;
    public final Activity activity;
    public final int index;
    public final Object payload;

    public UiUpdateTask(Activity activity, int index, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
        this.payload = payload;
    }

    @Override
    public final void run() {
        boolean bitSet = true;
        switch (kind) {
            case 0:
                HudEditorActivity editor = (HudEditorActivity) this.activity;
                TextView chip = (TextView) this.payload;
                // Tests bit index of the mask; with items 5 (binary 101), indexes 0 and 2 are on
                // and index 1 is off.
                boolean bitOn = ((1 << this.index) & editor.settings.items) != 0;
                if (!bitOn) {
                    bitSet = false;
                }
                chip.setTextColor(bitSet ? -14869478 : -592397);
                chip.setBackground(LauncherActivity.makeRoundedBox(bitSet ? -337352 : -13159376, bitSet ? 0 : 1727715896, editor.dpToPx(1.0f), editor.dpToPx(16.0f)));
                return;
            default:
                LauncherActivity launcher = (LauncherActivity) this.activity;
                Runnable[] self = (Runnable[]) this.payload;
                // Ends the poll loop once the overlay is gone or requestCounter has moved past
                // this task's index, so an older loop stops rewriting the views.
                if (launcher.setupOverlay == null || this.index != launcher.requestCounter) {
                    return;
                }
                // Fills the status line only while it is empty, and only when a version matches
                // GameDownloadService.version.
                if (launcher.downloadStatusText.length() == 0) {
                    UpdateCallback candidate = GameDownloadService.findVersion(GameDownloadService.version);
                    if (candidate != null) {
                        launcher.downloadStatusText.setText(Localizer.localize("Versão PT-BR") + " · " + Localizer.localize("Textos em português (cerca de 6,8 GB)."));
                    }
                }
                int state = GameDownloadService.state;
                long done = GameDownloadService.bytesDone;
                long total = GameDownloadService.totalBytes;
                // The bar's second flag is set only while the service is busy and either the total
                // is still unknown or the state is 1 or 3.
                boolean indeterminate = total <= 0 || state == 1 || state == 3;
                launcher.progressBar.setProgress(total > 0 ? Math.min(1.0f, ((float) done) / ((float) total)) : 0.0f, indeterminate && GameDownloadService.isBusy());
                // Integer percentage from the long byte counts: 3400000000 of 6800000000 bytes
                // gives 50. The fraction given to the bar is clamped to 1.
                String percent = total > 0 ? (" " + ((done * 100) / total) + "%") : "";
                String statusLine = GameDownloadService.statusText == null ? "" : GameDownloadService.statusText;
                if (state == 4) {
                    launcher.descriptionText.setText(Localizer.localize("Extraindo") + percent + (statusLine.isEmpty() ? "" : "  ·  " + statusLine));
                } else {
                    launcher.descriptionText.setText(Localizer.localize("Baixando") + percent + (statusLine.isEmpty() ? "" : "  ·  " + statusLine));
                }
                // While busy, this same task (self[0]) is posted again on the bar half a second
                // later. The final-state handling below runs only once busy turns false.
                if (GameDownloadService.isBusy()) {
                    launcher.progressBar.postDelayed(self[0], 500L);
                    return;
                }
                launcher.updateGameStatus();
                // Checked before the plain state-6 failure because the download worker sets
                // downloadDone with state 6 when MediaFire asks for a confirmation. The overlay is
                // hidden, and MediaFireActivity opens with request code 11 when the resolved page
                // host ends in mediafire.com.
                if (state == 6 && GameDownloadService.downloadDone) {
                    launcher.hideSetupOverlay();
                    UpdateCallback hit = GameDownloadService.findVersion(GameDownloadService.version);
                    if (hit != null) {
                        String pageUrl = GameDownloadService.resolveUrl(launcher, hit);
                        String host = Uri.parse(pageUrl).getHost();
                        if (host != null && host.endsWith("mediafire.com")) {
                            launcher.startActivityForResult(new Intent(launcher, MediaFireActivity.class)
                                    .putExtra("pagina", pageUrl)
                                    .putExtra("titulo", Localizer.localize("Versão PT-BR")), 11);
                            return;
                        }
                        return;
                    }
                    return;
                }
                if (state == 5) {
                    launcher.progressBar.setProgress(1.0f, false);
                    launcher.descriptionText.setText(Localizer.localize("Jogo instalado e conferido. Pronto para jogar."));
                    launcher.setActionButtons(Localizer.localize("JOGAR"), new ActivityAction(launcher, 28),
                            Localizer.localize("Voltar"), new ActivityAction(launcher, 6));
                    launcher.refreshPage();
                    return;
                }
                if (state == 7) {
                    launcher.descriptionText.setText(Localizer.localize("Pausado. O que já foi baixado fica guardado."));
                    launcher.setActionButtons(Localizer.localize("CONTINUAR"), new ActivityAction(launcher, 29),
                            Localizer.localize("Voltar"), new ActivityAction(launcher, 6));
                    launcher.folderButton.setText(Localizer.localize("Apagar o que baixou"));
                    launcher.folderButton.setVisibility(View.VISIBLE);
                    // The folder button's pending action deletes the partial download and returns
                    // to the install page.
                    launcher.pendingAction = new LauncherMenuTask(launcher, 0);
                    return;
                }
                if (state == 6) {
                    // On failure the download worker stores the error message in directUrl, so
                    // that message is what appears here.
                    launcher.descriptionText.setText(Localizer.localize("Falha ao baixar o jogo: ") + GameDownloadService.directUrl + Localizer.localize("\n\nO que já foi baixado fica guardado: Baixar o jogo continua de onde parou."));
                    launcher.setActionButtons(Localizer.localize("Tentar de novo"), new ActivityAction(launcher, 29),
                            Localizer.localize("Voltar"), new ActivityAction(launcher, 6));
                    launcher.folderButton.setText(Localizer.localize("Apagar o que baixou"));
                    launcher.folderButton.setVisibility(View.VISIBLE);
                    launcher.pendingAction = new LauncherMenuTask(launcher, 1);
                    return;
                }
                return;
        }
    }
}
