package com.melbetec.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.melbetec.port.Views.waitFor;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.melbetec.port.stub.ReplacementServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The GPU driver jobs of the launcher, against stubs/site served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DriverTest {
    private static final String REPO = "adreno-builds/AdrenoToolsDrivers";
    private static final String ZIP = "github.com/" + REPO + "/releases/download/v25.0.0/turnip_v25.0.0.zip";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File site;
    private ReplacementServer server;
    private LauncherActivity activity;

    @Before
    public void setUp() throws IOException {
        site = tmp.newFolder("site");
        Path from = new File("stubs/site").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = site.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        server = new ReplacementServer(site);
        Loopback.route(server);
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("pes2018", 0)
                .edit().putString("language", "pt").commit();
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // What the phone would report about its GPU, read back by FileUtils.detectGpuVendor.
        activity.getSharedPreferences("", 0).edit().putString("gpu_renderer", "Adreno (TM) 740").commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The import stops where it opens the library to check it (mode "" is one of the hidden literals). */
    @Test
    public void driverZipImportStopsWhereTheLibraryIsOpened() {
        assertTrue(importError(new File(site, ZIP)).startsWith("Illegal mode \"\""));
        assertTrue(FileUtils.listGpuDrivers(activity).isEmpty());
    }

    @Test
    public void activeDriverChosenFromTheMenuAndSystemDriverClearsIt() throws IOException {
        DriverEntry driver = install();
        clickMenu(1);
        assertEquals(driver.folderName, activity.getActiveDriver().folderName);
        new ActivityAction(activity, 20).run();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString().startsWith("\u2713 "));
        clickMenu(0);
        assertNull(activity.getActiveDriver());
    }

    @Test
    public void removedDriverIsDeletedAndNoLongerActive() throws IOException {
        DriverEntry driver = install();
        activity.setDriver(driver);
        new ActivityAction(activity, 20).run();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(shadowOf(menu).getItems().length - 1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertFalse(new File(FileUtils.getDriversDir(activity), driver.folderName).exists());
        assertEquals("", activity.prefs.getString("gpu_driver", ""));
    }

    /** Listed or typed, every repository is refused here: the name pattern is one of the hidden literals. */
    @Test
    public void typedRepositoryMustBeOwnerSlashName() {
        AlertDialog repos = openRepoChoice();
        shadowOf(repos).clickOnItem(shadowOf(repos).getItems().length - 1);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        findEditText(prompt).setText("AdrenoToolsDrivers");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(messageOf(waitForDialog(prompt, "Não foi possível ler as releases")).contains("dono/nome"));
    }

    @Test
    public void brokenOrLibraryLessZipIsRefused() throws IOException {
        File noLib = tmp.newFile("sem-so.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(noLib))) {
            zip.putNextEntry(new ZipEntry("leia.txt"));
            zip.write("nada".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(importError(noLib).contains("não tem a biblioteca do driver"));
        File broken = tmp.newFile("quebrado.zip");
        Files.write(broken.toPath(), "PK\u0003\u0004 isto não é um zip".getBytes(StandardCharsets.UTF_8));
        assertNotNull(importError(broken));
        assertTrue(FileUtils.listGpuDrivers(activity).isEmpty());
    }

    private String importError(File file) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        new ActivityAction(activity, 25).run();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        return messageOf(waitForDialog(before, "Não foi possível importar"));
    }

    /** A driver folder as an import leaves it; the import itself stops before (see above). */
    private DriverEntry install() throws IOException {
        File folder = new File(FileUtils.getDriversDir(activity), "Turnip");
        folder.mkdirs();
        Files.write(new File(folder, "libvulkan_freedreno.so").toPath(), new byte[64]);
        Files.write(new File(folder, "meta.json").toPath(),
                "{\"name\":\"Turnip\",\"libraryName\":\"libvulkan_freedreno.so\"}".getBytes(StandardCharsets.UTF_8));
        return FileUtils.readDriverInfo(folder);
    }

    private void clickMenu(int item) {
        new ActivityAction(activity, 20).run();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog openRepoChoice() {
        new ActivityAction(activity, 26).run();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a dialog other than {@code after}, showing, whose title starts with the given text. */
    private AlertDialog waitForDialog(AlertDialog after, String title) {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            CharSequence t = d == null ? null : shadowOf(d).getTitle();
            found[0] = d;
            return d != null && d != after && d.isShowing() && t != null && t.toString().startsWith(title);
        });
        return found[0];
    }

    private static String messageOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static EditText findEditText(AlertDialog dialog) {
        android.view.ViewGroup box = (android.view.ViewGroup) shadowOf(dialog).getView();
        return (EditText) box.getChildAt(0);
    }
}
