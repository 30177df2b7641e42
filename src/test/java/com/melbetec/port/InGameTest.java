/*
 * Robolectric tests that start the in-game activity with files and preferences prepared in
 * advance. They drive it with touches, key events and a fake input device, then check what reaches
 * the native engine stub, the HUD overlay's sprite data and the pause menu. Every test calls
 * start, which pauses the choreographer, saves Portuguese as the language, builds the activity and
 * gives both views a fixed 1600 by 900 size. Any file the activity reads must be written before
 * start. The engine stub's members are static, and the assertions read them directly.
 */
package com.melbetec.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melbetec.port.stub.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class InGameTest {
    /**
     * The Robolectric application; its external files folder is where write puts the files the
     * activity reads when it starts.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Creates or overwrites the named file in the app's external files folder, so tests must call
     * it before start for the activity to see it.
     */
    private void write(String name, String text) throws Exception {
        try (FileWriter out = new FileWriter(new File(context.getExternalFilesDir(null), name))) {
            out.write(text);
        }
    }

    // As LauncherActivity.writeConfigAndLaunch starts it.
    private PesActivity start() {
        // HudOverlayView reposts its frame callback every frame; frames run only as the clock moves.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // Saved before the activity is built so its texts come out in Portuguese, which the menu
        // test relies on when it looks for CONTINUAR.
        context.getSharedPreferences("pes2018", 0).edit().putString("language", "pt").commit();
        PesActivity activity = Robolectric.buildActivity(PesActivity.class,
                new Intent(context, PesActivity.class)).setup().get();
        // Advances the paused clock by 20 ms so posted startup work and pending frame callbacks
        // get a chance to run.
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        // A fixed size for both views lets the tests place touches at fractions of the screen and
        // know which pixels they land on.
        activity.overlayView.layout(0, 0, 1600, 900);
        activity.gameView.layout(0, 0, 1600, 900);
        return activity;
    }

    /**
     * Builds a single-pointer event with equal down and event times and no meta state; callers
     * pass pixel coordinates, not fractions.
     */
    private static MotionEvent touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    /**
     * Depth-first, pre-order search returning the first view of the type whose text contains the
     * given text, or the first of the type when text is null. With a text the type must be a
     * TextView kind, because the view is cast to TextView. Returns null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().contains(text))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) view).getChildCount(); k++) {
                T found = find(((ViewGroup) view).getChildAt(k), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void gameShowsTouchControlsAndHudValues() throws Exception {
        // ON 1 turns the HUD on and ITEMS names the values it shows; the file has to exist before
        // start reads it.
        write("hud.txt", "ON 1\nITEMS FPS,RAM,RES\n");
        PesActivity activity = start();
        HudOverlayView overlay = activity.overlayView;
        // Runs one frame by hand, since the paused choreographer does not, so the sprite list and
        // stats are filled before the checks.
        overlay.doFrame(0);
        // scale marker plus 14 controls, LB hidden by default
        assertEquals(8 * 14, overlay.spriteCount);
        assertTrue(overlay.stats.ram >= 0);
        assertEquals("720p", overlay.stats.resolution);
        assertTrue(HudRenderer.formatValue(3, overlay.stats).endsWith("%"));
        // Draws onto an off-screen bitmap of the views' size, after which the HUD panel's
        // rectangle must be non-empty.
        overlay.draw(new Canvas(Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888)));
        assertFalse(overlay.hudRenderer.panelRect.isEmpty());
    }

    @Test
    public void touchOnAControlReachesTheEngineAndShowsHeld() {
        PesActivity activity = start();
        // Presses at 0.848 x 1600 = 1356.8 and 0.83 x 900 = 747 px, a point the test expects to
        // fall on the A control; the engine stub must then report A as held.
        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0.848f * 1600, 0.83f * 900));
        assertTrue(NativeEngine.isHeld("A"));
        // A frame has to run before the sprite data reflects the press.
        activity.overlayView.doFrame(0);
        // sprite 1 is A: type 0, held flag at offset 5
        assertEquals(0f, activity.overlayView.prevSprites[8], 0f);
        assertEquals(1f, activity.overlayView.prevSprites[8 + 5], 0f);
        // Releasing at the same point must clear the held state again.
        activity.onTouchEvent(touch(MotionEvent.ACTION_UP, 0.848f * 1600, 0.83f * 900));
        assertFalse(NativeEngine.isHeld("A"));
    }

    @Test
    public void savedControlsLayoutIsUsedInGame() throws Exception {
        // One setting per line: OPACITY sets the opacity of the controls, a control name is
        // followed by x, y and scale, and HIDE hides a control by name.
        write("touch_layout.txt", "OPACITY 0.50\nA 0.1000 0.2000 1.50\nHIDE B\n");
        start();
        // Only A's x and scale and B's hidden flag are asserted; the y value is not checked.
        assertEquals(0.1f, NativeEngine.controls.get("A").x, 1e-6);
        assertEquals(1.5f, NativeEngine.controls.get("A").scale, 1e-6);
        assertTrue(NativeEngine.controls.get("B").hidden);
        assertEquals(0.5f, NativeEngine.touchOpacity, 1e-6);
    }

    @Test
    public void menuOpensFromMenuControlAndOpacitySliderSaves() throws Exception {
        PesActivity activity = start();
        // 0.5 x 1600 = 800 and 0.06 x 900 = 54 px, top centre, where the test expects the menu
        // control; the touch must open a dialog.
        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0.5f * 1600, 0.06f * 900));
        Dialog menu = ShadowDialog.getLatestDialog();
        assertNotNull(menu);
        assertTrue(menu.isShowing());
        View root = menu.getWindow().getDecorView();
        // The first seek bar in the menu's view tree is taken as the opacity slider.
        SeekBar bar = find(root, SeekBar.class, null);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        bar.setProgress(45);
        // The listener is called by hand with fromUser true, as a drag would call it; progress 45
        // must give opacity 0.65 at once.
        listener.onProgressChanged(bar, 45, true);
        assertEquals(0.65f, NativeEngine.touchOpacity, 1e-6);
        // The layout file is read only after tracking stops, the point at which the test expects
        // the new opacity to be saved.
        listener.onStopTrackingTouch(bar);
        String saved = new String(Files.readAllBytes(
                new File(context.getExternalFilesDir(null), "touch_layout.txt").toPath()));
        assertTrue(saved, saved.contains("OPACITY 0.65"));
        // Tapping CONTINUAR must close the menu; the 20 ms idle lets the posted dismissal run,
        // after which the activity drops its menu reference.
        find(root, TextView.class, "CONTINUAR").performClick();
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(menu.isShowing());
        assertNull(activity.menuDialog);
    }

    @Test
    public void mappedGamepadDrivesEngineUntilUnplugged() {
        PesActivity activity = start();
        // A mapping slot matched by device descriptor, with element 9 bound to the START button
        // key code.
        Slot slot = new Slot();
        slot.title = "Pad";
        slot.descriptor = "pad-1";
        ControlElement startKey = new ControlElement();
        startKey.code = KeyEvent.KEYCODE_BUTTON_START;
        slot.elements[9] = startKey;
        activity.mappings.add(slot);
        // The fake device gets its descriptor and id through reflection; id 7 is the same device
        // id passed in the key event below.
        InputDevice device = ShadowInputDevice.makeInputDeviceNamed("Pad");
        ReflectionHelpers.setField(device, "mDescriptor", "pad-1");
        ReflectionHelpers.setField(device, "mId", 7);
        // The descriptor pad-1 matches the slot added above, so a state is returned.
        assertNotNull(activity.mappedState(device));
        // The seventh constructor argument is the device id 7, tying the press to the fake pad;
        // START must set bit 6 of the engine's pad buttons, the value 64.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START, 0, 0, 7, 0));
        assertEquals(1 << 6, NativeEngine.padButtons);
        // devicesChanged is static, so the test reads it first and checks for an increase of one
        // rather than a fixed value.
        int changes = PesActivity.devicesChanged;
        // Removing device 7 must clear the pressed buttons and drop the state kept for that id.
        activity.deviceWatcher.onInputDeviceRemoved(7);
        assertEquals(0, NativeEngine.padButtons);
        assertNull(activity.pads.get(7));
        assertEquals(changes + 1, PesActivity.devicesChanged);
    }

    @Test
    public void unmappedPadGetsNoStateAndBackKeyOpensMenu() {
        PesActivity activity = start();
        InputDevice device = ShadowInputDevice.makeInputDeviceNamed("Other");
        ReflectionHelpers.setField(device, "mDescriptor", "other");
        // The descriptor other matches no mapping slot, so no state is made for it.
        assertNull(activity.mappedState(device));
        // Back is sent as a full press, down then up; the activity must open its menu instead of
        // finishing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNotNull(activity.menuDialog);
        assertFalse(activity.isFinishing());
    }
}
