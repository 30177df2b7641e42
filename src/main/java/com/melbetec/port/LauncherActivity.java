/*
 * The launcher screen (MAIN activity). It holds the shared preferences ("pes2018"), the views
 * that the launcher tasks and listeners update, the small view and drawable builders they use,
 * and the entry points of each launcher job. Pages: 0 home, 1 game, 2 settings, 3 tools, 4 about.
 * Picker results come back in onActivityResult under request codes 3 to 9.
 */
package com.melbetec.port;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fifa17.port.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The launcher's state lives in public fields so its task and listener classes, which receive this
 * activity, can read and update it.
 */
public class LauncherActivity extends Activity {
    /**
     * Static so the builders can reach it; it is set in onCreate.
     */
    public static Typeface condensedTypeface;
    public static final String[] fpsOptions = {"30", "60"};
    public static final String[] renderScaleValues = {"0.75", "1.0", "1.5"};
    public static final String[] temperatureLimits = {"0", "45", "50"};
    public static final String[] sharpnessValues = {"0.0", "0.2", "0.5"};
    public static final String[] crowdValues = {"0", "1", "2"};
    /** Each row pairs a render scale with an fps limit. */
    public static final String[][] profilePresets = {{"0.75", "30"}, {"1.0", "30"}, {"1.0", "60"}, {"1.5", "60"}};
    /**
     * addChoiceRow and savedSetting compare this array by identity to spot on/off rows; an unsaved
     * ON_OFF row defaults to on.
     */
    static final String[] ON_OFF = {"Ligado", "Desligado"};
    /** For SettingListener's actions 6, 7 and 10, row 1 means on. */
    static final String[] OFF_ON = {"Desligado", "Ligado"};
    /**
     * The Settings page's rows, one per SettingListener action: label, choices, and the preference that
     * config.txt takes as PES_<KEY> (action 0 saves render_scale and fps_limit together).
     */
    static final String[] settingLabels = {"Perfil", "Limite de FPS", "Limite de temperatura", "Controles na tela", "Mostrar HUD",
            "Corrida autom\u00e1tica", "Anal\u00f3gico fixo", "Controles alternativos", "Tocar para trocar", "Escala de resolu\u00e7\u00e3o",
            "Esticar imagem", "Anti-aliasing", "Nitidez", "FSR", "Sombras", "Torcida", "Resolu\u00e7\u00e3o din\u00e2mica"};
    /**
     * Built when the class loads, using profilePresets, which must stay declared above this line
     * or profileNames would read null. The three arrays run in parallel: index i of settingLabels,
     * settingChoices and settingKeys all describe SettingListener action i.
     */
    static final String[][] settingChoices = {profileNames(), fpsOptions, temperatureLimits, ON_OFF, ON_OFF, ON_OFF, OFF_ON, OFF_ON, ON_OFF,
            renderScaleValues, OFF_ON, ON_OFF, sharpnessValues, ON_OFF, ON_OFF, crowdValues, ON_OFF};
    static final String[] settingKeys = {"profile", "fps_limit", "temp_limit", "touch", "show_fps", "auto_sprint", "stick_fixed", "controls_alt",
            "tap_switch", "render_scale", "stretch", "nr_aa", "nr_sharpness", "nr_fsr", "nr_shadows", "nr_crowd", "nr_dynamic_res"};

