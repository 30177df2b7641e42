/*
 * Robolectric tests of LauncherActivity's patch import and of the patch dialog. The default locale
 * is set to Brazilian Portuguese, and the asserted texts are Portuguese. The zip helper builds an
 * archive in a new temporary folder. importFile hands that archive to the activity as the result
 * of request 6, then polls the main looper until a new dialog whose title starts with "PATCH"
 * appears. Each test then checks the outcome through PatchUtils.listPatches (name, on/off flag,
 * file count) and through the folders on disk, where a switched-off patch sits under a name ending
 * in ".off".
 */
package com.melbetec.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PatchTest {
    private LauncherActivity activity;

    @Before
    public void start() {
        // Set before the activity is built, since every title and message asserted below is the
        // pt-BR text.
        Locale.setDefault(new Locale("pt", "BR"));
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    private File zip(String name, String... entries) throws Exception {
        // Each call gets its own new temp directory, so archives never collide, and the archive's
        // file name is kept, which the import turns into the patch's folder name.
        File file = new File(Files.createTempDirectory("patch").toFile(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Each entry's bytes are its own name, so every entry is a non-empty file; with no
                // entries, as in zip("vazio.zip"), a valid but empty archive is written.
                out.write(entry.getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return file;
    }

    /** Picks the file as request 6 does and waits for the import's result dialog. */
    private AlertDialog importFile(File file) throws Exception {
        // The dialog showing beforehand is remembered, so an older "PATCH" dialog still on screen
        // cannot end the wait.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.onActivityResult(6, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The result comes later than the call, so this polls up to 200 rounds with 50 ms sleeps
        // (about 10 s) before failing.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            CharSequence title = latest == null ? null : shadowOf(latest).getTitle();
            // Matching only the "PATCH" prefix accepts both "PATCH INSTALADO" and "PATCH NÃO
            // INSTALADO", so one helper serves success and failure.
            if (latest != before && title != null && title.toString().startsWith("PATCH")) {
                return latest;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no result dialog");
    }

    @Test
    public void importingAPatchZipInstallsItSwitchedOn() throws Exception {
        AlertDialog result = importFile(zip("Brasileirao.zip", "data/a.bin", "data/b.bin"));
        assertEquals("PATCH INSTALADO", shadowOf(result).getTitle().toString());
        // The imported patch is the first entry of the list; the failure test shows the list is
        // empty when nothing was installed.
        FolderSummary patch = (FolderSummary) PatchUtils.listPatches(activity).get(0);
        // The folder name goes through sanitizeFolderName, whose pattern is one of the hidden literals:
        // replaceAll("", "_") puts a "_" around every character.
        assertEquals("_B_r_a_s_i_l_e_i_r_a_o_", patch.name);
        // A freshly imported patch comes in switched on; the toggle test below shows that "off"
        // means a folder ending in ".off".
        assertTrue(patch.selected);
        // Two archive entries give a file count of 2, and the entries' paths are kept under the
        // patch folder.
        assertEquals(2, patch.fileCount);
        assertTrue(new File(patch.folder, "data/b.bin").isFile());
    }

    @Test
    public void aFailedImportShowsPatchNotInstalled() throws Exception {
        // An archive with no entries is refused; the message names the picked file, and
        // listPatches staying empty shows no folder is left behind.
        AlertDialog result = importFile(zip("vazio.zip"));
        assertEquals("PATCH NÃO INSTALADO", shadowOf(result).getTitle().toString());
        assertEquals("vazio.zip: não há arquivos para instalar.", shadowOf(result).getMessage().toString());
        assertTrue(PatchUtils.listPatches(activity).isEmpty());
    }

    /** A picked default.xexp goes to the title update install (UpdateTask 4), which refuses this one. */
    @Test
    public void pickedDefaultXexpGoesToTheTitleUpdateInstall() throws Exception {
        File xexp = new File(Files.createTempDirectory("tu").toFile(), "default.xexp");
        // A file with the expected name but not the expected content, so the install refuses it
        // with the message checked below.
        Files.write(xexp.toPath(), "XEX2 outro".getBytes("UTF-8"));
        Views.tap(activity, "Já tenho o jogo");
        Views.tap(activity, "Escolher arquivo do jogo");
        // The pick request the activity started is captured, so the result is delivered with that
        // request's own code instead of a guessed one.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xexp)));
        // The refusal dialog shows up after the install work ends, so the main looper is run until
        // its title appears.
        Views.waitFor(() -> "Atualização não instalada".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("este não é o default.xexp"));
    }

    /** The patch's dialog (UiTask 5, opened from the patches list) switches it off, then removes it. */
    @Test
    public void patchDialogTogglesAndRemoves() throws Exception {
        // The patch is made by hand straight in the patch directory, with a plain folder name that
        // listPatches reports as switched on.
        File folder = new File(PatchUtils.getPatchDir(activity), "Liga");
        assertTrue(new File(folder, "data").mkdirs());
        Files.write(new File(folder, "data/x.bin").toPath(), new byte[]{1, 2, 3});

        // UiTask mode 5 opens the patch's dialog; its positive button switches the patch off.
        new UiTask(activity, PatchUtils.listPatches(activity).get(0), 5).run();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        FolderSummary off = (FolderSummary) PatchUtils.listPatches(activity).get(0);
        assertFalse(off.selected);
        assertEquals("Liga", off.name);
        // Switching off renames the folder to "Liga.off", while the reported name stays "Liga".
        assertTrue(new File(folder.getParentFile(), "Liga.off").isDirectory());

        new UiTask(activity, off, 5).run();
        // On the switched-off patch, the neutral button removes it, which leaves the list empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PatchUtils.listPatches(activity).isEmpty());
    }
}
