/*
 * The game screen. The engine itself (native code run by SDL3 under this activity) is not part of
 * the Java sources; its native calls go to com.melbetec.port.stub.NativeEngine. The activity shows
 * a surface for the game with HudOverlayView on top (touch controls and HUD panel), hands touches
 * and mapped gamepads (InputState, per FileUtils.loadMappedControls) to the engine, follows pads
 * being plugged in and out (InputDeviceWatcher) and the battery temperature (StatusReceiver), and
 * opens the in-game menu (back key or the MENU control) with the touch opacity slider, colours and
 * text box. The short-named static methods are the handlers the listener classes call.
 */
package com.melbetec.port;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fifa17.port.R;
import com.melbetec.port.stub.NativeEngine;

import java.util.ArrayList;
import java.util.Locale;

public class PesActivity extends Activity {
    /** Counts input-device changes; the engine re-reads its pads when it moves. */
    public static int devicesChanged;

    /** The launcher's "pes2018" preferences. */
    public SharedPreferences settings;
    /**
     * A plain black view that fills the root; its size is the scale onTouchEvent uses to turn
     * pixel positions into 0..1 values.
     */
    public View gameView;
    /**
     * Sits above gameView in the FrameLayout; its config holds the HUD panel's visibility, which
     * toggleHud flips.
     */
    public HudOverlayView overlayView;
    /** Mapped pads by device id. */
    public final SparseArray<InputState> pads = new SparseArray<>();
    /**
     * Filled in onCreate before any device is looked up; mappedState casts each element to Slot.
     */
    public ArrayList mappings;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    public InputDeviceWatcher deviceWatcher;
    public StatusReceiver batteryReceiver;
    /**
     * Non-null from the moment showMenu builds the menu until onDialogDismissed clears it; the
     * back key and the MENU control only open a menu while it is null.
     */
    public Dialog menuDialog;
    /**
     * The touch-control colour as red, green and blue, each starting at 1 (white); applyColor
     * writes into it, and the colour dialog edits a copy of it.
     */
    public final float[] colors = {1f, 1f, 1f};

    /**
     * Fills the caller's array through the engine and returns the engine's result unchanged.
     */
    public static int nativeGetHudStats(float[] out) {
        return NativeEngine.getHudStats(out);
    }

    public static int nativeGetTouchSprites(float[] out) {
        return NativeEngine.getTouchSprites(out);
    }

    /**
     * Only stores the value in a static field of NativeEngine; nothing else is called.
     */
    public static void nativeSetBatteryTemperature(float celsius) {
        NativeEngine.batteryTemperature = celsius;
    }