    public SharedPreferences prefs;
    /**
     * Kept between 0.72 and 1.05 and derived from the screen height in dp; makeLabel and
     * makeButton multiply text sizes by it.
     */
    public float uiScale = 1.0f;
    public FrameLayout rootView;
    public FrameLayout pageContainer;
    public View overlayView;
    public View panelView;
    public FrameLayout setupOverlay;
    public TextView languageButton;
    public TextView gameTab;
    public TextView settingsTab;
    public TextView toolsTab;
    public TextView descriptionText;
    public TextView downloadStatusText;
    public TextView folderButton;
    public TextView primaryButton;
    public TextView secondaryButton;
    public TextView statusText;
    public ProgressBarView progressBar;
    public View trailerVideo;
    public BackgroundPlayer backgroundVideo;
    public int currentPage;
    public int selectedVariant;
    /**
     * Each showInstallPage call increments it and hands the new value to the UiUpdateTask it
     * starts.
     */
    public int requestCounter;
    /**
     * The install page's two buttons run these actions; setActionButtons sets both.
     */
    public Runnable primaryAction;
    public Runnable secondaryAction;
    /**
     * Set to ActivityAction 23 when the install page offers a download.
     */
    public Runnable pendingAction;
    /**
     * Cleared each time showPage builds a page.
     */
    public final ArrayList<Runnable> pageItems = new ArrayList<>();
    /**
     * Main-thread handler for the clock tick; onDestroy removes all of its pending posts.
     */
    public final Handler clockHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("pes2018", Context.MODE_PRIVATE);
        Localizer.init(this);
        condensedTypeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        // A phone that is 1080 px tall at density 2.75 is 392.7 dp tall, giving 0.89; a tablet
        // that is 1600 px tall at density 2 gives 1.82, which is capped to 1.05.
        uiScale = Math.max(0.72F, Math.min(1.05F, getResources().getDisplayMetrics().heightPixels
                / getResources().getDisplayMetrics().density / 440.0F));
        FileUtils.uiScale = uiScale;
        // Only the original package starts the launcher; another signature gets the modified-APK screen.
        if (!FileUtils.isSignatureValid(packageSignature())) {
            PatchUtils.showInvalidPatchScreen(this, "assinatura diferente");
            // Returning here leaves the launcher views unbuilt, so statusText and the other view
            // fields stay null.
            return;
        }
        org.lorvolin.Branding.showToast(this);
        // The check at start brings up the update panel only when a newer version exists.
        UpdateManager.activityRef = new java.lang.ref.WeakReference<>(this);
        // Runs off the UI thread with the application context; the weak reference lets the
        // activity be collected while the check is still running.
        new Thread(new UpdateCheckTask(getApplicationContext(), 0), "fifa17-verificar").start();
        rootView = new FrameLayout(this);
        // rootView's children are, in order: the backdrop, a background slot at index 1, and the
        // page column. reloadBackground puts its video at index 1, above the backdrop and below
        // the pages; until then a zero-sized plain View holds that slot.
        rootView.addView(new BackdropView(this, 0), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        trailerVideo = new View(this);
        rootView.addView(trailerVideo, new FrameLayout.LayoutParams(0, 0));
        rootView.addOnLayoutChangeListener(new LauncherLayoutChangeListener(this, new FrameLayout.LayoutParams(0, 0)));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(scaled(24f), scaled(12f), scaled(24f), scaled(12f));
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        gameTab = makeTab(Strings.translate("Jogo"), 1);
        settingsTab = makeTab(Strings.translate("Configura\u00e7\u00f5es"), 2);
        toolsTab = makeTab(Strings.translate("Ferramentas"), 3);
        TextView[] tabs = {gameTab, settingsTab, toolsTab};
        for (int i = 0; i < tabs.length; i++) {
            // Each tab's lambda captures its own final copy: tab i opens page i + 1.
            final int page = i + 1;
            tabs[i].setOnClickListener(v -> showPage(page));
            top.addView(tabs[i]);
        }
        View spacer = new View(this);
        // The weighted spacer pushes the clock and the language button to the right edge.
        top.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1f));
        MessageView clock = new MessageView(this);
        top.addView(clock);
        languageButton = makeTextView(Strings.languageNames[Localizer.languageIndex] + "  \u25be", 13f, -592397, false);
        languageButton.setPadding(scaled(12f), scaled(6f), scaled(12f), scaled(6f));
        languageButton.setOnClickListener(new LauncherClickListener(this, 20));
        top.addView(languageButton);
        column.addView(top);
        statusText = makeTextView("", 12f, -5001304, false);
        column.addView(statusText);
        statusText.setOnClickListener(new LauncherClickListener(this, 18));
        pageContainer = new FrameLayout(this);
        column.addView(pageContainer, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        rootView.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(rootView);
        // Needs rootView already set as the content view, since it adds the video view into it.
        reloadBackground();
        rootView.post(new UiTask(this, clock, 7));
        // A tier of media gives index 1, which is the 1.0 · 30 FPS preset; a tier outside the list
        // gives -1 to accept.
        if (!prefs.contains("render_scale") && !prefs.contains("fps_limit")) {
            // No profile saved yet: start at the preset the GPU's tier implies (baixa 0, media 1, alta 2).
            new SettingListener(this, 0).accept(java.util.Arrays.asList("baixa", "media", "alta").indexOf(FileUtils.detectGpuTier(this)));
        }
        showPage(0);
        updateGameStatus();
        // The install overlay opens by itself only on a first run with no installed game; hiding
        // the overlay sets setup_done.
        if (!prefs.getBoolean("setup_done", false) && !gameDir().isDirectory()) {
            showInstallPage(true);
        }
    }

    private TextView makeTab(String text, int page) {
        TextView tab = makeTextView(text, 15f, -592397, true);
        tab.setPadding(scaled(12f), scaled(6f), scaled(12f), scaled(6f));
        return tab;
    }

    public File gameDir() {
        return new File(getExternalFilesDir(null), "game");
    }

    /** The first signature the package is signed with, or null where the system gives none. */
    private android.content.pm.Signature packageSignature() {
        try {
            android.content.pm.Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(),
                    android.content.pm.PackageManager.GET_SIGNATURES).signatures;
            // Only the first signer is used; an empty or missing array gives null.
            return signatures != null && signatures.length > 0 ? signatures[0] : null;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the clock tick from posting itself again once the activity is gone.
        clockHandler.removeCallbacksAndMessages(null);
        if (backgroundVideo != null) {
            backgroundVideo.release();
        }
        super.onDestroy();
    }

    // ---- pages ----

    public void showPage(int page) {
        // Every call rebuilds the page from scratch; refreshPage calls it again to redraw after a
        // change.
        currentPage = page;
        pageItems.clear();
        pageContainer.removeAllViews();
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        switch (page) {
            case 0:
                list.addView(makeLabel("FIFA 17", 28f, -592397, true));
                addPageButton(list, Strings.translate("JOGAR"), new LauncherClickListener(this, 9));
                addPageButton(list, Strings.translate("Jogo"), new LauncherClickListener(this, 14));
                addPageButton(list, Strings.translate("Sobre"), new LauncherClickListener(this, 5));
                break;
            case 1:
                addPageButton(list, Strings.translate("Instalar o jogo"), new LauncherClickListener(this, 10));
                addPageButton(list, Strings.translate("Gerenciar patches"), new ActionClick(new ActivityAction(this, 21)));
                addPageButton(list, Strings.translate("Backup do save"), new ActionClick(new ActivityAction(this, 19)));
                addPageButton(list, Strings.translate("Escolher pasta do jogo"), new LauncherClickListener(this, 11));
                addPageButton(list, Strings.translate("Voltar"), new LauncherClickListener(this, 13));
                break;
            case 2:
                // One row for each SettingListener action, in the order of settingLabels.
                for (int action = 0; action < settingLabels.length; action++) {
                    addChoiceRow(list, action);
                }
                addPageButton(list, Strings.translate("Editar controles"), new ActionClick(new ActivityAction(this, 9)));
                addPageButton(list, Strings.translate("Editar HUD"), new ActionClick(new ActivityAction(this, 10)));
                addPageButton(list, Strings.translate("Mapear controle"), new ActionClick(new ActivityAction(this, 11)));
                addPageButton(list, Strings.translate("Guia dos controles"), new ActionClick(new ActivityAction(this, 12)));
                addPageButton(list, Strings.translate("Fundo do launcher"), new ActionClick(new ActivityAction(this, 8)));
                addPageButton(list, Strings.translate("Ver o fundo"), new ActionClick(new ActivityAction(this, 4)));
                break;
            case 3:
                addPageButton(list, Strings.translate("Ferramentas"), new ActionClick(new ActivityAction(this, 18)));
                addPageButton(list, Strings.translate("Driver de v\u00eddeo"), new ActionClick(new ActivityAction(this, 20)));
                addPageButton(list, Strings.translate("Atualiza\u00e7\u00f5es"), new ActionClick(new ActivityAction(this, 16)));
                addPageButton(list, Strings.translate("Voltar"), new LauncherClickListener(this, 15));
                break;
            // Page 4, and any page number not listed above, shows the about page.
            default:
                TextView link = makeTextView("https://video.example/@channel", 13f, -592397, false);
                link.setOnClickListener(new LauncherClickListener(this, 8));
                list.addView(link);
                addPageButton(list, Strings.translate("Licen\u00e7as de c\u00f3digo aberto"), new ActionClick(new ActivityAction(this, 17)));
                addPageButton(list, Strings.translate("Apoiar"), new ActionClick(new ActivityAction(this, 13)));
                addPageButton(list, Strings.translate("ABRIR O CANAL"), new LauncherClickListener(this, 12));
                addPageButton(list, Strings.translate("Seja membro do canal"), new ActionClick(new ActivityAction(this, 14)));
                addPageButton(list, Strings.translate("Loja"), new LauncherClickListener(this, 22));
                addPageButton(list, Strings.translate("Voltar"), new LauncherClickListener(this, 21));
                break;
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        pageContainer.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // panelView always points at the page currently shown.
        panelView = scroll;
    }

    private void addChoiceRow(LinearLayout list, int action) {
        String[] values = settingChoices[action];
        String saved = savedSetting(action);
        // On/off rows store a boolean, so the saved value is turned into the choice text in order
        // to match a chip. For example, stick_fixed saved as true reads as 1, becomes Ligado, and
        // lights chip 1 of its OFF_ON row.
        if (values == ON_OFF || values == OFF_ON) {
            saved = saved.equals("1") ? "Ligado" : "Desligado";
        }
        LinearLayout row = new LinearLayout(this);
        MessageView valueLabel = new MessageView(this);
        row.addView(makeTextView(Strings.translate(settingLabels[action]), 13f, -5001304, false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        TextView[] chips = new TextView[values.length];
        // One listener serves every chip in the row; each chip carries its index as its tag.
        TabSelectListener listener = new TabSelectListener(this, chips,
                new LabelIntConsumer(new SettingListener(this, action), values, valueLabel));
        for (int i = 0; i < values.length; i++) {
            chips[i] = makeTextView(Strings.translate(values[i]), 13f, -592397, false);
            chips[i].setTag(i);
            chips[i].setPadding(scaled(10f), scaled(4f), scaled(10f), scaled(4f));
            // For the profile row, render_scale 1.0 and fps_limit 60 give 1.0 · 60 FPS, which
            // lights the third chip; a pair that matches no preset lights none.
            styleToggle(chips[i], values[i].equals(saved));
            chips[i].setOnClickListener(listener);
            row.addView(chips[i]);
        }
        row.addView(valueLabel);
        list.addView(row);
    }

    /** The profile row's choices, one per preset: render scale and fps limit. */
    private static String[] profileNames() {
        String[] names = new String[profilePresets.length];
        for (int i = 0; i < names.length; i++) {
            // The names are built the same way as savedSetting(0) builds its value, so the two
            // strings compare equal.
            names[i] = profileName(profilePresets[i][0], profilePresets[i][1]);
        }
        return names;
    }

    private static String profileName(String renderScale, String fps) {
        return renderScale + " \u00b7 " + fps + " FPS";
    }

    /**
     * The value a Settings row holds, as config.txt takes it: a list value, or 1/0 for on/off. Where
     * nothing is saved: render scale 1.0, else the row SettingListener lists first.
     */
    public String savedSetting(int action) {
        String[] values = settingChoices[action];
        // The profile is not stored by itself; it is rebuilt from the render scale row (action 9)
        // and the fps row (action 1).
        if (action == 0) {
            return profileName(savedSetting(9), savedSetting(1));
        }
        if (values == ON_OFF || values == OFF_ON) {
            // Unsaved on/off rows: ON_OFF rows default to on (1) and OFF_ON rows to off (0).
            return prefs.getBoolean(settingKeys[action], values == ON_OFF) ? "1" : "0";
        }
        // Unsaved list rows take their first choice, except render scale, which takes 1.0 instead
        // of 0.75.
        return prefs.getString(settingKeys[action], action == 9 ? "1.0" : values[0]);
    }

    private void addPageButton(LinearLayout list, String text, View.OnClickListener listener) {
        MessageView button = makeButton(text, false, 15f);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, scaled(44f));
        params.topMargin = scaled(8f);
        list.addView(button, params);
    }

    /** Runs a launcher action from a view tap. */
    static final class ActionClick implements View.OnClickListener {
        final Runnable action;

        ActionClick(Runnable action) {
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            // The wrapped action runs on the UI thread, on every tap.
            action.run();
        }
    }

    public void refreshPage() {
        showPage(currentPage);
        updateGameStatus();
    }

    public void updateUi() {
        // After a language change, the tools tab is retitled here, and then the page and the
        // status line are rebuilt.
        toolsTab.setText(Strings.translate("Ferramentas"));
        refreshPage();
    }

    public void updateGameStatus() {
        // statusText is null until onCreate builds the top bar.
        if (statusText == null) {
            return;
        }
        boolean installed = gameDir().isDirectory();
        // patches_on counts as on when it has never been saved.
        String patches = prefs.getBoolean("patches_on", true) ? Strings.translate("Patches ligados") : Strings.translate("Patches desligados");
        statusText.setText((installed ? Strings.translate("Jogo instalado") : Strings.translate("Jogo n\u00e3o instalado")) + " \u00b7 " + patches);
    }

    public void showInstallPage(boolean firstRun) {
        // Removes any earlier overlay first, so only one install page exists at a time; that
        // removal also sets setup_done.
        hideSetupOverlay();
        // Gives this page a new number, which is handed to the UiUpdateTask below.
        requestCounter++;
        setupOverlay = new FrameLayout(this);
        setupOverlay.setBackgroundColor(0xE0101010);
        // Clickable so taps on the dimmed area do not reach the page beneath.
        setupOverlay.setClickable(true);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(scaled(24f), scaled(20f), scaled(24f), scaled(20f));
        box.setBackground(panelBackground(-433839584, -2132597204, scaled(1.5f), scaled(16f)));
        box.addView(makeLabel(Strings.translate(firstRun ? "Bem-vindo" : "Instalar o jogo"), 20f, -592397, true));
        downloadStatusText = makeTextView("", 13f, -5001304, false);
        box.addView(downloadStatusText);
        descriptionText = makeTextView("", 13f, -592397, false);
        box.addView(descriptionText);
        progressBar = new ProgressBarView(this);
        box.addView(progressBar, new LinearLayout.LayoutParams(MATCH_PARENT, scaled(8f)));
        LinearLayout buttons = new LinearLayout(this);
        primaryButton = makeButton("", true, 15f);
        primaryButton.setOnClickListener(new LauncherClickListener(this, 16));
        secondaryButton = makeButton("", false, 15f);
        secondaryButton.setOnClickListener(new LauncherClickListener(this, 17));
        buttons.addView(primaryButton, new LinearLayout.LayoutParams(0, scaled(46f), 1f));
        buttons.addView(secondaryButton, new LinearLayout.LayoutParams(0, scaled(46f), 1f));
        box.addView(buttons);
        folderButton = makeButton("", false, 13f);
        folderButton.setVisibility(View.GONE);
        folderButton.setOnClickListener(new LauncherClickListener(this, 19));
        box.addView(folderButton);
        TextView close = makeTextView(Strings.translate("Fechar"), 14f, -592397, true);
        close.setGravity(Gravity.END);
        close.setOnClickListener(new ActionClick(new ActivityAction(this, 5)));
        box.addView(close);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER);
        params.setMargins(scaled(40f), 0, scaled(40f), 0);
        setupOverlay.addView(box, params);
        rootView.addView(setupOverlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        overlayView = setupOverlay;
        TextView[] variants = {descriptionText};
        // Fills descriptionText from GameDownloadService.versions.
        new UiTask(this, GameDownloadService.versions, variants).run();
        if (progressBar.progress > 0 && !GameDownloadService.isBusy()) {
            // What an earlier download left, as UiTask 6 measured it for the bar.
            ProgressRingView ring = new ProgressRingView(this, progressBar.progress);
            // Progress is a fraction: 0.437 is shown as 44%.
            ring.text = Math.round(progressBar.progress * 100) + "%";
            // Index 1 places the ring just under the title.
            box.addView(ring, 1, new LinearLayout.LayoutParams(MATCH_PARENT, scaled(72f)));
        }
        if (GameDownloadService.isBusy()) {
            // The download can be paused (state 7 then offers CONTINUAR), or left to run behind the hidden page.
            setActionButtons(Strings.translate("Pausar"), new ProgressTask(3), Strings.translate("Voltar"), new ActivityAction(this, 3));
            Runnable[] self = new Runnable[1];
            // The one-element array lets the task reach its own Runnable.
            self[0] = new UiUpdateTask(this, requestCounter, self, 1);
            self[0].run();
        } else {
            setActionButtons(Strings.translate("Baixar o jogo"), new ActivityAction(this, 22),
                    Strings.translate("J\u00e1 tenho o jogo"), new ActivityAction(this, 28));
            folderButton.setText(Strings.translate("Escolher pasta do jogo"));
            folderButton.setVisibility(View.VISIBLE);
            pendingAction = new ActivityAction(this, 23);
        }
    }

    public void hideSetupOverlay() {
        if (setupOverlay != null) {
            rootView.removeView(setupOverlay);
            // Clears overlayView only while it still points at this overlay, so a reference to
            // another view is left alone.
            if (overlayView == setupOverlay) {
                overlayView = null;
            }
            setupOverlay = null;
            prefs.edit().putBoolean("setup_done", true).apply();
        }
    }

    public void setActionButtons(String primaryText, Runnable primary, String secondaryText, Runnable secondary) {
        // The actions are stored even before the buttons exist; the button texts are set only when
        // the buttons exist.
        primaryAction = primary;
        secondaryAction = secondary;
        if (primaryButton != null) {
            primaryButton.setText(primaryText);
            secondaryButton.setText(secondaryText);
            // A null secondary action hides the second button.
            secondaryButton.setVisibility(secondary == null ? View.GONE : View.VISIBLE);
        }
    }

    public void showImportOptions() {
        String[] items = {Strings.translate("Escolher arquivo do jogo"), Strings.translate("Escolher pasta do jogo")};
        // Indexed by the chosen row: 0 picks a file and 1 picks a folder.
        Runnable[] actions = {new ActivityAction(this, 0), new ActivityAction(this, 1)};
        dialogBuilder().setTitle(Strings.translate("Importar"))
                .setItems(items, (d, which) -> actions[which].run())
                .setNegativeButton(Strings.translate("Cancelar"), null).show();
    }

    public void showGameMenu() {
        showPatchesDialog();
    }

    public void showPatchesDialog() {
        ArrayList<FolderSummary> patches = FileUtils.listPatches(this);
        // The array has one extra entry at the end, for importing a patch.
        String[] names = new String[patches.size() + 1];
        for (int i = 0; i < patches.size(); i++) {
            names[i] = (patches.get(i).selected ? "\u2713 " : "") + patches.get(i).name;
        }
        names[patches.size()] = Strings.translate("+ Importar patch");
        // The neutral button's label follows patches_on, and tapping it runs ActivityAction 2.
        dialogBuilder().setTitle(Strings.translate("Patches"))
                .setItems(names, (d, which) -> {
                    // Rows below patches.size() are patches; the last row opens the import choices
                    // instead.
                    if (which < patches.size()) {
                        new UiTask(this, patches.get(which), 5).run();
                    } else {
                        showImportOptions();
                    }
                })
                .setNeutralButton(Strings.translate(prefs.getBoolean("patches_on", true) ? "Desligar" : "Ligar"),
                        (d, which) -> new ActivityAction(this, 2).run())
                .setNegativeButton(Strings.translate("Fechar"), null).show();
    }

    public void showToolsMenu() {
        String[] items = {Strings.translate("Driver de v\u00eddeo"), Strings.translate("Backup do save"),
                Strings.translate("Diagn\u00f3stico (avan\u00e7ado)"), Strings.translate("Enviar log"),
                Strings.translate("Licen\u00e7as de c\u00f3digo aberto")};
        // Parallel to items: each row runs the ActivityAction whose code sits at the same index.
        int[] codes = {20, 19, 7, 15, 17};
        dialogBuilder().setTitle(Strings.translate("Ferramentas"))
                .setItems(items, (d, which) -> new ActivityAction(this, codes[which]).run())
                .setNegativeButton(Strings.translate("Fechar"), null).show();
    }

    public void reloadBackground() {
        // The old player is released before its view is removed, so two players never run at once.
        if (backgroundVideo != null) {
            backgroundVideo.release();
            backgroundVideo = null;
        }
        if (trailerVideo instanceof BackgroundPlayer) {
            rootView.removeView(trailerVideo);
        }
        String mode = prefs.getString("bg_mode", "default");
        // This is 0 when the package has no raw launcher_bg resource.
        int videoId = getResources().getIdentifier("launcher_bg", "raw", getPackageName());
        // A bg_mode of none shows no video. A bg_mode of default uses launcher_bg when that
        // resource exists. Any other value is the Uri saved by request 3.
        if (!mode.equals("none")) {
            Uri video = !mode.equals("default") ? Uri.parse(mode) : videoId != 0
                    ? Uri.parse("android.resource://" + getPackageName() + "/" + videoId) : null;
            if (video != null) {
                // The one-element array lets UnpackCallback reach the player built in the same
                // statement.
                BackgroundPlayer[] slot = new BackgroundPlayer[1];
                backgroundVideo = slot[0] = new BackgroundPlayer(this, video, new UnpackCallback(this, slot));
                backgroundVideo.setSoundEnabled(prefs.getBoolean("bg_sound", false));
                backgroundVideo.setOutlineProvider(new RoundOutlineProvider(this));
                backgroundVideo.setClipToOutline(true);
                trailerVideo = backgroundVideo;
                rootView.addView(backgroundVideo, 1, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            }
        }
        // The tag records which mode is now shown.
        rootView.setTag(mode);
    }

    public void startClock(MessageView view) {
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                // Locale.ROOT keeps the digits the same whatever the phone's language.
                view.setText(new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date()));
                // The tick repeats every 30 seconds, so the shown minute can lag by up to half a
                // minute.
                clockHandler.postDelayed(this, 30000L);
            }
        };
        // Runs once straight away so a time shows at once.
        tick.run();
    }

    // ---- launching ----

    public void writeConfigAndLaunch() {
        File config = new File(getExternalFilesDir(null), "config.txt");
        // FileOutputStream replaces the whole file, so each launch writes config.txt anew.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(config), StandardCharsets.UTF_8)) {
            // Starts at 1 because action 0, the profile, has no preference of its own; its
            // render_scale and fps_limit are written as actions 9 and 1. A line looks like
            // PES_FPS_LIMIT=60.
            for (int action = 1; action < settingKeys.length; action++) {
                out.write("PES_" + settingKeys[action].toUpperCase(Locale.ROOT) + "=" + savedSetting(action) + "\n");
            }
            out.write("PES_PATCHES=" + (prefs.getBoolean("patches_on", true) ? 1 : 0) + "\n");
            DriverEntry driver = getActiveDriver();
            // PES_DRIVER is written only when the saved driver folder is still installed.
            if (driver != null) {
                out.write("PES_DRIVER=" + driver.folderName + "\n");
            }
            String diagnostics = prefs.getString("diagnostics", "");
            if (!diagnostics.isEmpty()) {
                // The diagnostics text is added unchanged, after the generated lines.
                out.write(diagnostics + "\n");
            }
        } catch (IOException e) {
            Toast.makeText(this, Strings.translate("N\u00e3o foi poss\u00edvel salvar as op\u00e7\u00f5es: ") + Strings.describe(e), Toast.LENGTH_LONG).show();
            // The game is not started when the options could not be written.
            return;
        }
        startActivity(new Intent(this, PesActivity.class));
    }

    // ---- picker results ----

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MediaFireActivity hands back the caught direct link with the browser's user agent and cookie.
        if (requestCode == 11 && resultCode == RESULT_OK && data != null) {
            // selectedVariant picks the version entry. This result carries extras rather than a
            // data Uri, so it is handled before the check below.
            GameDownloadService.startDownload(this, GameDownloadService.versions[selectedVariant],
                    data.getStringExtra("direto"), data.getStringExtra("ua"), data.getStringExtra("cookie"));
            // Set at once so the install page opens in its busy state.
            GameDownloadService.state = 1;
            showInstallPage(false);
            return;
        }
        // Every other request needs RESULT_OK and a data Uri; a cancelled picker does nothing.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        switch (requestCode) {
            case 3:
                try {
                    // Asks to keep read access across restarts; a provider that refuses throws,
                    // and the Uri is saved anyway.
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (RuntimeException ignored) {
                }
                prefs.edit().putString("bg_mode", uri.toString()).apply();
                reloadBackground();
                return;
            case 4:
            // Requests 4 and 7 both import a folder as a patch.
            case 7:
                importPatch(true, uri, null);
                return;
            case 5:
                importDriver(uri);
                return;
            case 6:
                String name = getDisplayName(uri);
                // A picked title update (default.xexp) goes to user_data through UpdateTask 4; any other file is a patch.
                if (name.equalsIgnoreCase("default.xexp")) {
                    AlertDialog dialog = showBusyDialog(Strings.translate("Instalando atualiza\u00e7\u00e3o"), makeLabel(name, 14f, 0xFFF6F5F3, false));
                    new Thread(new UpdateTask(this, uri, dialog, 4), "fifa17-xexp").start();
                    return;
                }
                importPatch(false, uri, name);
                return;
            case 8:
                // true exports the save to the chosen zip; false, used for request 9, installs the
                // save from it.
                runBackupTask(Strings.translate("Fazer backup (.zip)"), new SaveBackupCallable(this, true, uri));
                return;
            case 9:
                runBackupTask(Strings.translate("Instalar save"), new SaveBackupCallable(this, false, uri));
                return;
            default:
        }
    }

    private void importPatch(boolean tree, Uri uri, String name) {
        MessageView status = new MessageView(this);
        AlertDialog dialog = showBusyDialog(Strings.translate("Instalando patch"), status);
        // With no name given, the last path segment is used; String.valueOf turns a missing
        // segment into the text null.
        String fileName = name != null ? name : String.valueOf(uri.getLastPathSegment());
        UnpackCallback callback = new UnpackCallback(this, status);
        // The import runs on its own thread, with the busy dialog shown and the callback updating
        // the status label.
        new Thread(new FileLoadTask(this, tree, uri, callback, fileName, dialog), "fifa17-patch").start();
    }

    // ---- view and drawable builders ----

    public AlertDialog.Builder dialogBuilder() {
        return new AlertDialog.Builder(this, R.style.PesDialog);
    }

    public AlertDialog.Builder newDialogBuilder() {
        return dialogBuilder();
    }

    public AlertDialog showBusyDialog(String title, View content) {
        content.setPadding(dp(20f), dp(12f), dp(20f), dp(12f));
        // Not cancelable, so the dialog stays up until the worker thread that received it closes
        // it.
        return dialogBuilder().setTitle(title).setView(content).setCancelable(false).show();
    }

    public TextView makeTextView(String text, float sp, int color, boolean bold) {
        TextView view = FileUtils.createLabel(this, text, sp, color, bold);
        // Non-bold text uses the condensed face; bold text keeps whatever createLabel set.
        if (condensedTypeface != null && !bold) {
            view.setTypeface(condensedTypeface);
        }
        return view;
    }

    public MessageView makeLabel(String text, float sp, int color, boolean bold) {
        MessageView view = new MessageView(this);
        view.setText(text);
        // The text size is scaled by uiScale: 15 sp at 0.89 gives about 13.4.
        view.setTextSize(sp * uiScale);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    public MessageView makeButton(String text, boolean primary, float sp) {
        MessageView button = new MessageView(this);
        button.setText(text);
        button.setTextSize(sp * uiScale);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(primary ? -14869478 : -592397);
        button.setBackground(primary ? accentBackground(scaled(24f)) : panelBackground(-869849821, 1308285496, scaled(1f), scaled(24f)));
        return button;
    }

    public void styleToggle(TextView view, boolean selected) {
        view.setTextColor(selected ? -14869478 : -592397);
        // A selected chip gets a filled box; an unselected one is transparent with a 1 dp outline.
        view.setBackground(makeRoundedBox(selected ? -337352 : 0, selected ? 0 : 1727715896, dpToPx(1f), dpToPx(16f)));
    }

    public void addGuideSection(LinearLayout layout, String title) {
        TextView view = makeTextView(Strings.translate(title), 14f, -337352, true);
        view.setPadding(0, dp(12f), 0, dp(4f));
        layout.addView(view);
    }

    public void addGuideRow(LinearLayout layout, String key, int color, String name, String text) {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, dp(4f), 0, dp(4f));
        TextView keyView = makeTextView(key, 13f, -592397, true);
        keyView.setGravity(Gravity.CENTER);
        keyView.setBackground(makeRoundedBox(color != 0 ? color : -13159376, 0, 0, dp(12f)));
        row.addView(keyView, new LinearLayout.LayoutParams(dp(56f), WRAP_CONTENT));
        TextView textView = makeTextView(name + " \u2014 " + Strings.translate(text), 13f, -592397, false);
        textView.setPadding(dp(10f), 0, 0, 0);
        row.addView(textView, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        layout.addView(row);
    }

    public static Drawable makeRoundedBox(int fill, int stroke, int strokeWidth, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        // No stroke is drawn when the width is 0 or less.
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, stroke);
        }
        return drawable;
    }

    public static Drawable panelBackground(int fill, int stroke, int strokeWidth, int radius) {
        return new ChamferedDrawable(fill, strokeWidth, radius);
    }

    public static Drawable accentBackground(int radius) {
        return new GradientBarDrawable(-337352, -1527268, 0.3f);
    }

    public static Drawable makeWarmBackground(int radius) {
        return makeRoundedBox(-337352, 0, 0, radius);
    }

    public int scaled(float dp) {
        return FileUtils.scaledDp(this, dp);
    }

    public int dp(float dp) {
        // dp here is the same as scaled, not FileUtils.dpToPx.
        return scaled(dp);
    }

    public int dpToPx(float dp) {
        return FileUtils.dpToPx(this, dp);
    }

    public String getDisplayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // Falls back to the Uri's last path segment, or to the whole Uri, when the provider
            // gives no name or the query fails.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
        }
        String last = uri.getLastPathSegment();
        return last != null ? last : uri.toString();
    }

    // ---- language ----

    public void showLanguagePicker() {
        // The picker lies over the whole screen: a tap outside the box or on "Fechar" closes it
        // (LauncherClickListener 6 and 7); a row hands its index to LanguageApplyTask, -1 being
        // the phone's language.
        hideLanguagePicker();
        android.widget.FrameLayout scrim = new android.widget.FrameLayout(this);
        // hideLanguagePicker finds the picker again by this tag.
        scrim.setTag("language_picker");
        scrim.setBackgroundColor(0xB0000000);
        scrim.setOnClickListener(new LauncherClickListener(this, 6));
        android.widget.LinearLayout box = new android.widget.LinearLayout(this);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        // Clickable so taps inside the box are not taken by the scrim, which closes the picker.
        box.setClickable(true);
        int pad = FileUtils.scaledDp(this, 18.0F);
        box.setPadding(pad, pad, pad, pad);
        box.setBackground(panelBackground(-1727329526, 1727715896, FileUtils.scaledDp(this, 1.0F),
                FileUtils.scaledDp(this, 18.0F)));
        box.addView(FileUtils.createLabel(this, Strings.translate("Idioma"), 17.0F, -1, true));
        // Starts at -1 for the phone-language row; the current choice gets a check mark and bold
        // white text.
        for (int i = -1; i < Localizer.languageLabels.length; i++) {
            boolean current = i == Localizer.languageIndex;
            String label = i < 0 ? Strings.translate("Idioma do celular") : Localizer.languageLabels[i];
            android.widget.TextView row = FileUtils.createLabel(this, (current ? "\u2713 " : "") + label, 15.0F,
                    current ? -1 : -592397, current);
            row.setPadding(0, FileUtils.scaledDp(this, 8.0F), 0, FileUtils.scaledDp(this, 8.0F));
            row.setOnClickListener(new RunnableClickListener(new LanguageApplyTask(this, i), 1));
            box.addView(row, FileUtils.createTopMarginParams(this, 4));
        }
        android.widget.TextView close = FileUtils.createLabel(this, Strings.translate("Fechar"), 14.0F, -592397, true);
        close.setGravity(android.view.Gravity.END);
        close.setOnClickListener(new LauncherClickListener(this, 7));
        box.addView(close, FileUtils.createTopMarginParams(this, 12));
        // The box is centred in the scrim at 300 scaled dp wide; the scrim then goes onto the
        // window's decor view, so it covers the whole screen, tabs included.
        scrim.addView(box, new android.widget.FrameLayout.LayoutParams(FileUtils.scaledDp(this, 300.0F), WRAP_CONTENT,
                android.view.Gravity.CENTER));
        ((android.view.ViewGroup) getWindow().getDecorView()).addView(scrim, MATCH_PARENT, MATCH_PARENT);
    }

    public void hideLanguagePicker() {
        android.view.View picker = getWindow().getDecorView().findViewWithTag("language_picker");
        // Nothing is removed when no picker is open.
        if (picker != null) {
            ((android.view.ViewGroup) picker.getParent()).removeView(picker);
        }
    }

    // ---- drivers ----

    /** The driver named by the "gpu_driver" preference, or null for the phone's own driver. */
    public DriverEntry getActiveDriver() {
        String folder = prefs.getString("gpu_driver", "");
        // An empty value means the phone's own driver.
        if (folder.isEmpty()) {
            return null;
        }
        // Searches by folder name; a saved folder that is no longer installed gives null, as if no
        // driver were set.
        for (Object driver : FileUtils.listGpuDrivers(this)) {
            if (((DriverEntry) driver).folderName.equals(folder)) {
                return (DriverEntry) driver;
            }
        }
        return null;
    }

    public void setDriver(DriverEntry driver) {
        // A null driver saves an empty string, which goes back to the phone's driver; the page is
        // rebuilt to show the change.
        prefs.edit().putString("gpu_driver", driver == null ? "" : driver.folderName).apply();
        refreshPage();
    }

    public void selectDriver(DriverEntry driver) {
        setDriver(driver);
    }

    public void applyDriver(DriverEntry driver) {
        setDriver(driver);
    }

    /** Lists the repository's driver releases off the UI thread; DriverInstallTask shows them. */
    public void startDriverDownload(String repo) {
        AlertDialog dialog = showBusyDialog(Strings.translate("Baixar driver"), makeLabel(repo, 14f, 0xFFF6F5F3, false));
        new Thread(new DriverInstallTask(this, repo, dialog), "fifa17-releases").start();
    }

    public void showDriverError(String message, Exception error) {
        dialogBuilder().setTitle(message).setMessage(Strings.describeError(error)).setPositiveButton("OK", null).show();
    }

    public void showDriverInstalledDialog(DriverEntry driver) {
        // The description follows after a blank line, and only when meta.json gave one.
        String text = driver.displayName() + (driver.description.isEmpty() ? "" : "\n\n" + driver.description);
        dialogBuilder().setTitle(Strings.translate("Driver instalado")).setMessage(text)
                .setPositiveButton(Strings.translate("Usar este driver"), new LauncherDialogClickListener(this, driver, 0))
                .setNegativeButton(Strings.translate("DEPOIS"), new DialogActionListener(this, 2)).show();
    }

    private void importDriver(Uri uri) {
        String name = getDisplayName(uri);
        AlertDialog dialog = showBusyDialog(Strings.translate("Importar driver"), makeLabel(name, 14f, 0xFFF6F5F3, false));
        new Thread(new DialogTask(this, uri, name, dialog, 3), "fifa17-driver").start();
    }

    // ---- saves ----

    public static void copyRange(RandomAccessFile in, FileOutputStream out, long offset, long length, byte[] buffer) throws IOException {
        // Copies length bytes starting at offset. Each read is capped by the buffer size and by
        // what is left: 100000 bytes with a 65536-byte buffer take one read of 65536 and then one
        // of 34464.
        in.seek(offset);
        while (length > 0) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, length));
            // End of file stops the copy early, without an error.
            if (read < 0) {
                return;
            }
            out.write(buffer, 0, read);
            length -= read;
        }
    }

    public void runBackupTask(String title, IoTask task) {
        MessageView status = new MessageView(this);
        AlertDialog dialog = showBusyDialog(title, status);
        // The save job runs on its own thread while the busy dialog is shown.
        new Thread(new DialogTask(this, task, dialog, title), "fifa17-save").start();
    }

    // ---- game download ----

    public void startGameDownload(UpdateCallback version) {
        // Passes no direct link, user agent or cookie, unlike the picker path in onActivityResult.
        GameDownloadService.startDownload(this, version, null, null, null);
        // The service sets the same busy state once it starts; setting it here lets the install
        // page start polling at once instead of offering the download again.
        GameDownloadService.state = 1;
        showInstallPage(false);
    }
}
