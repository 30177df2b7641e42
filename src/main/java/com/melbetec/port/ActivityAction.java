/*
 * Turns a numbered launcher action into UI work on the launcher screen: each instance pairs the
 * activity with an action code, and run() dispatches on that code. Depending on the code, it opens
 * system pickers, flips preferences, hides overlays, starts other screens or builds dialogs.
 * Several dialogs are built from parallel lists of labels and Runnables, some of them new
 * ActivityAction instances, so picking an item re-enters this dispatch with another code. Codes
 * without a case fall back to resuming the current game download or showing the install page.
 * Private helpers build the controls guide, export the log through a content URI, and offer driver
 * repositories.
 */
package com.melbetec.port;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fifa17.port.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** Ações do launcher (menus, diálogos e atalhos), escolhidas pelo número da ação. */
public final class ActivityAction implements Runnable {
    /**
     * Every branch of run() reads or changes this activity, so an action must run where touching
     * its views and starting activities is allowed.
     */
    public final LauncherActivity activity;
    /**
     * Chosen once in the constructor; run() switches on it each time, so one instance can be run
     * more than once with the same effect.
     */
    public final int action;

    /**
     * Any int is accepted; a value with no matching case in run() takes the default branch rather
     * than failing.
     */
    public ActivityAction(LauncherActivity activity, int action) { this.activity = activity; this.action = action; }

    /** Atalho para baixar a versão escolhida (ação 22). */
    public ActivityAction(LauncherActivity activity, UpdateCallback[] versions) { this.activity = activity; this.action = 22; }

