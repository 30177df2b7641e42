/*
 * Robolectric tests of the launcher activity, from first-run setup and the background video
 * through page switching, file pickers, imports, patches, editors and dialogs to the config.txt
 * file written before the game starts. setUp builds a new launcher before every test, so each one
 * starts on the home page. Many actions are reached through numbered commands: ActivityAction and
 * LauncherClickListener each take a code, and the same number means different things in the two,
 * as code 9 shows. Buttons are found by their Portuguese label passed through Localizer.localize,
 * so taps match whatever language is in effect.
 */
package com.melbetec.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Rebuilt in setUp before every test.
     */
    private LauncherActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    @Test
    public void opensOnHomeWithSetupOverlayOnFirstRun() {
        // A first run must open on page 0 with the setup overlay showing and some description text
        // filled in.
        assertEquals(0, activity.currentPage);
        assertNotNull(activity.setupOverlay);
        assertTrue(activity.descriptionText.getText().length() > 0);
        // Action 6 completes setup: the overlay is removed and setup_done is saved as true.
        new ActivityAction(activity, 6).run();
        assertNull(activity.setupOverlay);
        assertTrue(activity.prefs.getBoolean("setup_done", false));
    }

    @Test
    public void backdropBehindThePagesAndTheDefaultVideoPlays() {
        // The backdrop has to be the root's first child so the pages draw over it.
        assertTrue(activity.rootView.getChildAt(0) instanceof BackdropView);
        BackgroundPlayer video = activity.backgroundVideo;
        // With no background chosen, the player's source is the app's bundled raw video resource.
        assertEquals(Uri.parse("android.resource://" + activity.getPackageName() + "/" + com.fifa17.port.R.raw.launcher_bg), video.uri);
        MediaPlayer[] player = new MediaPlayer[1];
        // Captures the MediaPlayer that Robolectric creates, since the launcher does not hand it
        // out.
        ShadowMediaPlayer.setCreateListener((made, shadow) -> player[0] = made);
        // Registers the source with a 1000 ms duration and no preparation delay; the shadow player
        // cannot prepare a source it has no media info for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, video.uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Robolectric gives a TextureView no surface: hand the player the one Android would.
        video.onSurfaceTextureAvailable(new SurfaceTexture(0), 160, 90);
        // Runs the posted prepare and start so the player is playing when it is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(player[0].isPlaying());
    }

    @Test
    public void pagesSwitch() {
        // Each page from 0 to 4 must become current and put at least one view into the container.
        for (int page = 0; page <= 4; page++) {
            activity.showPage(page);
            assertEquals(page, activity.currentPage);
            assertTrue(activity.pageContainer.getChildCount() > 0);
        }
        // Listener code 13 goes home and code 14 opens the game page; these codes work with a null
        // view.
        new LauncherClickListener(activity, 13).onClick(null);
        assertEquals(0, activity.currentPage);
        new LauncherClickListener(activity, 14).onClick(null);
        assertEquals(1, activity.currentPage);
        // Tools has its own Voltar home; the status line leads from home to the game page.
        Views.tap(activity, Localizer.localize("Ferramentas"));
        Views.tap(activity, Localizer.localize("Voltar"));
        assertEquals(0, activity.currentPage);
        // The status line is found by its own current text, and tapping it from home must open the
        // game page.
        Views.tap(activity, activity.statusText.getText().toString());
        assertEquals(1, activity.currentPage);
    }

    @Test
    public void pickersUseTheirRequestCodes() {
        // Action 0 must ask for result code 6 and action 1 for code 7; each check reads the start
        // made by the action just before it.
        new ActivityAction(activity, 0).run();
        assertEquals(6, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        new ActivityAction(activity, 1).run();
        assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // The game folder, from the install page (which closes) and from the game page.
        Views.tap(activity, Localizer.localize("Escolher pasta do jogo"));
        assertEquals(4, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(activity.setupOverlay);
        Views.tap(activity, Localizer.localize("Jogo"));
        Views.tap(activity, Localizer.localize("Escolher pasta do jogo"));
        assertEquals(4, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void failingImportShowsError() throws Exception {
        // Three arbitrary bytes are not a valid zip, so the import must fail.
        File bad = File.createTempFile("nao-patch", ".zip");
        Files.write(bad.toPath(), new byte[]{1, 2, 3});
        new ActivityAction(activity, 0).run();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Hands the file back as the picker's result, which starts the import behind a busy
        // dialog.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bad)));
        AlertDialog busy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(busy.isShowing());
        // The loop sleeps 50 ms and runs posted main-thread work each round until the busy dialog
        // closes or 10 s have passed.
        long end = System.currentTimeMillis() + 10000;
        while (busy.isShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // ImportResultRunnable closes the busy dialog and reports the failure.
        assertFalse(busy.isShowing());
        // Either a new alert dialog or a toast counts as the error report.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != busy || ShadowToast.getLatestToast() != null);
    }

    @Test
    public void togglesPatches() {
        Views.tap(activity, Localizer.localize("Jogo"));
        Views.tap(activity, Localizer.localize("Gerenciar patches"));
        // Desligar must save patches_on as false and end the status line with the translated
        // patches-off text.
        Views.tap(activity, Localizer.localize("Desligar"));
        assertFalse(activity.prefs.getBoolean("patches_on", true));
        assertTrue(activity.statusText.getText().toString().endsWith(Localizer.localize("Patches desligados")));
    }

    @Test
    public void hidesOverlayAndPanel() {
        View overlay = activity.overlayView;
        // Fechar must hide the launcher overlay.
        Views.tap(activity, Localizer.localize("Fechar"));
        assertEquals(View.GONE, overlay.getVisibility());
        Views.tap(activity, Localizer.localize("Configura\u00e7\u00f5es"));
        View page = activity.panelView;
        // Ver o fundo on the Settings page must hide the page panel so the background shows.
        Views.tap(activity, Localizer.localize("Ver o fundo"));
        assertEquals(View.GONE, page.getVisibility());
    }

    /** With no app for links, each link on the About page shows its toast. */
    @Test
    public void aboutLinksShowAToastWithoutABrowser() {
        // Makes starting an activity fail when no app handles the intent, which is the case where
        // the page falls back to a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        Views.tap(activity, Localizer.localize("Sobre"));
        String channel = "https://video.example/@channel";
        // Each pair holds a label to tap, translated before use, and the toast text expected after
        // the tap.
        String[][] links = {{channel, channel}, {"ABRIR O CANAL", channel},
                {"Seja membro do canal", "https://video.example/channel/port-author/join"},
                {"Loja", "Nenhum navegador para abrir o link."}};
        int toasts = ShadowToast.shownToastCount();
        for (String[] link : links) {
            Views.tap(activity, Localizer.localize(link[0]));
            // Exactly one more toast must appear per tap.
            assertEquals(++toasts, ShadowToast.shownToastCount());
            assertEquals(Localizer.localize(link[1]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void backgroundChoiceSwitches() {
        // Action 8 lists the background choices; item 2 must save none as bg_mode and tag the root
        // view with it.
        new ActivityAction(activity, 8).run();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(2);
        assertEquals("none", activity.prefs.getString("bg_mode", ""));
        assertEquals("none", activity.rootView.getTag());
        new ActivityAction(activity, 8).run();
        // Item 1 asks for a video file, and the returned content address must be saved as bg_mode.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/video.mp4")));
        assertEquals("content://x/video.mp4", activity.prefs.getString("bg_mode", ""));
    }

    @Test
    public void opensEditors() {
        // Action codes 9, 10 and 11 must each start an editor activity; action 9 here is not
        // listener code 9, which starts the game.
        new ActivityAction(activity, 9).run();
        assertEquals(ControlsEditorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        new ActivityAction(activity, 10).run();
        assertEquals(HudEditorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        new ActivityAction(activity, 11).run();
        assertEquals(ControllerMapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dialogsOpen() {
        // Each of these action codes must show an alert dialog; dismissing it makes sure the next
        // check sees a newly shown one.
        for (int code : new int[]{7, 12, 17, 18, 19}) {
            new ActivityAction(activity, code).run();
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        activity.showPatchesDialog();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void launchWritesConfigAndStartsGame() throws Exception {
        // A render scale of 1.5 must reach config.txt as its own line and read back as 1080p.
        activity.prefs.edit().putString("render_scale", "1.5").apply();
        // Listener code 9 must write config.txt into the external files folder and then start the
        // game activity.
        new LauncherClickListener(activity, 9).onClick(null);
        File config = new File(activity.getExternalFilesDir(null), "config.txt");
        assertTrue(new String(Files.readAllBytes(config.toPath())).contains("PES_RENDER_SCALE=1.5"));
        assertEquals("1080p", HudRenderer.readRenderScale(activity));
        assertEquals(PesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A list row and an on/off row whose row 1 means on, picked on the Settings page, stay chosen and reach config.txt. */
    @Test
    public void settingsPickedOnThePageReachTheGame() throws Exception {
        activity.settingsTab.performClick();
        // Picks 2 in the crowd row and Ligado in the fixed-stick row, one a list row and the other
        // an on/off row.
        tapInRow(activity, "Torcida", "2");
        tapInRow(activity, "Anal\u00f3gico fixo", "Ligado");
        activity.showPage(0);
        // The home page's JOGAR button must write config.txt before the game starts.
        Views.find(activity.pageContainer, Strings.translate("JOGAR")).performClick();
        String config = new String(Files.readAllBytes(new File(activity.getExternalFilesDir(null), "config.txt").toPath()));
        // The trailing newline makes each match a whole value, so a value of 2 cannot also match a
        // longer number.
        assertTrue(config.contains("PES_NR_CROWD=2\n"));
        assertTrue(config.contains("PES_STICK_FIXED=1\n"));
        // A new launcher must still show Ligado as the chosen option in that row, checked by its
        // exact text colour.
        LauncherActivity restarted = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        restarted.settingsTab.performClick();
        View row = (View) Views.find(restarted.pageContainer, Strings.translate("Anal\u00f3gico fixo")).getParent();
        assertEquals(-14869478, ((TextView) Views.find(row, Strings.translate("Ligado"))).getCurrentTextColor());
    }

    private static void tapInRow(LauncherActivity launcher, String label, String choice) {
        // The label's parent is taken as the row, so a choice text that other rows share only
        // matches inside this one.
        View row = (View) Views.find(launcher.pageContainer, Strings.translate(label)).getParent();
        Views.find(row, Strings.translate(choice)).performClick();
    }

    /** With no profile saved, a start takes the preset of the GPU's tier, once. */
    @Test
    public void firstStartTakesTheProfileOfTheGpuTier() {
        // Removing both values makes this count as a start with no saved profile.
        activity.prefs.edit().remove("render_scale").remove("fps_limit").commit();
        // The GPU name is stored in a separate preferences file that the launcher reads when it
        // starts.
        activity.getSharedPreferences("", 0).edit().putString("gpu_renderer", "Adreno (TM) 610").commit();
        // For this GPU's tier, the saved profile must be a render scale of 0.75 and a limit of 30.
        LauncherActivity started = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals("0.75", started.prefs.getString("render_scale", null));
        assertEquals("30", started.prefs.getString("fps_limit", null));
        // A second start with another GPU name must leave the saved 0.75 in place, because a
        // profile now exists.
        activity.getSharedPreferences("", 0).edit().putString("gpu_renderer", "Adreno (TM) 740").commit();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals("0.75", started.prefs.getString("render_scale", null));
    }
}
