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
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowToast;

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
        // What the phone would report about its GPU, read back by FileUtils.detectGpuRenderer.
        activity.getSharedPreferences("", 0).edit().putString("gpu_renderer", "Adreno (TM) 740").commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void repositoryListsOnlyItsZipAssets() {
        AlertDialog list = openReleases(0);
        CharSequence[] items = shadowOf(list).getItems();
        // The glibc build and the checksum file of the release are left out.
        assertEquals(1, items.length);
        assertTrue(items[0].toString().startsWith("turnip_v25.0.0  [Turnip v25.0.0]"));
    }

    @Test
    public void pickedReleaseIsDownloadedInstalledAndCanBeUsed() {
        AlertDialog list = openReleases(0);
        shadowOf(list).clickOnItem(0);
        AlertDialog installed = waitForDialog(list, "Driver instalado");
        ArrayList<?> drivers = FileUtils.listGpuDrivers(activity);
        assertEquals(1, drivers.size());
        DriverEntry driver = (DriverEntry) drivers.get(0);
        assertEquals("Turnip", driver.name);
        assertTrue(new File(FileUtils.getDriversDir(activity), driver.folderName + "/libvulkan_freedreno.so").isFile());
        installed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(driver.folderName, activity.getActiveDriver().folderName);
    }

    @Test
    public void driverZipImportedFromAFile() throws IOException {
        new ActivityAction(activity, 25).run();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(site, ZIP))));
        waitForDialog(before, "Driver instalado");
        assertEquals("Turnip", ((DriverEntry) FileUtils.listGpuDrivers(activity).get(0)).name);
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
    public void repositoryErrorsAreShown() throws IOException {
        activity.startDriverDownload("ninguem/nada");
        assertTrue(messageOf(waitForDialog(null, "Não foi possível ler as releases")).contains("404"));

        writeReleases("ninguem/sem-zip", "notas.txt", "https://github.com/ninguem/sem-zip/notas.txt");
        activity.startDriverDownload("ninguem/sem-zip");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Nenhum .zip nas releases de ninguem/sem-zip"));

        writeReleases("ninguem/sumiu", "sumiu.zip", "https://github.com/ninguem/sumiu/sumiu.zip");
        activity.startDriverDownload("ninguem/sumiu");
        AlertDialog list = waitForDialog(null, "ninguem/sumiu");
        shadowOf(list).clickOnItem(0);
        assertTrue(messageOf(waitForDialog(list, "Não foi possível baixar sumiu.zip")).contains("404"));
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

    private DriverEntry install() throws IOException {
        try (java.io.InputStream in = new java.io.FileInputStream(new File(site, ZIP))) {
            return FileUtils.importDriver(activity, in, "turnip_v25.0.0.zip");
        }
    }

    private void clickMenu(int item) {
        new ActivityAction(activity, 20).run();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void writeReleases(String repo, String asset, String url) throws IOException {
        File file = new File(site, "api.github.com/repos/" + repo + "/releases");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("[{\"tag_name\":\"v1\",\"assets\":[{\"name\":\"" + asset
                + "\",\"size\":10,\"browser_download_url\":\"" + url + "\"}]}]").getBytes(StandardCharsets.UTF_8));
    }

    private AlertDialog openRepoChoice() {
        new ActivityAction(activity, 26).run();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog openReleases(int repo) {
        AlertDialog repos = openRepoChoice();
        assertEquals(REPO, shadowOf(repos).getItems()[repo].toString());
        shadowOf(repos).clickOnItem(repo);
        return waitForDialog(repos, REPO);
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
