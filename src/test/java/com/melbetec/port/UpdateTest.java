/*
 * Robolectric tests of the app-update flow in UpdateManager. The loopback server serves a
 * temporary copy of the stubs' version file, which a test may rewrite. UpdateManager keeps its
 * state in static fields, so setUp resets them before each activity is built, and tearDown closes
 * the server. The tests drive the update overlay by its button texts and use Views.waitFor to wait
 * for the overlay, the status text or a dialog. They cover the start-up panel, a manual check,
 * code entry, APK verification and the installer's result.
 */
package com.melbetec.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.melbetec.port.Views.find;
import static com.melbetec.port.Views.waitFor;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melbetec.port.stub.ReplacementServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app update: check, the code gate (its stand-in always refuses), the APK check and the install status. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ReplacementServer server;
    private File versionFile;
    private LauncherActivity activity;

    @Before
    public void setUp() throws IOException {
        RuntimeEnvironment.getApplication().getSharedPreferences("pes2018", 0)
                .edit().putString("language", "pt").commit();
        File site = tmp.newFolder("site");
        versionFile = new File(site, "updates.example/fifa17/versao.json");
        versionFile.getParentFile().mkdirs();
        // Copied into the temp site, so a test can overwrite the version file without touching
        // stubs/site.
        Files.copy(new File("stubs/site/updates.example/fifa17/versao.json").toPath(), versionFile.toPath());
        server = new ReplacementServer(site);
        // Routing is set before the activity is built, so its start-up check reaches this server.
        Loopback.route(server);
        // These static fields outlive each activity, so without this reset one test's panel, code
        // or install state would leak into the next.
        UpdateManager.updateInfo = null;
        UpdateManager.overlay = null;
        UpdateManager.clipboardWatcher = null;
        UpdateManager.installPending = false;
        UpdateManager.updateState = 0;
        UpdateManager.errorMessage = null;
        UpdateManager.codeText = "";
        UpdateManager.apkFile = null;
        UpdateManager.downloader = null;
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void newVersionOpensThePanelAtStart() {
        // The server's version is newer than the installed one, so the panel opens on its own at
        // start with the notes from the version file.
        waitFor(() -> UpdateManager.overlay != null);
        assertNotNull(find(UpdateManager.overlay, "Nova versão: 1.1"));
        assertNotNull(find(UpdateManager.overlay, "Correções no áudio e nos controles."));
        find(UpdateManager.overlay, "DEPOIS").performClick();
        // "DEPOIS" closes the panel and clears the overlay field.
        assertEquals(null, UpdateManager.overlay);
    }

    @Test
    public void checkSaysTheInstalledVersionIsTheNewest() throws IOException {
        // Version 1 on the server makes the installed version the newest.
        Files.write(versionFile.toPath(), "{\"versao\": 1}".getBytes(StandardCharsets.UTF_8));
        // setUp does not reset this flag, so it is cleared here before the manual check,
        // ActivityAction 16.
        UpdateManager.updateRunning = false;
        new ActivityAction(activity, 16).run();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Esta é a versão mais nova"));
    }

    @Test
    public void typedCodeIsCheckedAndTheServersRefusalShown() {
        waitFor(() -> UpdateManager.overlay != null);
        find(UpdateManager.overlay, "JÁ TENHO O CÓDIGO").performClick();
        // "abc" fails the local format check, so the status text is set at once, without a server
        // call.
        UpdateManager.codeInput.setText("abc");
        find(UpdateManager.overlay, "ATUALIZAR").performClick();
        assertEquals("Código inválido. Confira e tente de novo.", UpdateManager.statusView.getText().toString());
        UpdateManager.codeInput.setText("abcd-2345");
        find(UpdateManager.overlay, "ATUALIZAR").performClick();
        // A well-formed code goes to the server; the wait ends once updateState is back at 0 and
        // the server's refusal is shown.
        waitFor(() -> UpdateManager.updateState == 0 && UpdateManager.statusView != null
                && UpdateManager.statusView.getText().toString().startsWith("Este código venceu."));
        // The typed code is stored upper-cased, "abcd-2345" becoming "ABCD-2345".
        assertEquals("ABCD-2345", activity.prefs.getString("update_code", ""));
    }

    @Test
    public void apkThatIsNotTheOfficialUpdateIsRefused() throws IOException {
        File apk = tmp.newFile("FIFA17-2.apk");
        Files.write(apk.toPath(), "não é um apk".getBytes(StandardCharsets.UTF_8));
        StateInfo state = new StateInfo();
        state.size = 2;
        try {
            // verifyApk receives a file that is not a package, and must reject it with an
            // IOException carrying the message checked below.
            Downloader.verifyApk(activity, apk, state);
            fail();
        } catch (IOException e) {
            assertEquals("o arquivo baixado não é a atualização oficial.", e.getMessage());
        }
    }

    @Test
    public void downloadedApkGoesToThePackageInstallerAndAFailureIsShown() throws IOException {
        waitFor(() -> UpdateManager.overlay != null);
        // The installer must be allowed to request installs, or the install would not reach the
        // package installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateManager.apkFile = tmp.newFile("FIFA17-2.apk");
        UpdateManager.installPending = true;
        // With apkFile set and installPending true, refresh shows the panel's "INSTALAR" button,
        // as if the download had finished.
        UpdateManager.refresh(activity, false);
        find(UpdateManager.overlay, "INSTALAR").performClick();
        // The test installer refuses the commit; its status comes back to StatusReceiver through the PendingIntent.
        waitFor(() -> UpdateManager.statusView != null
                && UpdateManager.statusView.getText().toString().startsWith("O Android não instalou a atualização"));
        // Asked only now: the package manager makes its installer lazily, without a lock, so asking while the
        // install thread makes it can leave this test a second, empty installer.
        assertEquals(1, activity.getPackageManager().getPackageInstaller().getAllSessions().size());
    }
}
