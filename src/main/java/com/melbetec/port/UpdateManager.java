/*
 * Keeps the update flow's state in static fields that the UI and worker threads share, plus
 * helpers that build the update panel's views. submitUpdateCode checks the typed code, moves
 * updateState from 0 to 1 and starts an UpdateTask thread with a new Downloader. installApk moves
 * the state to 3 and starts a UiTask thread. updateProgressText reads updateState and the
 * Downloader's source to pick the status text and the bar mode. Code that needs the activity goes
 * through activityRef and stops when the reference is cleared or the activity is finishing.
 */
package com.melbetec.port;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.fifa17.port.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Estado e helpers da atualizacao do app: codigo digitado pelo jogador, download
 * do APK numa thread propria, texto de progresso e abertura do instalador do Android.
 */
public abstract class UpdateManager
{
    // Fase da atualizacao: 0 parada, 1 conferindo o codigo, 3 abrindo o instalador
    public static int updateState = 0;

    // Ultima mensagem de erro a mostrar na tela
    public static String errorMessage;

    // Codigo de atualizacao digitado pelo jogador
    public static String codeText = "";

    /**
     * Weak, so this static field does not keep a destroyed activity alive.
     */
    public static WeakReference activityRef = new WeakReference<>(null);
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static MessageView statusView;
    public static ProgressBarView progressBar;
    public static EditText codeInput;
    public static FrameLayout overlay;

    public static ClipboardCodeWatcher clipboardWatcher;

    // Versao disponivel
    public static ReleaseInfo updateInfo;

    // sameSource: o ultimo link aberto e o do arquivo da versao disponivel
    public static boolean sameSource;
    public static boolean panelDismissed;
    public static boolean updateRunning;
    /**
     * volatile, so a write on one thread is seen by the others without locking.
     */
    public static volatile boolean resumeInstallOnFocus;
    public static boolean dialogShown;
    public static boolean installPending;

    // User-Agent de navegador Android
    public static final String userAgent = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE
            + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0 Mobile Safari/537.36";

    // Download em curso
    public static Downloader downloader;

    // APK baixado, pronto para instalar
    public static File apkFile;
    public static WeakReference pendingRef = new WeakReference<>(null);