    /**
     * Each case ends in break, so exactly one branch runs per call. Cases 3 and 5 share a body,
     * and every code other than 0 to 28 reaches default.
     */
    @Override
    public final void run() {
        switch (this.action) {
        case 0: {
            // Asks the system document picker for any openable file; the result comes back to the
            // activity under request code 6.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            activity.startActivityForResult(intent, 6);
            break;
        }
        case 1:
            // A directory tree is picked here instead of a single file, and the result is reported
            // under request code 7.
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 7);
            break;
        case 2:
            // The stored default is true, so the first toggle on a fresh install writes false.
            // updateUi runs afterwards so the screen matches the new value.
            activity.prefs.edit().putBoolean("patches_on", !activity.prefs.getBoolean("patches_on", true)).apply();
            activity.updateUi();
            break;
        case 3:
        case 5: {
            // The overlay may not exist yet, so it is checked for null and only hidden, not
            // removed.
            View overlay = activity.overlayView;
            if (overlay != null) {
                overlay.setVisibility(View.GONE);
            }
            break;
        }
        case 4: {
            // Same null guard as the overlay branch, applied to the panel view.
            View panel = activity.panelView;
            if (panel != null) {
                panel.setVisibility(View.GONE);
            }
            break;
        }
        case 6:
            activity.hideSetupOverlay();
            break;
        case 7: {
            // The field is prefilled with the saved "diagnostics" text, or empty when none is
            // stored, so editing keeps earlier lines. Saving is handed to DialogSaveListener with
            // mode 1, and cancel leaves the preference untouched.
            EditText campo = new EditText(activity);
            campo.setText(activity.prefs.getString("diagnostics", ""));
            campo.setHint("ex.: NR_OVERLAY_FULL=0");
            campo.setMinLines(3);
            campo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            new AlertDialog.Builder(activity, R.style.PesDialog).setTitle(Strings.translate("Diagn\u00f3stico (avan\u00e7ado)"))
                    .setMessage(Strings.translate("Op\u00e7\u00f5es extras para testar problemas de v\u00eddeo, uma por linha. Deixe vazio para o normal."))
                    .setView(campo).setPositiveButton(Strings.translate("SALVAR"), new RepoDialogListener(activity, campo, 1))
                    .setNegativeButton(Strings.translate("CANCELAR"), null).show();
            break;
        }
        case 8: {
            // The current sound state is read once. It picks the wording of the fourth item and is
            // also handed to the listener, so the label and the toggle act on the same value.
            boolean soundOn = activity.prefs.getBoolean("bg_sound", false);
            String[] opcoes = {Strings.translate("Est\u00e1dio do menu do jogo"), Strings.translate("Escolher v\u00eddeo do celular"),
                    Strings.translate("Sem v\u00eddeo"),
                    Strings.translate(soundOn ? "Som do v\u00eddeo: ligado (tocar para desligar)"
                            : "Som do v\u00eddeo: desligado (tocar para ligar)")};
            new AlertDialog.Builder(activity, R.style.PesDialog).setTitle(Strings.translate("Fundo do launcher"))
                    .setItems(opcoes, new BackgroundDialogClickListener(activity, soundOn)).show();
            break;
        }
        case 9: activity.startActivity(new Intent(activity, ControlsEditorActivity.class)); break;
        case 10: activity.startActivity(new Intent(activity, HudEditorActivity.class)); break;
        case 11: activity.startActivity(new Intent(activity, ControllerMapActivity.class)); break;
        case 12:
            showControlsGuide();
            break;
        case 13:
            openLink("https://donate.example/port-author");
            break;
        case 14:
            openLink("https://video.example/channel/port-author/join");
            break;
        case 15:
            shareLog();
            break;
        case 16:
            // The shared updateRunning flag keeps a second tap from starting another check while
            // one is running. The activity is stored only through a WeakReference, so the
            // background thread does not keep it from being collected. The thread gets the
            // application context rather than the activity.
            if (!UpdateManager.updateRunning) {
                UpdateManager.updateRunning = true;
                Toast.makeText(activity, Strings.translate("Verificando atualiza\u00e7\u00f5es\u2026"), Toast.LENGTH_SHORT).show();
                UpdateManager.activityRef = new WeakReference<>(activity);
                new Thread(new UpdateCheckTask(activity.getApplicationContext(), 1), "fifa17-verificar").start();
            }
            break;
        case 17: {
            // The license text is one long TextView at 13 units. It is padded and wrapped in a
            // ScrollView on the next lines so it can scroll inside the dialog.
            TextView legal = activity.makeTextView(Strings.translate("Este port foi feito com estes projetos de c\u00f3digo aberto:\n\n")
                    + Strings.translate("\u2022 XenonRecomp (MIT) \u2014 recompila\u00e7\u00e3o est\u00e1tica do c\u00f3digo do Xbox 360\n\u2022 Xenia (BSD 3-Clause) \u2014 tradutor de shaders e c\u00f3digo da GPU Xenos\n\u2022 SDL3 (zlib) \u2014 janela, entrada, \u00e1udio e Activity do Android\n\u2022 Vulkan-Headers (Apache 2.0 / MIT) e volk (MIT) \u2014 Vulkan\n\u2022 glslang (BSD 3-Clause e outras) \u2014 compila\u00e7\u00e3o dos shaders pr\u00f3prios\n\u2022 fmt (MIT) \u2014 formata\u00e7\u00e3o de texto\n\u2022 xxHash (BSD 2-Clause) \u2014 hashes\n\u2022 SIMDe (MIT) \u2014 instru\u00e7\u00f5es vetoriais do PowerPC no ARM\n\u2022 AMD FidelityFX Super Resolution 1 (MIT, \u00a9 Advanced Micro Devices) \u2014 escala FSR 1 (EASU + RCAS)\n\u2022 Roboto Flex (Apache 2.0, Google) \u2014 fonte dos controles na tela e do HUD\n\u2022 libadrenotools (BSD 2-Clause) \u2014 carregamento de drivers Vulkan pr\u00f3prios (Turnip e outros)\n\u2022 Mesa / Turnip (MIT) \u2014 driver Vulkan aberto para Adreno; n\u00e3o vem no APK: \u00e9 baixado ou importado por quem joga\n\u2022 Mesa / PanVK, RADV e PowerVR (MIT, ports da comunidade) \u2014 drivers abertos para Mali, Xclipse e PowerVR; tamb\u00e9m s\u00f3 por download ou importa\u00e7\u00e3o\n\u2022 toml++ (MIT), TinySHA1, tiny-AES-c (Unlicense), libmspack (LGPL 2.1) \u2014 ferramentas do XenonRecomp\n\n")
                    + Strings.translate("FIFA 17 \u00e9 marca da Electronic Arts. Este port n\u00e3o inclui arquivos do jogo: ")
                    + Strings.translate("use a sua pr\u00f3pria c\u00f3pia (o jogo extra\u00eddo, com o default.xex).\n\nPort por Port Author \u2014 ")
                    + "https://video.example/@portauthor", 13.0F, -592397, false);
            legal.setPadding(activity.dp(20.0F), activity.dp(16.0F), activity.dp(20.0F), activity.dp(16.0F));
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(legal);
            new AlertDialog.Builder(activity, R.style.PesDialog)
                    .setTitle(Strings.translate("Licen\u00e7as de c\u00f3digo aberto")).setView(scroll)
                    .setPositiveButton(Strings.translate("Fechar"), null).show();
            break;
        }
        case 18: activity.showToolsMenu(); break;
        case 19: {
            // nomes and acoes are parallel lists: the label at index i runs the Runnable at index
            // i. Every add below therefore comes in pairs, and ActionListClickListener receives
            // only the actions.
            ArrayList<String> nomes = new ArrayList<>();
            ArrayList<Runnable> acoes = new ArrayList<>();
            // Backup is offered only when the save directory holds at least one file. Restoring
            // from a zip is always listed.
            if (FileUtils.countFiles(FileUtils.getUserContentDir(activity)) > 0) {
                nomes.add(Strings.translate("Fazer backup (.zip)"));
                acoes.add(new LauncherMenuTask(activity, 3));
            }
            nomes.add(Strings.translate("Instalar save de um backup (.zip)"));
            acoes.add(new LauncherMenuTask(activity, 4));
            File userData = new File(activity.getExternalFilesDir(null), "user_data");
            // "Go back to previous save" appears only when content.anterior under user_data has
            // files. So the list has between one and three entries.
            if (FileUtils.countFiles(new File(userData, "content.anterior")) > 0) {
                nomes.add(Strings.translate("Voltar ao save anterior"));
                acoes.add(new LauncherMenuTask(activity, 5));
            }
            activity.dialogBuilder().setTitle(Strings.translate("Backup do save"))
                    .setItems(nomes.toArray(new String[0]), new RunnableListClickListener(acoes, 1))
                    .setNegativeButton(Strings.translate("Fechar"), null).show();
            break;
        }
        case 20: {
            String gpuVendor = FileUtils.detectGpuVendor(activity);
            // For a GPU vendor reported as "outra", no driver list is built; a plain message with
            // the GPU name says the system driver is used.
            if (FileUtils.detectGpuVendor(activity).equals("outra")) {
                activity.dialogBuilder().setTitle(Strings.translate("Driver de v\u00eddeo"))
                        .setMessage("GPU: " + FileUtils.getGpuRenderer(activity)
                                + Strings.translate("\n\nDriver pr\u00f3prio s\u00f3 em GPUs Adreno, Mali, Xclipse e PowerVR. ")
                                + Strings.translate("O jogo usa o driver do sistema.")).setPositiveButton("OK", null).show();
            } else {
                ArrayList<DriverEntry> drivers = FileUtils.listGpuDrivers(activity);
                DriverEntry ativo = activity.getActiveDriver();
                ArrayList<String> nomes = new ArrayList<>();
                ArrayList<Runnable> acoes = new ArrayList<>();
                // The system entry is always first and gets the check mark when no driver is
                // active. Picking it runs action 24, which clears the driver.
                nomes.add((ativo == null ? "\u2713 " : "") + Strings.translate("Sistema (padr\u00e3o do celular)"));
                acoes.add(new ActivityAction(activity, 24));
                for (DriverEntry driver : drivers) {
                    // A driver is marked active by comparing names, so two installed drivers with
                    // the same name would both show the check mark.
                    nomes.add((ativo != null && ativo.name.equals(driver.name) ? "\u2713 " : "") + driver.displayName());
                    acoes.add(new UiTask(activity, driver, 8));
                }
                nomes.add(Strings.translate("+ Importar driver (.zip ou .so)"));
                acoes.add(new ActivityAction(activity, 25));
                // The download label gets a vendor-specific suffix; for a vendor not matched
                // below, it stays empty and the label has no suffix.
                String suffix = "";
                if (gpuVendor.equals("adreno")) {
                    suffix = " (Turnip)";
                } else if (gpuVendor.equals("mali")) {
                    suffix = " (PanVK)";
                } else if (gpuVendor.equals("xclipse")) {
                    suffix = " (RADV)";
                } else if (gpuVendor.equals("powervr")) {
                    suffix = " (Mesa PowerVR)";
                }
                nomes.add(Strings.translate("\u2193 Baixar driver") + suffix);
                acoes.add(new ActivityAction(activity, 26));
                // Removal is listed only when at least one driver is installed. It receives the
                // whole list rather than a single entry.
                if (!drivers.isEmpty()) {
                    nomes.add(Strings.translate("Remover um driver"));
                    acoes.add(new UiTask(activity, drivers, 9));
                }
                activity.dialogBuilder().setTitle(Strings.translate("Driver de v\u00eddeo \u00b7 ") + FileUtils.getGpuRenderer(activity))
                        .setItems(nomes.toArray(new String[0]), new RunnableListClickListener(acoes, 0))
                        .setNegativeButton(Strings.translate("Fechar"), null).show();
            }
            break;
        }
        case 21: activity.showGameMenu(); break;
        case 22:
            // selectedVariant indexes straight into GameDownloadService.versions, so it must be a
            // valid index into that array.
            activity.startGameDownload(GameDownloadService.versions[activity.selectedVariant]);
            break;
        case 23:
            activity.hideSetupOverlay();
            // The setup overlay is hidden before the folder picker opens; the chosen tree returns
            // under request code 4.
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 4);
            break;
        case 24: activity.setDriver(null); break;
        case 25: {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // This branch is run by the "+ Import driver" entry of the driver menu; the picked
            // file comes back under request code 5.
            activity.startActivityForResult(intent, 5);
            break;
        }
        case 26:
            showDriverDownload();
            break;
        case 27:
            // Reapplies translated text to the tabs and the language button, using the name at
            // Localizer.languageIndex. It then refreshes the rest of the UI and the update texts.
            activity.gameTab.setText(Strings.translate("Jogo"));
            activity.settingsTab.setText(Strings.translate("Configura\u00e7\u00f5es"));
            activity.languageButton.setText(Strings.languageNames[Localizer.languageIndex] + "  \u25be");
            activity.updateUi();
            UpdateManager.updateTexts(activity);
            break;
        case 28:
            activity.hideSetupOverlay();
            activity.showImportOptions();
            break;
        default: {
            // Looks up the version stored as current; when the id matches no version, the install
            // page is shown instead of a download.
            UpdateCallback version = GameDownloadService.findVersion(GameDownloadService.version);
            if (version != null) {
                activity.startGameDownload(version);
            } else {
                activity.showInstallPage(false);
            }
            break;
        }
        }
    }

    /** Abre o link no navegador; sem navegador, mostra o endereço. */
    private void openLink(String url) {
        // Any exception from starting the view intent, such as no app to handle it, is caught. The
        // address is then shown in a long toast so it can still be read.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(activity, url, Toast.LENGTH_LONG).show();
        }
    }

    private void showControlsGuide() {
        // With the alternative layout, B and X swap roles: X shoots and B crosses. shootKey and
        // shootColor follow the shooting button so the gesture rows below label the right key.
        boolean alt = activity.prefs.getBoolean("controls_alt", false);
        String shootKey = alt ? "X" : "B";
        int shootColor = alt ? -13730838 : -2082246;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(activity.dp(18.0F), activity.dp(4.0F), activity.dp(18.0F), activity.dp(8.0F));
        // Only the alternative layout adds the translated "Alternativo" tag to the section title.
        // The default title string is passed untranslated.
        activity.addGuideSection(layout, alt ? Strings.translate("Bot\u00f5es") + " \u00b7 " + Strings.translate("Alternativo") : "Bot\u00f5es");
        activity.addGuideRow(layout, "A", -13648054, Strings.translate("PASSE"),
                "Passe rasteiro. Na defesa: segure para conter o atacante.");
        if (alt) {
            activity.addGuideRow(layout, "B", -2082246, Strings.translate("CRUZAMENTO"),
                    "Cruzamento ou passe alto. Na defesa: carrinho.");
            activity.addGuideRow(layout, "X", -13730838, Strings.translate("CHUTAR"),
                    "Chute: segure para mais for\u00e7a. Na defesa: d\u00e1 o bote.");
        } else {
            activity.addGuideRow(layout, "B", -2082246, Strings.translate("CHUTAR"),
                    "Chute: segure para mais for\u00e7a. Na defesa: d\u00e1 o bote.");
            activity.addGuideRow(layout, "X", -13730838, Strings.translate("CRUZAMENTO"),
                    "Cruzamento ou passe alto. Na defesa: carrinho.");
        }
        activity.addGuideRow(layout, "Y", -1527268, Strings.translate("ENFIADA"),
                "Enfiada (passe em profundidade). Na defesa: o goleiro sai.");
        activity.addGuideRow(layout, "RT", 0, Strings.translate("CORRER"), "Segure para correr (arrancada).");
        activity.addGuideRow(layout, "RB", 0, Strings.translate("2\u00ba MARCADOR"),
                "Na defesa: segure para um companheiro pressionar junto.");
        activity.addGuideRow(layout, "LT", 0, Strings.translate("PROTE\u00c7\u00c3O"),
                "Segure para proteger a bola. Na defesa: acompanha o atacante sem dar o bote.");
        activity.addGuideRow(layout, "LB", 0, Strings.translate("TROCAR"), "Troca o jogador controlado.");
        activity.addGuideSection(layout, "Gestos: arraste o bot\u00e3o");
        // Gesture rows reuse shootKey and shootColor. With alt on, this row reads "X ↑" in the X
        // color; with alt off it reads "B ↑" in the B color.
        activity.addGuideRow(layout, shootKey.concat(" \u2191"), shootColor, Strings.translate("CHUTAR"), "Cavadinha (LB + chute).");
        activity.addGuideRow(layout, shootKey.concat(" \u2193"), shootColor, Strings.translate("CHUTAR"), "Chute colocado (RB + chute).");
        activity.addGuideRow(layout, "Y \u2191", -1527268, Strings.translate("ENFIADA"), "Enfiada por cima (LB + enfiada).");
        activity.addGuideSection(layout, "Anal\u00f3gicos");
        activity.addGuideRow(layout, "L", 0, Strings.translate("Anal\u00f3gico esquerdo"),
                "Move o jogador. Livre ou fixo nas op\u00e7\u00f5es; esticar al\u00e9m do anel corre, se ligado.");
        activity.addGuideRow(layout, "R", 0, Strings.translate("Anal\u00f3gico direito"),
                "Dribles e fintas na dire\u00e7\u00e3o que arrastar. Na defesa: escolhe para qual jogador trocar.");
        activity.addGuideSection(layout, "Barra de cima");
        activity.addGuideRow(layout, "START", 0, "START", "Pausa o jogo (menu do FIFA).");
        activity.addGuideRow(layout, "\u2022\u2022\u2022", 0, "MENU", "Menu do port: layout, opacidade, imagem e HUD.");
        activity.addGuideRow(layout, "\u25b6", 0, "BACK", "O bot\u00e3o BACK do controle.");
        activity.addGuideRow(layout, "\u21c5", 0, Strings.translate("T\u00c1TICA"),
                "Setas do direcional, como no controle; o jogo mostra em cima do jogador o que mudou.");
        activity.addGuideSection(layout, "Mais");
        // The row text names the two buttons that wait to detect a gesture, matching the alt
        // choice made above.
        activity.addGuideRow(layout, shootKey.concat(" Y"), 0, Strings.translate("Gestos"),
                alt
                        ? "X e Y esperam um instante para ver se \u00e9 gesto; segurar sem deslizar vale o bot\u00e3o normal."
                        : "B e Y esperam um instante para ver se \u00e9 gesto; segurar sem deslizar vale o bot\u00e3o normal.");
        activity.addGuideRow(layout, "LB", 0, Strings.translate("Toque para trocar jogador"),
                "Opcional (aqui em Controles): durante a partida, um toque r\u00e1pido numa parte vazia da direita troca o jogador, como o LB. Nos menus n\u00e3o vale; arrastar ou segurar n\u00e3o troca.");
        TextView note = new TextView(activity);
        note.setText(Strings.translate("Os bot\u00f5es opcionais aparecem pelo editor de layout."));
        // The size is scaled by the activity's uiScale like the rest of the guide.
        note.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.uiScale * 12.0F);
        note.setTextColor(-5001304);
        note.setPadding(0, activity.dp(10.0F), 0, 0);
        layout.addView(note);
        // The guide is long, so the layout sits in a ScrollView before going into the dialog.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        activity.dialogBuilder().setTitle(Strings.translate("Guia dos controles")).setView(scroll).setPositiveButton("OK", null).show();
    }

    /** Monta um arquivo com resumo + log completo (e o da abertura anterior) e abre o compartilhamento. */
    private void shareLog() {
        File externalFilesDir = activity.getExternalFilesDir(null);
        // With no external files directory, logFile stays null and the same "no log yet" toast is
        // shown as for a missing file.
        File logFile = externalFilesDir != null ? new File(externalFilesDir, "pes2018.log") : null;
        if (logFile == null || !logFile.exists()) {
            Toast.makeText(activity, Strings.translate("Ainda n\u00e3o h\u00e1 log: jogue uma vez antes."), Toast.LENGTH_LONG).show();
            return;
        }
        StringBuilder summary = new StringBuilder();
        // The summary is built from the log read as UTF-8. Any read error is swallowed, so sharing
        // still goes on with whatever summary was gathered.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile), StandardCharsets.UTF_8))) {
            String[] markers = {"NativeRender: GPU", "NativeRender: perfil", "render nativo",
                    "driver proprio", "Opcao ", "==== CRASH", "[erro] NativeRender",
                    "[aviso] NativeRender"};
            // counts[k] tracks how many lines matching markers[k] were already kept, one slot per
            // marker.
            int[] counts = new int[8];
            int extraLines = 0;
            while (true) {
                String line = reader.readLine();
                // Reading stops at end of file or once the summary reaches 16384 characters. The
                // check runs before each line, so the last appended line can push it slightly
                // past.
                if (line == null || summary.length() >= 16384) {
                    break;
                }
                // linhas seguintes a um crash entram no resumo sem filtro
                if (extraLines > 0) {
                    summary.append(line);
                    summary.append('\n');
                    extraLines--;
                    continue;
                }
                for (int k = 0; k < 8; k++) {
                    if (line.contains(markers[k])) {
                        // Per-marker caps: index 4 ("Opcao ") keeps up to 30 lines, indices 6 and
                        // 7 keep 25, and the rest keep 3. For example, the fourth "NativeRender:
                        // GPU" line is skipped.
                        int limit = k == 4 ? 30 : k >= 6 ? 25 : 3;
                        // A line matching a marker that is already full does not break the loop,
                        // so it can still be kept under a later marker it also contains.
                        if (counts[k] < limit) {
                            counts[k]++;
                            summary.append(line);
                            summary.append('\n');
                            if (k == 5) {
                                // After a "==== CRASH" line, the next 4 lines are copied whatever
                                // they contain. They do not count toward any marker's cap.
                                extraLines = 4;
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        String versionName;
        try {
            // If the package lookup throws, the header shows "?" for the version instead of
            // failing the export.
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            versionName = "?";
        }
        String header = new StringBuilder("FIFA 17 port \u2014 log\nVersao do APK: ")
                .append(versionName).append("\nAparelho: ").append(Build.MANUFACTURER).append(" ")
                .append(Build.MODEL).append(" (Android ").append(Build.VERSION.RELEASE)
                .append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? ", " + Build.SOC_MODEL : "").append(")\n\n")
                .toString();
        File outFile;
        try {
            File logsDir = new File(activity.getCacheDir(), "logs");
            // Old exports in cache/logs are deleted first, so the directory holds only the file
            // being written.
            File[] old = logsDir.listFiles();
            if (old != null) {
                for (File f : old) {
                    f.delete();
                }
            }
            logsDir.mkdirs();
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT).format(new Date());
            // Runs of characters outside A-Z, a-z and 0-9 in the model name become one underscore.
            // The minute-level stamp comes from a fixed Locale.ROOT format so the digits do not
            // depend on the device language.
            outFile = new File(logsDir, "fifa17-log-" + Build.MODEL.replaceAll("[^A-Za-z0-9]+", "_") + "-"
                    + stamp + ".txt");
            Charset charset = StandardCharsets.UTF_8;
            try (FileOutputStream stream = new FileOutputStream(outFile);
                 RandomAccessFile in = new RandomAccessFile(logFile, "r")) {
                // The file starts with the header, the summary and a separator. The raw log bytes
                // follow, copied unchanged.
                stream.write((header + "--- resumo ---\n" + summary + "\n--- log completo ---\n").getBytes(charset));
                long length = in.length();
                byte[] buffer = new byte[65536];
                // logs grandes: início e fim, sem o meio
                if (length <= 25165824L) {
                    LauncherActivity.copyRange(in, stream, 0L, length, buffer);
                } else {
                    LauncherActivity.copyRange(in, stream, 0L, 4194304L, buffer);
                    stream.write(("\n... (" + (length - 25165824L)
                            + " bytes do meio omitidos) ...\n").getBytes(charset));
                    LauncherActivity.copyRange(in, stream, length - 20971520L, 20971520L, buffer);
                }
            }
            // The previous run's log is appended in append mode to the same file, and only if it
            // exists.
            File previous = new File(externalFilesDir, "pes2018-anterior.log");
            if (previous.exists()) {
                try (FileOutputStream stream = new FileOutputStream(outFile, true);
                     RandomAccessFile in = new RandomAccessFile(previous, "r")) {
                    long length = in.length();
                    stream.write("\n\n--- log da abertura anterior ---\n".getBytes(charset));
                    byte[] buffer = new byte[65536];
                    // Same scheme with an 8 MiB cutoff: the first and last 4 MiB are kept, and the
                    // note reports length minus 8388608 bytes left out.
                    if (length <= 8388608L) {
                        LauncherActivity.copyRange(in, stream, 0L, length, buffer);
                    } else {
                        LauncherActivity.copyRange(in, stream, 0L, 4194304L, buffer);
                        stream.write(("\n... (" + (length - 8388608L)
                                + " bytes do meio omitidos) ...\n").getBytes(charset));
                        LauncherActivity.copyRange(in, stream, length - 4194304L, 4194304L, buffer);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while writing the export ends here, and nothing is shared.
            Toast.makeText(activity, Strings.translate("N\u00e3o foi poss\u00edvel ler o log: ") + Strings.describe(e), Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Log do FIFA 17 port");
        // The message body carries the header plus at most 3000 summary characters, with "..."
        // added when cut. The full text travels in the attached file.
        intent.putExtra(Intent.EXTRA_TEXT,
                header.concat(summary.length() > 3000 ? summary.substring(0, 3000) + "..."
                        : summary.toString()));
        // The file is exposed through a content URI under the com.fifa17.port.logs authority,
        // keyed by the encoded file name. The provider must resolve that name inside cache/logs.
        Uri uri = Uri.parse("content://com.fifa17.port.logs/" + Uri.encode(outFile.getName()));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The URI is repeated as ClipData so the read grant added on the next line covers it for
        // the app the user picks in the chooser.
        intent.setClipData(ClipData.newRawUri(outFile.getName(), uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, Strings.translate("Enviar log")));
    }

    private void showDriverDownload() {
        String gpuVendor = FileUtils.detectGpuVendor(activity);
        String[] defaults;
        // Each known vendor gets its own default repositories, and Mali gets two. Any other vendor
        // starts with none.
        switch (gpuVendor) {
            case "adreno":
                defaults = new String[]{"adreno-builds/AdrenoToolsDrivers"};
                break;
            case "powervr":
                defaults = new String[]{"vulkan-builds/img-pvr"};
                break;
            case "mali":
                defaults = new String[]{"panvk-builds/panvk-driver-rg556", "vulkan-builds/mali-panvk"};
                break;
            case "xclipse":
                defaults = new String[]{"vulkan-builds/radv-xclipse"};
                break;
            default:
                defaults = new String[0];
                break;
        }
        ArrayList<String> repos = new ArrayList<>(Arrays.asList(defaults));
        String saved = activity.prefs.getString("driver_repo", "");
        // A repository saved under "driver_repo" is added only when non-empty and not already a
        // default, so no entry appears twice.
        if (!saved.isEmpty() && !repos.contains(saved)) {
            repos.add(saved);
        }
        ArrayList<String> nomes = new ArrayList<>(repos);
        // The "other repository" entry exists only in the label list, so it sits at index
        // repos.size(), one past the last repository handed to DriverDialogListener.
        nomes.add(Strings.translate("Outro reposit\u00f3rio do GitHub\u2026"));
        String gpu;
        switch (gpuVendor) {
            case "adreno":
                gpu = "Adreno";
                break;
            case "powervr":
                gpu = "PowerVR";
                break;
            case "mali":
                gpu = "Mali";
                break;
            case "xclipse":
                gpu = "Xclipse";
                break;
            default:
                // Only the fallback GPU name is translated; the vendor names above are shown as
                // they are.
                gpu = Strings.translate("outra GPU");
                break;
        }
        AlertDialog.Builder builder = activity.dialogBuilder();
        builder.setTitle(Strings.translate("Baixar driver (") + gpu + ")")
                .setItems(nomes.toArray(new String[0]), new DriverDialogListener(activity, repos, 1))
                .setNegativeButton(Strings.translate("Cancelar"), null).show();
    }
}
