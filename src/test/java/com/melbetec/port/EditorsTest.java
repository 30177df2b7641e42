/*
 * Drives three editor screens under Robolectric: the touch controls editor, the HUD editor and the
 * controller mapping screen. Input comes from dispatched touch and key events, direct seek bar
 * listener calls and clicks on buttons found by their visible label. Each helper idles the main
 * looper afterwards, so posted work such as toasts has run before the asserts. Saved state is
 * proved by opening a fresh activity or reloading the config and comparing with the values set
 * before saving.
 */
package com.melbetec.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.melbetec.port.Views.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

    /**
     * The labels click searches for are Portuguese, so the language is stored before each activity
     * is built.
     */
    @Before
    public void portuguese() {
        RuntimeEnvironment.getApplication().getSharedPreferences("pes2018", 0)
                .edit().putString("language", "pt").commit();
    }

    /**
     * find matches by visible text; the label is the assert message, so a missing button names
     * itself in the failure.
     */
    private static void click(Activity activity, String text) {
        View button = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, button);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A single-pointer event with equal down and event times and meta state 0.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Idling after setup lets posted layout work finish, so editorView has a real size before
     * positions are converted to pixels.
     */
    private static ControlsEditorActivity controlsEditor() {
        ControlsEditorActivity activity = Robolectric.buildActivity(ControlsEditorActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void controlsEditorMovesResizesHidesSavesAndReloads() throws Exception {
        ControlsEditorActivity editor = controlsEditor();
        ControlsOverlayView view = editor.editorView;
        assertTrue(view.getWidth() > 0);
        ControlItem a = (ControlItem) editor.controls.get(0);
        // Control positions are fractions of the view size; for example a.x 0.1 on an
        // 800-pixel-wide view gives a touch at x 80.
        float x = a.x * view.getWidth(), y = a.y * view.getHeight();
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        assertEquals(a, editor.selectedControl);
        // Dragging 50 pixels left should leave a.x at (x - 50) / width; with x 80 and width 800
        // that is 30 / 800 = 0.0375.
        touch(view, MotionEvent.ACTION_MOVE, x - 50, y - 40);
        float movedX = a.x;
        assertEquals((x - 50) / view.getWidth(), movedX, 0.001f);
        // The listener is called directly with progress 100, and the editor is expected to turn
        // that into scale 1.5.
        shadowOf(editor.sizeBar).getOnSeekBarChangeListener().onProgressChanged(editor.sizeBar, 100, true);
        assertEquals(1.5f, a.scale, 0.001f);
        // OCULTAR acts on the control selected by the touch above.
        click(editor, "OCULTAR");
        assertTrue(a.hidden);
        click(editor, "SALVAR");
        assertEquals("Layout salvo", ShadowToast.getTextOfLatestToast());
        File file = new File(editor.getExternalFilesDir(null), "touch_layout.txt");
        String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The hidden control is written to touch_layout.txt as a HIDE line.
        assertTrue(saved, saved.contains("HIDE A\n"));

        // A new activity reads touch_layout.txt again, so these checks prove that position, scale
        // and hidden state survive a save.
        ControlsEditorActivity again = controlsEditor();
        ControlItem reloaded = (ControlItem) again.controls.get(0);
        assertEquals(movedX, reloaded.x, 0.001f);
        assertEquals(1.5f, reloaded.scale, 0.001f);
        assertTrue(reloaded.hidden);
        // PADRÃO brings back the default layout.
        click(again, "PADRÃO");
        assertTrue(!((ControlItem) again.controls.get(0)).hidden);
    }

    @Test
    public void controlsEditorReportsFailedSave() {
        ControlsEditorActivity editor = controlsEditor();
        // A directory created at the layout file's path makes the write fail, which brings up the
        // failure toast.
        assertTrue(new File(editor.getExternalFilesDir(null), "touch_layout.txt").mkdirs());
        click(editor, "SALVAR");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nao foi possivel salvar: "));
    }

    @Test
    public void controlsEditorKeepsLeftStickAndNeedsASelection() {
        ControlsEditorActivity editor = controlsEditor();
        // Nothing is selected yet, so OCULTAR only asks for a selection.
        click(editor, "OCULTAR");
        assertEquals("Toque num controle primeiro.", ShadowToast.getTextOfLatestToast());
        // Selects LSTICK; the second OCULTAR must leave it visible, so the left stick cannot be
        // hidden.
        for (Object item : editor.controls) {
            if (((ControlItem) item).id.equals("LSTICK")) {
                editor.showSelection((ControlItem) item);
            }
        }
        click(editor, "OCULTAR");
        assertTrue(!editor.selectedControl.hidden);
    }

    @Test
    public void hudEditorChoosesItemsPlacesScalesAndSaves() {
        HudEditorActivity editor = Robolectric.buildActivity(HudEditorActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        int items = editor.settings.items;
        click(editor, "GPU");
        // items is a bit set and GPU toggles the bit of value 2; for example 7 becomes 5 and 5
        // becomes 7.
        assertEquals(items ^ 2, editor.settings.items);

        HudEditorView preview = editor.previewView;
        // One draw into a bitmap makes hudRenderer compute panelRect before its center is used as
        // the touch point.
        preview.draw(new Canvas(Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888)));
        float cx = preview.hudRenderer.panelRect.centerX(), cy = preview.hudRenderer.panelRect.centerY();
        touch(preview, MotionEvent.ACTION_DOWN, cx, cy);
        touch(preview, MotionEvent.ACTION_MOVE, cx + 30, cy + 20);
        touch(preview, MotionEvent.ACTION_UP, cx + 30, cy + 20);
        float posX = editor.settings.posX;
        // After the 30-pixel drag, posX is expected to be the pointer's x as a fraction of the
        // preview width.
        assertEquals((cx + 30) / preview.getWidth(), posX, 0.01f);

        SeekBar scaleBar = null;
        // The scale label is found by its text, for example "Tamanho: 100%" at scale 1.0; its seek
        // bar is the next child of the same parent.
        View scaleLabel = find(editor.getWindow().getDecorView(), "Tamanho: " + Math.round(editor.settings.scale * 100) + "%");
        ViewGroup panel = (ViewGroup) scaleLabel.getParent();
        scaleBar = (SeekBar) panel.getChildAt(panel.indexOfChild(scaleLabel) + 1);
        // Progress 50 is expected to give scale 1.25.
        shadowOf(scaleBar).getOnSeekBarChangeListener().onProgressChanged(scaleBar, 50, true);
        assertEquals(1.25f, editor.settings.scale, 0.01f);

        click(editor, "DESLIGADO");
        assertTrue(!editor.settings.visible);
        click(editor, "SALVAR");
        assertEquals("HUD salvo", ShadowToast.getTextOfLatestToast());
        // Reloading through HudRenderer.loadHudConfig checks what was written, not the editor's
        // in-memory settings.
        OverlaySettings saved = HudRenderer.loadHudConfig(editor);
        assertEquals(items ^ 2, saved.items);
        assertEquals(posX, saved.posX, 0.01f);
        assertEquals(1.25f, saved.scale, 0.01f);
        assertTrue(!saved.visible);

        click(editor, "PADRÃO");
        // PADRÃO restores the OverlaySettings defaults without a save.
        assertEquals(new OverlaySettings().scale, editor.settings.scale, 0.001f);
        click(editor, "VOLTAR");
        assertTrue(editor.isFinishing());
    }

    private static void press(Activity activity, InputDevice pad, int keyCode) {
        // The event carries the pad's device id, so the activity attributes the press to that
        // device; repeat count, meta state and scan code are 0.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0, pad.getId(), 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void controllerMapMapsSkipsUndoesSavesAndLists() {
        ControllerMapActivity map = Robolectric.buildActivity(ControllerMapActivity.class).setup().get();
        assertNotNull(find(map.getWindow().getDecorView(), "Nenhum controle mapeado."));
        InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("Pad 1");
        map.startMapping(pad);
        // Undo with nothing mapped leaves the count at 0.
        click(map, "DESFAZER");
        assertEquals(0, map.mappedCount);
        // A fills the first prompt and X the second; undo then drops X, leaving one mapping and
        // slot 1 empty.
        press(map, pad, KeyEvent.KEYCODE_BUTTON_A);
        press(map, pad, KeyEvent.KEYCODE_BUTTON_X);
        click(map, "DESFAZER");
        assertEquals(1, map.mappedCount);
        assertNull(map.profile.elements[1]);
        // PULAR leaves slot 1 empty; the loop then answers every remaining prompt with a distinct
        // button code.
        click(map, "PULAR");
        for (int i = 2; i < ControllerMapActivity.PROMPT_LABELS.length; i++) {
            press(map, pad, KeyEvent.KEYCODE_BUTTON_1 + i);
        }
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, map.profile.elements[0].code);
        assertNull(map.profile.elements[1]);
        click(map, "SALVAR");
        assertEquals("Controle salvo", ShadowToast.getTextOfLatestToast());
        // After saving, mode returns to 0 and the list shows the pad's name.
        assertEquals(0, map.mode);
        assertNotNull(find(map.getWindow().getDecorView(), "Pad 1"));

        // A fresh activity loads the saved profile; APAGAR must remove it both from the list and
        // from what FileUtils.loadMappedControls reads.
        ControllerMapActivity reopened = Robolectric.buildActivity(ControllerMapActivity.class).setup().get();
        assertEquals(1, reopened.mappings.size());
        click(reopened, "APAGAR");
        assertEquals(0, reopened.mappings.size());
        assertEquals(0, FileUtils.loadMappedControls(reopened).size());
    }
}
