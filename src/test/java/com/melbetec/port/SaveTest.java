/*
 * Robolectric tests of the launcher's save menu (backup, restore, rollback) and of sharing the
 * log. setUp stores Portuguese as the app language, builds the activity and writes a current save
 * reading "atual" under user_data/content. menuItem opens the save menu through ActivityAction 19
 * and clicks a row: 0 backup, 1 restore, 2 rollback. Document-picker requests are answered with
 * receiveResult and a file Uri. waitForDialog then polls for the titled result dialog, because the
 * work finishes later. Restore keeps the old save in content.anterior, and rollback swaps the two
 * folders.
 */
package com.melbetec.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Save backup, restore and rollback from the launcher's save menu, and the shared log. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LauncherActivity activity;
    private File userData;

    @Before
    public void setUp() throws IOException {
        // commit writes the language at once, before the activity is built, so it starts in
        // Portuguese.
        RuntimeEnvironment.getApplication().getSharedPreferences("pes2018", 0)
                .edit().putString("language", "pt").commit();
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Every save path below is relative to this user_data folder in the app's external files.
        userData = new File(activity.getExternalFilesDir(null), "user_data");
        // Every test starts from this current save; "atual" is the value that a rollback, or a
        // failed rollback, must leave in place.
        write(new File(userData, "content/slot/save.bin"), "atual");
    }

    @Test
    public void backupWritesTheSaveToThePickedZip() throws IOException {
        // A second file, so the backup holds two files and its message reads "2 arquivos".
        write(new File(userData, "content/opcoes.bin"), "x");
        menuItem(0);
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The backup asks the system to create a document; the test answers with a temp file's Uri
        // as the user's choice.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        File zip = tmp.newFile("backup.zip");
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        assertEquals("Backup feito: backup.zip (2 arquivos).", messageOf(waitForDialog("Fazer backup (.zip)")));
        try (java.util.zip.ZipFile read = new java.util.zip.ZipFile(zip)) {
            // Entries are stored relative to user_data, for example content/slot/save.bin.
            assertTrue(read.getEntry("content/slot/save.bin") != null);
        }
    }

    @Test
    public void restoreKeepsThePreviousSaveAndRollbackSwapsBack() throws IOException {
        File zip = tmp.newFile("save.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry sits under an extra top folder, yet the restore puts it at
            // content/slot/save.bin, as the next asserts show.
            out.putNextEntry(new ZipEntry("FIFA17/content/slot/save.bin"));
            // No closeEntry: closing the stream in try-with-resources finishes the open entry.
            out.write("novo".getBytes(StandardCharsets.UTF_8));
        }
        restoreFrom(zip);
        // With a single file the message uses the singular, "1 arquivo".
        assertTrue(messageOf(waitForDialog("Instalar save")).startsWith("Save instalado (1 arquivo)."));
        assertEquals("novo", read(new File(userData, "content/slot/save.bin")));
        // The save that was current before the restore is moved to content.anterior, not deleted.
        assertEquals("atual", read(new File(userData, "content.anterior/slot/save.bin")));

        // Rollback swaps the two folders, so after it the values are traded: "atual" is current
        // again and "novo" becomes the previous save.
        menuItem(2);
        assertTrue(messageOf(waitForDialog("Voltar ao save anterior")).startsWith("O save anterior voltou."));
        assertEquals("atual", read(new File(userData, "content/slot/save.bin")));
        assertEquals("novo", read(new File(userData, "content.anterior/slot/save.bin")));
    }

    @Test
    public void failedRollbackPutsTheCurrentSaveBack() throws IOException {
        try {
            // Run directly on the test thread with mode 0, so the failure surfaces as an exception
            // here instead of in a dialog.
            new SaveRollbackTask(activity, 0).run();
            fail("no previous save to go back to");
        } catch (Exception expected) {
            // the swap fails: there is no content.anterior
        }
        // Even when the swap fails, the current save stays readable with its old content.
        assertEquals("atual", read(new File(userData, "content/slot/save.bin")));
    }

    @Test
    public void restoreFromAZipWithoutSaveIsRefused() throws IOException {
        File zip = tmp.newFile("vazio.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Only a directory entry, with no file, so there is nothing to restore.
            out.putNextEntry(new ZipEntry("content/"));
        }
        restoreFrom(zip);
        // The refusal's own text is one of the hidden literals, so only the error's kind is shown.
        assertEquals("Não foi possível: IOException", messageOf(waitForDialog("Instalar save")));
        // The refusal leaves the current save untouched.
        assertEquals("atual", read(new File(userData, "content/slot/save.bin")));
    }

    @Test
    public void sharedLogCarriesSummaryAndCanBeReadThroughItsUri() throws IOException {
        // Only the NativeRender line is copied into the summary section; the full log, starting at
        // "inicio", follows after a blank line.
        write(new File(activity.getExternalFilesDir(null), "pes2018.log"),
                "inicio\nNativeRender: GPU Adreno\nqualquer\n");
        String text = readShared(activity);
        assertTrue(text.contains("--- resumo ---\nNativeRender: GPU Adreno\n\n--- log completo ---\ninicio\n"));
    }

    @Test
    public void largeLogKeepsItsStartAndEnd() throws IOException {
        File log = new File(activity.getExternalFilesDir(null), "pes2018.log");
        log.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(log, "rw")) {
            // 25165824 is 24 MiB (24 × 1048576), so the log is 24 MiB plus 100 bytes; the share
            // drops exactly those 100 middle bytes and keeps 24 MiB of start and end.
            file.setLength(25165824L + 100);
            // A newline at every MiB mark (25 of them, from 0 to 24 MiB) splits the file into
            // lines; all other bytes stay zero.
            for (long at = 0; at < file.length(); at += 1 << 20) {
                file.seek(at);
                file.write('\n');
            }
        }
        String text = readShared(activity);
        assertTrue(text.contains("\n... (100 bytes do meio omitidos) ...\n"));
    }

    private String readShared(LauncherActivity activity) throws IOException {
        // ActivityAction 15 shares the log through a chooser, whose EXTRA_INTENT is the actual
        // send intent carrying the stream Uri.
        new ActivityAction(activity, 15).run();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.fifa17.port.logs", uri.getAuthority());
        // Reading through the content resolver proves the app's provider serves the log text under
        // that Uri.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void restoreFrom(File zip) {
        // Restore first asks for confirmation; only the positive button leads on to the file
        // picker.
        menuItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
    }

    private void menuItem(int item) {
        // ActivityAction 19 opens the save menu as a list dialog, whose rows are clicked by
        // position.
        new ActivityAction(activity, 19).run();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog waitForDialog(String title) {
        // 15 s deadline; each round runs the main looper and sleeps 20 ms, because the backup and
        // restore work ends on another thread.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // A matching title is not enough: the message view must exist and hold text, so a
            // dialog shown before its text is set is not taken.
            if (d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()))
                    && d.findViewById(android.R.id.message) != null
                    && ((TextView) d.findViewById(android.R.id.message)).getText().length() > 0) {
                return d;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
        return null;
    }

    private static String messageOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void write(File file, String text) throws IOException {
        // Parent folders are created first, so nested paths such as content/slot work in a fresh
        // folder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
