/*
 * Packs a small job into a Runnable. The kind field selects the branch, and the untyped first and
 * second fields carry its inputs, which each branch casts to the types it needs, so constructor
 * arguments must match the kind. The branches install a downloaded update, report update-check
 * results, and load saved touch-control positions into the controls editor. Others show patch and
 * driver dialogs, update the Portuguese text download row, resize the trailer video, start a
 * clock, or show a shader-copy error. Kind 0 does the install itself and hands its outcome to
 * UpdateManager.mainHandler.
 */
package com.melbetec.port;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fifa17.port.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public final class UiTask implements Runnable {
    public final Object first;
    public final Object second;

    public final int kind;

    /**
     * Fixes kind 6, with the activity as first and the TextView array as second.
     */
    public UiTask(LauncherActivity activity, UpdateCallback[] versions, TextView[] variantViews) {
        this.kind = 6;
        this.first = activity;
        this.second = variantViews;
    }

    public UiTask(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Builds the kind 1 task that reports an update-check result; releaseInfo is null when the
     * check could not be done.
     */
    public UiTask(Context context, ReleaseInfo releaseInfo) {
        this.kind = 1;
        this.second = releaseInfo;
        this.first = context;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object first = this.first;
        Object second = this.second;
        switch (kind) {
            case 0: {
                Context context = (Context) first;
                File apkFile = (File) second;
                Handler handler = UpdateManager.mainHandler;
                try {
                    // Any RuntimeException from installUpdate is rewrapped as an IOException, so
                    // the single catch below logs and reports every failure the same way.
                    SneakyIoThrower listener = new SneakyIoThrower();
                    try {
                        Downloader.installUpdate(context, apkFile, listener);
                    } catch (RuntimeException e) {
                        throw new IOException(String.valueOf(e.getMessage()), e);
                    }
                    // On success, ProgressTask(0) is posted after a 4000 ms delay. On failure,
                    // ResultTask(0, e) is posted right away with the exception.
                    handler.postDelayed(new ProgressTask(0), 4000L);
                    return;
                } catch (IOException e) {
                    Log.w("FIFA17-Atualizar", "instalar", e);
                    handler.post(new ResultTask(0, e));
                    return;
                }
            }
            case 1: {
                ReleaseInfo releaseInfo = (ReleaseInfo) second;
                Context context = (Context) first;
                // The running flag is cleared before the activity check, so a new check can start
                // even when no activity is left to show this result.
                UpdateManager.updateRunning = false;
                LauncherActivity activity = (LauncherActivity) UpdateManager.activityRef.get();
                if (activity == null || activity.isFinishing()) return;
                // A newer release is stored in UpdateManager.updateInfo and shown with the
                // progress hidden. Otherwise a dialog says either that the installed version is
                // the newest (releaseInfo present) or that the check could not be done
                // (releaseInfo null).
                if (releaseInfo != null && UpdateManager.isUpdateAvailable(context, releaseInfo)) {
                    UpdateManager.updateInfo = releaseInfo;
                    UpdateManager.panelDismissed = false;
                    UpdateManager.refresh(activity, true);
                    return;
                }
                new AlertDialog.Builder(activity, R.style.PesDialog)
                        .setTitle(Strings.localize("Atualizações"))
                        .setMessage(releaseInfo != null
                                ? String.format(Strings.localize("Esta é a versão mais nova: %s."), UpdateManager.getAppVersionName(activity))
                                : Strings.localize("Não deu para verificar. Confira a internet e tente de novo."))
                        .setPositiveButton("OK", null).show();
                return;
            }
            case 2: {
                ReleaseInfo releaseInfo = (ReleaseInfo) first;
                File targetApkFile = (File) second;
                UpdateManager.updateInfo = releaseInfo;
                // An APK path already in UpdateManager.apkFile is kept; the new one is used only
                // when none is set and the new one is non-null.
                if (targetApkFile != null && UpdateManager.apkFile == null) {
                    UpdateManager.apkFile = targetApkFile;
                }
                LauncherActivity activity = (LauncherActivity) UpdateManager.activityRef.get();
                if (activity == null || activity.isFinishing()) return;
                UpdateManager.refresh(activity, true);
                return;
            }
            case 3: {
                ControlsEditorActivity editor = (ControlsEditorActivity) first;
                SeekBar alphaBar = (SeekBar) second;
                // Lays the controls out for the editor's current size first, so values read from
                // touch_layout.txt below are applied on top of that layout.
                editor.layoutControls(editor.editorView.getWidth(), editor.editorView.getHeight());
                ArrayList<ControlItem> controls = editor.controls;
                File dir = editor.getExternalFilesDir(null);
                File layoutFile = null;
                if (dir != null) {
                    layoutFile = new File(dir, "touch_layout.txt");
                }
                if (layoutFile != null && layoutFile.exists()) {
                    // The reader is closed on exit. Any parse or read exception ends loading
                    // silently, and lines applied before it stay in effect.
                    try {
                        try (BufferedReader br = new BufferedReader(new FileReader(layoutFile))) {
                            while (true) {
                                String line = br.readLine();
                                if (line == null) break;
                                // Each line is split on whitespace and matched by token count.
                                // "OPACITY 0.7" sets the editor alpha, and "HIDE name" or "SHOW
                                // name" toggles controls with that name. Four tokens such as "name
                                // 0.1 0.5 1.2" set x, y and size. Lines of any other shape are
                                // skipped, later lines overwrite earlier ones, and every control
                                // sharing a name is updated.
                                String[] args = line.trim().split("\\s+");
                                if (args.length == 2 && args[0].equals("OPACITY")) {
                                    editor.alpha = Float.parseFloat(args[1]);
                                } else if (args.length == 2 && (args[0].equals("HIDE") || args[0].equals("SHOW"))) {
                                    for (ControlItem control : controls) {
                                        if (control.name.equals(args[1])) {
                                            control.hidden = args[0].equals("HIDE");
                                        }
                                    }
                                } else if (args.length == 4) {
                                    for (ControlItem control : controls) {
                                        if (control.name.equals(args[0])) {
                                            control.x = Float.parseFloat(args[1]);
                                            control.y = Float.parseFloat(args[2]);
                                            control.scale = Float.parseFloat(args[3]);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                }
                // The seek bar holds the opacity minus 0.2, in hundredths: alpha 0.7 gives
                // progress 50 and alpha 0.2 gives 0. With no file, the editor's current alpha is
                // used.
                alphaBar.setProgress(Math.round((editor.alpha - 0.2f) * 100.0f));
                editor.editorView.invalidate();
                return;
            }
            case 4: {
                Runnable once = (Runnable) first;
                Runnable watchdog = (Runnable) second;
                int mode = HudEditorActivity.editMode;
                // once runs before watchdog, in that order.
                once.run();
                watchdog.run();
                return;
            }
            case 5: {
                LauncherActivity launcherActivity = (LauncherActivity) first;
                FolderSummary patchEntry = (FolderSummary) second;
                Typeface typeface = LauncherActivity.condensedTypeface;
                boolean enabled = patchEntry.selected;
                // The message states whether the patch is on or off. The positive button toggles
                // it and the neutral one removes it, through PatchActionListener codes 0 and 1.
                // The negative button uses DialogActionListener code 3, which reopens the patches
                // dialog.
                launcherActivity.newDialogBuilder().setTitle(patchEntry.name).setMessage(patchEntry.toSummary() + "\n\n" + Strings.localize(enabled ? "Ligado: o jogo usa os arquivos deste patch." : "Desligado: o jogo ignora este patch.") + Strings.localize("\n\nCom vários ligados, o último na lista (ordem alfabética) vence quando dois trocam o mesmo arquivo.")).setPositiveButton(Strings.localize(enabled ? "Desligar" : "Ligar"), new PatchActionListener(launcherActivity, patchEntry, 0)).setNeutralButton(Strings.localize("Remover"), new PatchActionListener(launcherActivity, patchEntry, 1)).setNegativeButton(Strings.localize("Voltar"), new DialogActionListener(launcherActivity, 3)).show();
                return;
            }
            case 6: {
                LauncherActivity activity = (LauncherActivity) first;
                UpdateCallback[] versions = GameDownloadService.versions;
                TextView[] variantViews = (TextView[]) second;
                int variant = activity.selectedVariant;
                // selectedVariant is used as an index into GameDownloadService.versions, so it
                // must be in range. Variant 0 gets the warm background and its own text color on
                // the first view; other variants get no background.
                UpdateCallback updateCallback = versions[variant];
                variantViews[0].setBackground(variant == 0 ? LauncherActivity.makeWarmBackground(activity.dpToPx(20.0f)) : null);
                variantViews[0].setTextColor(variant == 0 ? -14869478 : -2698291);
                File[] downloadedFiles = GameDownloadService.downloadDir(activity).listFiles();
                long downloadedBytes = 0;
                if (downloadedFiles != null) {
                    for (File file : downloadedFiles) {
                        // Only files whose names start with ptbr.rar count, leaving out .info and
                        // .chunks companions. A .part file counts the bytes its chunks hold via
                        // countChunkBytes; any other file counts its full length.
                        if (file.getName().startsWith("ptbr.rar") && !file.getName().endsWith(".info") && !file.getName().endsWith(".chunks")) {
                            downloadedBytes += file.getName().endsWith(".part") ? MediaFireDownloader.countChunkBytes(file) : file.length();
                        }
                    }
                }
                String desc = Strings.localize("Textos em português (cerca de 6,8 GB).");
                // The resume note is added only when some bytes are already on disk.
                if (downloadedBytes > 0) {
                    desc = desc + Strings.localize(" Já baixado: ") + MediaFireDownloader.formatGigabytes(downloadedBytes) + Strings.localize(" (continua de onde parou).");
                }
                activity.descriptionText.setText(desc);
                // 6777503663 is the divisor for the full download, so 3388751831 bytes gives about
                // 0.5. Math.min caps the fraction at 1 if the files exceed that size.
                activity.progressBar.setProgress(Math.min(1.0f, (float) downloadedBytes / 6777503663L), false);
                return;
            }
            case 7: {
                LauncherActivity launcherActivity = (LauncherActivity) first;
                MessageView clockView = (MessageView) second;
                Typeface typeface = LauncherActivity.condensedTypeface;
                launcherActivity.startClock(clockView);
                return;
            }
            case 8: {
                LauncherActivity launcherActivity = (LauncherActivity) first;
                DriverEntry driverItem = (DriverEntry) second;
                Typeface typeface = LauncherActivity.condensedTypeface;
                launcherActivity.applyDriver(driverItem);
                return;
            }
            case 9: {
                LauncherActivity launcherActivity = (LauncherActivity) first;
                ArrayList<DriverEntry> drivers = (ArrayList<DriverEntry>) second;
                Typeface typeface = LauncherActivity.condensedTypeface;
                String[] labels = new String[drivers.size()];
                // Labels are built in list order, so the index the dialog reports for a tap is
                // that driver's position in drivers, which DriverDialogListener receives.
                for (int index = 0; index < labels.length; index++) {
                    labels[index] = drivers.get(index).displayName();
                }
                launcherActivity.newDialogBuilder().setTitle(Strings.localize("Remover driver")).setItems(labels, new DriverDialogListener(launcherActivity, drivers, 0)).setNegativeButton(Strings.localize("Cancelar"), null).show();
                return;
            }
            case 10: {
                LauncherActivity launcherActivity = (LauncherActivity) first;
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) second;
                launcherActivity.trailerVideo.setLayoutParams(layoutParams);
                return;
            }
            default: {
                LauncherActivity launcherActivity = (LauncherActivity) first;
                Exception exception = (Exception) second;
                Typeface typeface = LauncherActivity.condensedTypeface;
                // Any kind not handled above, including values above 10, is treated as a
                // shader-copy failure, with first cast to LauncherActivity and second to
                // Exception.
                Toast.makeText(launcherActivity, Strings.localize("Não foi possível copiar os shaders: ") + Strings.describeError(exception), Toast.LENGTH_LONG).show();
                return;
            }
        }
    }
}
