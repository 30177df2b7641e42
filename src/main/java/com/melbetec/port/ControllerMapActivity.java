/*
 * Maps a physical controller. The list (mode 0) shows the saved profiles, each with a delete
 * button (ActionClickListener 0), and the connected gamepads, each with a map button. Mapping
 * (mode 1) asks for PROMPT_LABELS one at a time: the next button press or axis push on the chosen
 * device is stored in profile.elements[mappedCount]. The buttons run ControllerMapTask steps:
 * 0 skip, 1 undo, 2 close, 3 save the profile, 4 map again, 5 back to the list.
 */
package com.melbetec.port;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class ControllerMapActivity extends Activity {
    /**
     * One prompt per slot of a profile, in the order of FileUtils.CONTROLLER_BUTTON_NAMES.
     */
    public static final String[] PROMPT_LABELS = {
            "Botão A", "Botão B", "Botão X", "Botão Y", "LB", "RB", "LT (gatilho esquerdo)",
            "RT (gatilho direito)", "BACK / SELECT", "START", "L3 (aperte o analógico esquerdo)",
            "R3 (aperte o analógico direito)", "Direcional para cima", "Direcional para baixo",
            "Direcional para a esquerda", "Direcional para a direita",
            "Analógico esquerdo para a direita", "Analógico esquerdo para baixo",
            "Analógico direito para a direita", "Analógico direito para baixo" };

    /**
     * The gamepad being mapped; key and motion events from any other device id take the normal
     * path.
     */
    public InputDevice device;
    /**
     * 0 while the list is shown, 1 while mapping.
     */
    public int mode;
    /**
     * The profile built while mapping; startMapping gives it the device's name and descriptor.
     */
    public Slot profile;
    /**
     * Saved profiles read in onCreate; showMappingList shows one row for each.
     */
    public ArrayList<Slot> mappings;
    /**
     * Next slot to fill, counting from 0 up to PROMPT_LABELS.length; bind writes there and then
     * advances it.
     */
    public int mappedCount;
    public LinearLayout content;
    // Set after an axis is taken, until every axis is back near rest, so one push maps one slot.
    private boolean axisHeld;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Localizer.init(this);
        mappings = FileUtils.loadMappedControls(this);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(-15001318);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20.0f), dp(16.0f), dp(20.0f), dp(16.0f));
        scrollView.addView(content);
        setContentView(scrollView);
        showMappingList();
    }

    public final void showMappingList() {
        mode = 0;
        // The whole list is rebuilt on each call, so it can be shown again after a profile is
        // deleted or saved.
        content.removeAllViews();
        addText(Localizer.localize("CONTROLES MAPEADOS"), 18.0f);
        if (mappings.isEmpty()) {
            addText(Localizer.localize("Nenhum controle mapeado."), 14.0f);
        }
        for (Slot slot : mappings) {
            LinearLayout row = addRow();
            row.addView(makeText(slot.title, 14.0f), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f));
            row.addView(makeButton(Localizer.localize("APAGAR"), new ActionClickListener(this, slot, 0)));
        }
        addText(Localizer.localize("CONTROLES CONECTADOS"), 18.0f);
        boolean found = false;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice pad = InputDevice.getDevice(id);
            // Only devices that report a gamepad or joystick source are offered; an id whose
            // device has gone gives null and is skipped.
            if (pad == null || (pad.getSources() & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)) == 0) {
                continue;
            }
            found = true;
            LinearLayout row = addRow();
            row.addView(makeText(pad.getName(), 14.0f), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f));
            // The lambda keeps this pad, so each row's button maps the device shown on that row.
            row.addView(makeButton(Localizer.localize("MAPEAR"), view -> startMapping(pad)));
        }
        if (!found) {
            addText(Localizer.localize("Conecte um controle para mapear."), 14.0f);
        }
        addRow().addView(makeButton(Localizer.localize("VOLTAR"), new RunnableClickListener(new ControllerMapTask(this, 2), 0)));
    }

    public final void startMapping(InputDevice pad) {
        device = pad;
        mode = 1;
        // Restarts at the first prompt with a fresh profile, so mapping again discards all earlier
        // answers.
        mappedCount = 0;
        // Cleared so the first push counts even if the last mapping ended with a stick still held.
        axisHeld = false;
        profile = new Slot();
        profile.title = pad.getName();
        profile.descriptor = pad.getDescriptor();
        showCurrentPrompt();
    }

    public final void showCurrentPrompt() {
        content.removeAllViews();
        addText(profile.title, 18.0f);
        LinearLayout row;
        if (mappedCount >= PROMPT_LABELS.length) {
            // Mode 2 makes both dispatch methods pass input through, so no further press can be
            // written past the last slot.
            mode = 2;
            addText(Localizer.localize("Todos os botões foram pedidos."), 14.0f);
            row = addRow();
            row.addView(makeButton(Localizer.localize("SALVAR"), new RunnableClickListener(new ControllerMapTask(this, 3), 0)));
            row.addView(makeButton(Localizer.localize("REFAZER"), new RunnableClickListener(new ControllerMapTask(this, 4), 0)));
        } else {
            mode = 1;
            // For the first slot, with mappedCount 0, this shows the localized form of "Aperte:
            // Botão A (1/20)".
            addText(Localizer.localize("Aperte: ") + Localizer.localize(PROMPT_LABELS[mappedCount])
                    + " (" + (mappedCount + 1) + "/" + PROMPT_LABELS.length + ")", 16.0f);
            row = addRow();
            row.addView(makeButton(Localizer.localize("PULAR"), new RunnableClickListener(new ControllerMapTask(this, 0), 0)));
            row.addView(makeButton(Localizer.localize("DESFAZER"), new RunnableClickListener(new ControllerMapTask(this, 1), 0)));
        }
        row.addView(makeButton(Localizer.localize("VOLTAR"), new RunnableClickListener(new ControllerMapTask(this, 5), 0)));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Outside mapping, or for another device, the event is handled normally.
        if (mode != 1 || device == null || event.getDeviceId() != device.getId()) {
            return super.dispatchKeyEvent(event);
        }
        // Only the first down of a press maps a slot; the release and any auto-repeats are
        // swallowed by the return below.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            ControlElement element = new ControlElement();
            element.code = event.getKeyCode();
            bind(element);
        }
        // Consuming every event from the mapped device keeps its buttons from also acting on the
        // screen while mapping.
        return true;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (mode != 1 || device == null || event.getDeviceId() != device.getId()) {
            return super.dispatchGenericMotionEvent(event);
        }
        int pushed = -1;
        float value = 0.0f;
        // Takes the axis with the largest absolute reading across all of the device's motion
        // ranges, so the strongest push decides the slot.
        for (InputDevice.MotionRange range : device.getMotionRanges()) {
            float v = event.getAxisValue(range.getAxis());
            if (Math.abs(v) > Math.abs(value)) {
                value = v;
                pushed = range.getAxis();
            }
        }
        // Below 0.3 re-arms and above 0.6 maps once. A stick pushed to 0.8 maps; holding it at 0.8
        // or easing it to 0.5 maps nothing more; only after it drops below 0.3 can the next push
        // map.
        if (Math.abs(value) < 0.3f) {
            axisHeld = false;
        } else if (!axisHeld && Math.abs(value) > 0.6f) {
            axisHeld = true;
            // Read by InputState: isAxis marks an axis, code is the axis, direction its sign and
            // restValue the rest value.
            ControlElement element = new ControlElement();
            element.isAxis = true;
            element.code = pushed;
            // Only the sign is kept: a reading of -0.9 gives direction -1, a reading of 0.7 gives
            // 1.
            element.direction = value > 0 ? 1 : -1;
            element.restValue = 0.0f;
            bind(element);
        }
        return true;
    }

    public final void bind(ControlElement element) {
        // mappedCount is always below PROMPT_LABELS.length here, because reaching that count
        // switches the mode away from 1 before another event can arrive.
        profile.elements[mappedCount] = element;
        mappedCount++;
        // Redraws for the next slot, or shows the save screen after the last one.
        showCurrentPrompt();
    }

    public final LinearLayout addRow() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return row;
    }

    public final void addText(String text, float size) {
        content.addView(makeText(text, size));
    }

    public final TextView makeText(String text, float size) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(size);
        tv.setTextColor(-592397);
        tv.setPadding(0, dp(6.0f), 0, dp(6.0f));
        return tv;
    }

    public final TextView makeButton(String label, View.OnClickListener listener) {
        TextView btn = new TextView(this);
        btn.setText(label);
        btn.setTextSize(14.0f);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setTextColor(-14869478);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(14.0f), 0, dp(14.0f), 0);
        btn.setBackground(LauncherActivity.makeRoundedBox(-337352, 0, 0, dp(18.0f)));
        btn.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(38.0f));
        params.setMargins(dp(4.0f), dp(6.0f), dp(4.0f), 0);
        btn.setLayoutParams(params);
        return btn;
    }

    public final int dp(float value) {
        // Converts dp to pixels, rounded to the nearest pixel; at density 2.75, 20 dp gives 55 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