    /**
     * Abre o link fora do app; sem app que abra o link, mostra o proprio link num Toast.
     */
    public static void openUrl(LauncherActivity activity, String url) {
        // Set before the launch is tried, so it reflects the last link requested even when no app
        // opens it.
        sameSource = url.equals(updateInfo.fileName);
        try {
            // With no app to handle the link, startActivity throws ActivityNotFoundException, a
            // RuntimeException, which is caught here.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (RuntimeException e) {
            Toast.makeText(activity, url, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the update panel over the launcher for updateInfo, or rebuilds it when it is open:
     * first the ways to get the update, then, once the player has a code, the code field, the
     * state of the download and its buttons. showDialog opens a closed panel.
     */
    public static void refresh(LauncherActivity activity, boolean showDialog) {
        activityRef = new WeakReference<>(activity);
        if (overlay != null && overlay.getParent() != activity.rootView) {
            // The panel and focus watcher of an earlier launcher screen: this screen gets its own.
            overlay = null;
            clipboardWatcher = null;
        }
        ReleaseInfo info = updateInfo;
        if (info == null || (overlay == null && !showDialog)) {
            return;
        }
        if (overlay == null) {
            overlay = new FrameLayout(activity);
            overlay.setBackgroundColor(0xE6000000);
            overlay.setClickable(true);
            activity.rootView.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        if (clipboardWatcher == null) {
            clipboardWatcher = new ClipboardCodeWatcher();
            activity.rootView.getViewTreeObserver().addOnWindowFocusChangeListener(clipboardWatcher);
        }
        overlay.removeAllViews();
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(activity.scaled(32f), activity.scaled(24f), activity.scaled(32f), activity.scaled(24f));
        panel.addView(activity.makeTextView(Strings.localize("Nova vers\u00e3o: ") + info.name, 22f, 0xFFF6F5F3, true));
        panel.addView(activity.makeTextView(info.getDisplayName(), 14f, 0xFFDDDDDD, false), createTopMarginParams(activity, 8f));
        LinearLayout buttons = createCenteredLayout(activity);
        if (!installPending) {
            if (!info.fileName.isEmpty()) {
                buttons.addView(button(activity, "PEGAR O C\u00d3DIGO", true, new LauncherClickListener(activity, 3)), createButtonParams(activity));
                buttons.addView(button(activity, "J\u00c1 TENHO O C\u00d3DIGO", false, new LauncherClickListener(activity, 4)), createButtonParams(activity));
            }
            if (info.url.startsWith("http")) {
                buttons.addView(button(activity, "BAIXAR", true, new LauncherClickListener(activity, 2)), createButtonParams(activity));
            }
            codeInput = null;
            statusView = null;
            progressBar = null;
        } else {
            codeInput = new EditText(activity);
            codeInput.setSingleLine(true);
            codeInput.setHint("XXXX-XXXX");
            codeInput.setText(codeText);
            codeInput.setTextColor(0xFFF6F5F3);
            codeInput.setEnabled(updateState == 0);
            codeInput.addTextChangedListener(new TextChangeWatcher());
            codeInput.setOnEditorActionListener(new EditorActionHandler(0, activity));
            panel.addView(codeInput, createTopMarginParams(activity, 12f));
            // Coming back from the code page, the copied code is pasted once (ClipboardCodeWatcher).
            sameSource = true;
            MessageView link = activity.makeLabel(Strings.localize("PEGAR O C\u00d3DIGO"), 13f, 0xFFFADA38, true);
            link.setOnClickListener(new LauncherClickListener(activity, 1));
            panel.addView(link, createTopMarginParams(activity, 6f));
            statusView = activity.makeLabel(errorMessage != null ? errorMessage : "", 14f, 0xFFF6F5F3, false);
            panel.addView(statusView, createTopMarginParams(activity, 10f));
            progressBar = new ProgressBarView(activity);
            progressBar.setVisibility(updateState != 0 ? View.VISIBLE : View.GONE);
            panel.addView(progressBar, new LinearLayout.LayoutParams(MATCH_PARENT, activity.scaled(6f)));
            if (updateState != 0) {
                updateProgressText();
                if (downloader != null) {
                    buttons.addView(button(activity, "CANCELAR", false, new PanelClickListener(1)), createButtonParams(activity));
                }
            } else if (apkFile != null) {
                buttons.addView(button(activity, "INSTALAR", true, new PanelClickListener(2)), createButtonParams(activity));
            } else {
                buttons.addView(button(activity, "ATUALIZAR", true, new LauncherClickListener(activity, 0)), createButtonParams(activity));
            }
        }
        buttons.addView(createDismissButton(activity), createButtonParams(activity));
        panel.addView(buttons, createTopMarginParams(activity, 16f));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(panel);
        overlay.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));
    }

    private static MessageView button(LauncherActivity activity, String text, boolean primary, View.OnClickListener listener) {
        MessageView button = activity.makeButton(Strings.localize(text), primary, 15f);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Atualiza o texto de status e a barra conforme a fase e o download em curso.
     */
    public static void updateProgressText() {
        // Returns early until both the status view and the bar exist.
        if (statusView == null || progressBar == null) {
            return;
        }
        Downloader dl = downloader;
        MediaFireDownloader source = dl != null ? dl.source : null;
        long total, done;
        // Branch order sets priority: the installer phase wins even if a Downloader is left over,
        // and phase 1 or a missing source shows the indeterminate checking text.
        if (updateState == 3) {
            statusView.setText(Strings.localize("Abrindo o instalador do Android\u2026"));
            progressBar.setProgress(1f, false);
        } else if (updateState == 1 || source == null) {
            statusView.setText(Strings.localize("Conferindo o c\u00f3digo\u2026"));
            progressBar.setProgress(0f, true);
        } else if ((total = source.getTotalSize()) > 0 && source.status == 2) {
            // Counts bytes from an earlier run plus this one: 10 MiB earlier and 40 MiB now, out
            // of 200 MiB, shows "50 / 200 MB" and a bar a quarter full.
            done = source.previouslyDownloaded + source.downloadedBytes;
            String info = String.format(Locale.ROOT, "%.0f / %.0f MB",
                    done / (1024.0 * 1024), total / (1024.0 * 1024));
            if (source.speedBytesPerSec > 0) {
                info += String.format(Locale.ROOT, "  \u00b7  %.1f MB/s",
                        source.speedBytesPerSec / (1024.0 * 1024));
            }
            statusView.setText(Strings.localize("Baixando a atualiza\u00e7\u00e3o: ") + info);
            progressBar.setProgress(Math.min(1f, done / (float) total), false);
        } else {
            String st = source.statusText;
            statusView.setText(st != null && !st.isEmpty() ? st : Strings.localize("Conectando\u2026"));
            // Sem tamanho total conhecido a barra fica indeterminada
            boolean totalUnknown;
            totalUnknown = total <= 0;
            // With a known total but a status other than 2, the bar still shows the fraction done.
            float prog = totalUnknown ? 0f : Math.min(1f, (source.previouslyDownloaded + source.downloadedBytes) / (float) total);
            progressBar.setProgress(prog, totalUnknown);
        }
    }

    /**
     * versionCode instalado; sem o pacote, Long.MAX_VALUE (nenhuma versao passa a ser nova).
     */
    public static long getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException ignored) {
            // Long.MAX_VALUE makes isUpdateAvailable false, because no long is greater than it.
            return Long.MAX_VALUE;
        }
    }

    /**
     * Procura um APK ja baixado para a versao em "atualizacao/"; se existir, passa pela
     * verificacao do Downloader e e devolvido, senao devolve null.
     */
    public static File findDownloadedApk(Context context, ReleaseInfo info) {
        try {
            File f = new File(new File(context.getExternalFilesDir(null), "atualizacao"),
                    "FIFA17-" + info.versionCode + ".apk");
            if (f.isFile()) {
                StateInfo state = new StateInfo();
                state.size = info.versionCode;
                state.checksum = "";
                // Any exception, from the check or from the file lookup, leads to null, so a file
                // is returned only after verifyApk returns normally.
                Downloader.verifyApk(context, f, state);
                return f;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Valida o codigo digitado (8 caracteres, sem letras e digitos confundiveis), guarda-o
     * nas preferencias e inicia a thread de atualizacao.
     */
    public static void submitUpdateCode(LauncherActivity activity) {
        // Any nonzero state makes repeated submits do nothing.
        if (updateState != 0) {
            return;
        }
        // Uppercases the code and strips everything but A-Z and 0-9, so "abcd-2345" becomes
        // "ABCD2345".
        String code = codeText == null ? null : codeText.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        // Requires exactly eight characters from an alphabet without I, L, O, 0 and 1; a code with
        // any of those is rejected.
        if (code == null || !code.matches("[ABCDEFGHJKMNPQRSTUVWXYZ2-9]{8}")) {
            errorMessage = Strings.localize("C\u00f3digo inv\u00e1lido. Confira e tente de novo.");
            refresh(activity, false);
            return;
        }
        errorMessage = null;
        // Set before the thread starts, so a second tap is stopped by the guard above.
        updateState = 1;
        // Only the stored copy gets the hyphen, as in "ABCD-2345"; the worker receives the bare
        // eight characters.
        final String formatted = code.substring(0, 4) + "-" + code.substring(4);
        activity.getSharedPreferences("pes2018", Context.MODE_PRIVATE).edit()
                .putString("update_code", formatted)
                .putLong("update_code_time", System.currentTimeMillis()).apply();
        final Downloader dl = new Downloader();
        downloader = dl;
        refresh(activity, false);
        // The worker gets the application context, so it does not hold on to the activity.
        final Context appContext = activity.getApplicationContext();
        new Thread(new UpdateTask(appContext, code, dl, 0), "fifa17-atualizacao").start();
    }

    /**
     * Abre o instalador para o APK baixado; sem permissao de instalar pacotes, pede-a antes.
     */
    public static void installApk() {
        LauncherActivity activity = (LauncherActivity) activityRef.get();
        if (activity == null || activity.isFinishing() || apkFile == null) {
            return;
        }
        // Without permission to install packages, only the dialog is shown and updateState is left
        // as it was.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity, R.style.PesDialog)
                    .setTitle(Strings.localize("Permitir a instala\u00e7\u00e3o"))
                    .setMessage(Strings.localize("Para instalar a atualiza\u00e7\u00e3o, o Android pede uma permiss\u00e3o uma vez s\u00f3: toque"
                            + " em PERMITIR, ligue \"Permitir desta fonte\" e volte para o FIFA 17."))
                    .setPositiveButton(Strings.localize("PERMITIR"), new DialogActionListener(activity, 0))
                    .setNegativeButton(Strings.localize("DEPOIS"), null)
                    .show();
            refresh(activity, false);
            return;
        }
        // Phase 3 is set before the thread starts, so updateProgressText shows the installer text
        // at once.
        updateState = 3;
        errorMessage = null;
        refresh(activity, false);
        final Context appContext = activity.getApplicationContext();
        // Captured in a final local, so the thread keeps this file even if apkFile changes later.
        final File apk = apkFile;
        new Thread(new UiTask(appContext, apk, 0), "fifa17-instalar").start();
    }

    public static boolean isUpdateAvailable(Context context, ReleaseInfo info) {
        // Needs info.versionCode above the installed version code, and either a url starting
        // with "http" or a non-empty file name.
        return info.versionCode > getVersionCode(context)
                && (info.url.startsWith("http") || !info.fileName.isEmpty());
    }

    public static void updateTexts(LauncherActivity activity) {
        refresh(activity, false);
    }

    public static void onDialogClosed(LauncherActivity activity) {
    }

    public static void refreshActivity() {
        LauncherActivity activity = (LauncherActivity) activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            refresh(activity, false);
        }
    }

    public static String getAppVersionName(LauncherActivity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            return "?";
        }
    }

    // * Botao para deixar a atualizacao para depois
    public static MessageView createDismissButton(LauncherActivity activity) {
        MessageView dismiss = activity.makeButton("DEPOIS", false, 15f);
        dismiss.setOnClickListener(new PanelClickListener(0));
        return dismiss;
    }

    public static LinearLayout createCenteredLayout(LauncherActivity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    public static LinearLayout.LayoutParams createTopMarginParams(LauncherActivity activity, float margin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A full-width row of content height, with the top margin converted by activity.scaled.
        params.topMargin = activity.scaled(margin);
        return params;
    }

    public static LinearLayout.LayoutParams createButtonParams(LauncherActivity activity) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                activity.scaled(130f), activity.scaled(46f));
        params.leftMargin = activity.scaled(12f);
        return params;
    }

    public static ReleaseInfo getUpdateInfo() {
        return null;
    }
}