    public static void nativeSetTouchOpacity(float opacity) {
        NativeEngine.touchOpacity = opacity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Localizer.init(this);
        settings = getSharedPreferences("pes2018", Context.MODE_PRIVATE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The text is parsed as an integer once its last character is dropped, so parseInt throws
        // if the rest is not a number; for 1080 followed by one character, the engine scale is
        // 1080 / 720 = 1.5.
        String resolution = HudRenderer.readRenderScale(this);
        NativeEngine.start(getExternalFilesDir(null),
                Integer.parseInt(resolution.substring(0, resolution.length() - 1)) / 720f);
        // The "touch" setting defaults to true; when it is off, the engine's list of on-screen
        // controls is emptied, so no touch controls are left.
        if (!settings.getBoolean("touch", true)) {
            NativeEngine.controls.clear();
        }
        FrameLayout root = new FrameLayout(this);
        gameView = new View(this);
        gameView.setBackgroundColor(Color.BLACK);
        root.addView(gameView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        overlayView = new HudOverlayView(this);
        root.addView(overlayView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);
        // Mappings must be loaded before the loop below, because mappedState walks them.
        mappings = FileUtils.loadMappedControls(this);
        deviceWatcher = new InputDeviceWatcher(this);
        // The listener is registered before the scan of current devices, so the loop below only
        // has to handle pads that are already plugged in.
        getSystemService(InputManager.class).registerInputDeviceListener(deviceWatcher, null);
        // Each device that is already connected and has a saved mapping gets an InputState in
        // pads; a device without one is ignored.
        for (int id : InputDevice.getDeviceIds()) {
            mappedState(InputDevice.getDevice(id));
        }
        batteryReceiver = new StatusReceiver(1);
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Called here and again from the dismiss handlers, so the bars are hidden after each
        // dialog closes.
        hideSystemBars(this);
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate; both fields were set there.
        getSystemService(InputManager.class).unregisterInputDeviceListener(deviceWatcher);
        unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }

    /** The pad state for a device with a saved mapping (by descriptor), or null. */
    public InputState mappedState(InputDevice device) {
        // InputDevice.getDevice returns null for an id that went away between getDeviceIds and
        // this call.
        if (device == null) {
            return null;
        }
        // The first slot whose descriptor matches wins, and the new InputState replaces any
        // earlier state stored for the same device id.
        for (Object item : mappings) {
            Slot slot = (Slot) item;
            if (slot.descriptor.equals(device.getDescriptor())) {
                InputState state = new InputState(slot);
                pads.put(device.getId(), state);
                return state;
            }
        }
        return null;
    }

    /**
     * Does nothing for a device that has no mapped state; otherwise it drops the state and sends
     * the engine an empty pad (mask 0, no analog values).
     */
    public void disconnectMappedPad(int deviceId) {
        if (pads.get(deviceId) == null) {
            return;
        }
        pads.remove(deviceId);
        NativeEngine.setPad(0, null);
    }

    public static void noteInputDevicesChanged() {
        devicesChanged++;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A mapped pad sees each key first; when its state takes the key, the engine gets the new
        // button mask and analog values, and the event goes no further.
        InputState state = pads.get(event.getDeviceId());
        if (state != null && state.onKeyEvent(event)) {
            NativeEngine.setPad(state.getButtonMask(), state.getAnalogValues());
            return true;
        }
        // With no menu open, the back key is consumed on both DOWN and UP, so the activity does
        // not close; the menu opens on UP.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && menuDialog == null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                showMenu(this);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Motion events from a mapped pad, such as sticks and triggers, are always consumed once
        // the engine is updated.
        InputState state = pads.get(event.getDeviceId());
        if (state != null) {
            state.onMotionEvent(event);
            NativeEngine.setPad(state.getButtonMask(), state.getAnalogValues());
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /** Touches the overlay does not take (HUD drag) go to the engine's touch controls. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clamping to at least 1 keeps the divisions below from dividing by zero before layout.
        float w = Math.max(1, gameView.getWidth()), h = Math.max(1, gameView.getHeight());
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        // Down and pointer-down become 0 and move becomes 2; every other action, including up,
        // pointer-up and cancel, becomes 1.
        int engineAction = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN ? 0
                : action == MotionEvent.ACTION_MOVE ? 2 : 1;
        boolean hit = false;
        for (int p = 0; p < event.getPointerCount(); p++) {
            // For down and up events only the pointer that changed is sent; for move events all
            // pointers are sent, since one move event carries every pointer.
            if (engineAction != 2 && p != index) {
                continue;
            }
            // Positions go to the engine as fractions of gameView along with its aspect ratio; a
            // touch at (540, 300) on a 1080×600 view sends (0.5, 0.5) with ratio 1.8.
            hit |= NativeEngine.touch(engineAction, event.getPointerId(p), event.getX(p) / w, event.getY(p) / h, w / h);
        }
        // Checked after each press: if the engine reports MENU as held and no menu is open, the
        // menu opens.
        if (engineAction == 0 && NativeEngine.isHeld("MENU") && menuDialog == null) {
            showMenu(this);
        }
        return hit || super.onTouchEvent(event);
    }

    public void applyColor(float[] color) {
        System.arraycopy(color, 0, colors, 0, 3);
        // The engine gets its own copy, so later writes into colors do not reach it until the next
        // applyColor.
        NativeEngine.color = colors.clone();
        settings.edit().putFloat("color_r", colors[0]).putFloat("color_g", colors[1])
                .putFloat("color_b", colors[2]).apply();
    }

    public static String opacityText(float value) {
        // For example, 0.35 gives the localized label followed by ": 35%".
        return Localizer.localize("Transparência dos controles") + ": " + Math.round(value * 100f) + "%";
    }

    /** Hides the system bars. */
    public static void hideSystemBars(PesActivity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(ImmersiveHelper.HIDE_SYSTEM_BARS_FLAGS);
    }

    /** Opens the in-game menu. */
    public static void showMenu(PesActivity activity) {
        Dialog dialog = new Dialog(activity, R.style.PesDialog);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        panel.setPadding(pad, pad, pad, pad);
        // These three rows get listener indexes 0, 1 and 2, in this order.
        String[] names = {"CONTINUAR", "EDITAR CONTROLES", "SAIR DO JOGO"};
        for (int k = 0; k < names.length; k++) {
            panel.addView(menuButton(activity, names[k], new PesClickListener(activity, k)));
        }
        // Each of these three rows passes the menu dialog to PesDialogTask with code 0, 1 or 2,
        // and the dialog it opens dismisses the menu first.
        panel.addView(menuButton(activity, "CORES", new RunnableClickListener(new PesDialogTask(activity, dialog, 0), 2)));
        panel.addView(menuButton(activity, "TECLADO", new RunnableClickListener(new PesDialogTask(activity, dialog, 1), 2)));
        panel.addView(menuButton(activity, "HUD", new RunnableClickListener(new PesDialogTask(activity, dialog, 2), 2)));
        LinearLayout arrows = new LinearLayout(activity);
        // Four arrow buttons with directions 0..3 share the row equally, each three paddings tall.
        for (int d = 0; d < 4; d++) {
            ArrowButton arrow = new ArrowButton(activity, d);
            arrow.setOnClickListener(new HudClickListener(activity, d, arrow));
            arrows.addView(arrow, new LinearLayout.LayoutParams(0, pad * 3, 1));
        }
        panel.addView(arrows);
        TextView label = new TextView(activity);
        label.setText(opacityText(NativeEngine.touchOpacity));
        panel.addView(label);
        SeekBar bar = new SeekBar(activity);
        // The bar covers opacities 0.2 to 1.0, with progress = (opacity − 0.2) × 100; an opacity
        // of 0.6 starts the bar at 40.
        bar.setMax(80);
        bar.setProgress(Math.round((NativeEngine.touchOpacity - 0.2f) * 100f));
        bar.setOnSeekBarChangeListener(new OpacitySeekListener(activity, label));
        panel.addView(bar);
        dialog.setContentView(panel);
        // The menu uses dismiss code 0, while the colour and text dialogs use code 1.
        dialog.setOnDismissListener(new PesDismissListener(activity, 0));
        // Set before show(), so the back key and the MENU control already see an open menu.
        activity.menuDialog = dialog;
        dialog.show();
    }

    public static TextView menuButton(PesActivity activity, String text, View.OnClickListener listener) {
        TextView button = new TextView(activity);
        // The label is localized here, so callers pass the Portuguese key.
        button.setText(Localizer.localize(text));
        button.setTextColor(0xFFF6F5F3);
        button.setTextSize(16);
        button.setOnClickListener(listener);
        return button;
    }

    /** Leaves the game. */
    public static void exitGame(PesActivity activity) {
        activity.finish();
    }

    /**
     * Requires an open menu, since menuDialog is dereferenced without a check.
     */
    public static void onPrimaryClick(PesActivity activity, View view) {
        activity.menuDialog.dismiss();
    }

    /** Opens the controls editor, which brings the game back when it closes. */
    public static void onSecondaryClick(PesActivity activity, View view) {
        activity.menuDialog.dismiss();
        // This activity finishes right after it starts the editor, so the game is not left running
        // behind it.
        activity.startActivity(new Intent(activity, ControlsEditorActivity.class).putExtra("from_game", true));
        activity.finish();
    }

    public static void onTertiaryClick(PesActivity activity, View view) {
        // Only SAIR acts, by running PesActivityTask with code 2; CANCELAR has no listener and
        // just closes the box.
        new AlertDialog.Builder(activity, R.style.PesDialog)
                .setMessage(Localizer.localize("Sair do jogo?"))
                .setPositiveButton(Localizer.localize("SAIR"), (d, which) -> new PesActivityTask(activity, 2).run())
                .setNegativeButton(Localizer.localize("CANCELAR"), null)
                .show();
    }

    /**
     * Direction 0..3 picks slot 14, 12, 15 or 13 of BUTTON_BIT_ORDER, which hold bits 13, 11, 14
     * and 12; for example, direction 1 sends bit 11.
     */
    public static void onArrowClick(PesActivity activity, int direction, ArrowButton button, View view) {
        // left, up, right, down as the engine's d-pad bits
        NativeEngine.tappedButton = PatchUtils.BUTTON_BIT_ORDER[new int[]{14, 12, 15, 13}[direction]];
        // The button is shown as selected and repainted, and PesActivityTask code 0 is posted to
        // run 150 ms later.
        button.selected = true;
        button.invalidate();
        button.postDelayed(new PesActivityTask(activity, 0), 150);
    }

    public static void onDialogDismissed(PesActivity activity, DialogInterface dialog) {
        // Clearing the field lets the back key and the MENU control open the menu again.
        activity.menuDialog = null;
        hideSystemBars(activity);
    }

    public static void onDialogClosed(PesActivity activity, DialogInterface dialog) {
        hideSystemBars(activity);
    }

    /** A menu row: the clicked row is turned off so a second tap does not run it twice. */
    public static void disableAndRun(Runnable runnable, View view) {
        // The view is disabled before the task runs, so a second tap that arrives while it runs
        // finds it off.
        view.setEnabled(false);
        runnable.run();
    }

    /** Colours: three bars from the menu, labels kept by UpdateTask action 6. */
    public static void showColorDialog(PesActivity activity, Dialog menu) {
        // The menu is dismissed first, so only one dialog is showing at a time.
        menu.dismiss();
        Dialog dialog = new Dialog(activity, R.style.PesDialog);
        // resetColors finds the activity again through this owner, so it has to be set.
        dialog.setOwnerActivity(activity);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        String[] names = {Localizer.localize("Vermelho"), Localizer.localize("Verde"), Localizer.localize("Azul")};
        TextView[] labels = new TextView[3];
        // The bars edit a copy, and the activity's colours change only through its listeners.
        float[] colors = activity.colors.clone();
        // Each bar maps its 0..100 progress to colour = base + progress / 100, that is 0.5 to 1.5;
        // white (1.0) starts at 50.
        float[] base = {0.5f, 0.5f, 0.5f};
        UpdateTask relabel = new UpdateTask(colors, labels, names, 6);
        for (int k = 0; k < 3; k++) {
            labels[k] = new TextView(activity);
            panel.addView(labels[k]);
            SeekBar bar = new SeekBar(activity);
            bar.setMax(100);
            bar.setProgress(Math.round((colors[k] - base[k]) * 100f));
            bar.setOnSeekBarChangeListener(new ColorSeekListener(activity, colors, k, base, relabel));
            panel.addView(bar);
        }
        // Fills the three labels once before the dialog is shown; the bars update them after that.
        relabel.run();
        panel.addView(menuButton(activity, "OK", new DialogClickListener(dialog, 0)));
        panel.addView(menuButton(activity, "PADRÃO", new DialogClickListener(dialog, 2)));
        dialog.setContentView(panel);
        dialog.setOnDismissListener(new PesDismissListener(activity, 1));
        dialog.show();
    }

    public static void updateColorLabels(float[] colors, TextView[] labels, String[] names) {
        for (int k = 0; k < labels.length; k++) {
            // For example, 0.75 gives the colour's name followed by ": 75%".
            labels[k].setText(names[k] + ": " + Math.round(colors[k] * 100f) + "%");
        }
    }

    /** Text box: what is typed goes to the game. */
    public static void showTextDialog(PesActivity activity, Dialog menu) {
        menu.dismiss();
        Dialog dialog = new Dialog(activity, R.style.PesDialog);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        EditText edit = new EditText(activity);
        edit.setSingleLine(true);
        // One task with code 5 serves both the keyboard's done or enter key and the OK button.
        UpdateTask send = new UpdateTask(activity, edit, dialog, 5);
        edit.setOnEditorActionListener(new EditorActionHandler(1, send));
        panel.addView(edit);
        panel.addView(menuButton(activity, "OK", new ClickHandler(2, send)));
        panel.addView(menuButton(activity, "CANCELAR", new DialogClickListener(dialog, 1)));
        dialog.setContentView(panel);
        dialog.setOnDismissListener(new PesDismissListener(activity, 1));
        dialog.show();
    }

    public static void sendTypedText(PesActivity activity, EditText edit, Dialog dialog) {
        // The whole text is sent as typed, even when it is empty.
        NativeEngine.typedText = edit.getText().toString();
        dialog.dismiss();
    }

    public static boolean onEditorAction(UpdateTask task, TextView view, int actionId, KeyEvent event) {
        // IME actions arrive with a null event, so the Enter branch checks it first; only the
        // key's DOWN counts, so one press sends once.
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN)) {
            task.run();
            return true;
        }
        // Returning false for other actions leaves them to the EditText's default handling.
        return false;
    }

    public static void onUpdateTaskClick(UpdateTask task, View view) {
        task.run();
    }

    /** Turns the HUD panel on or off and keeps the launcher's show_fps in step. */
    public static void toggleHud(PesActivity activity, Dialog menu) {
        menu.dismiss();
        OverlaySettings config = activity.overlayView.config;
        config.visible = !config.visible;
        // The new state is saved to the HUD config, and show_fps is written to match it.
        HudRenderer.saveHudConfig(activity, config);
        activity.settings.edit().putBoolean("show_fps", config.visible).apply();
        activity.overlayView.invalidate();
    }

    public static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    public static void cancelDialog(Dialog dialog, View view) {
        // cancel() also runs any cancel listener before dismissing; the dismiss listener runs
        // either way.
        dialog.cancel();
    }

    /** Back to the default colours. */
    public static void resetColors(Dialog dialog, View view) {
        ((PesActivity) dialog.getOwnerActivity()).applyColor(new float[]{1f, 1f, 1f});
        // The dialog is dismissed only after applyColor has written white to the engine and to the
        // preferences.
        dialog.dismiss();
    }
}
