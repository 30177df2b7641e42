/*
 * Builds a full-screen editor for on-screen game controls: an overlay view fills the window, and a
 * floating, scrollable panel sits on top of it. The panel holds a size bar, a transparency bar and
 * action buttons, and it can be dragged by its grip. The controls list holds ControlItem entries
 * whose positions are stored as fractions of the screen; layoutControls fills it with the default
 * layout. showSelection keeps the panel in step with whichever control is selected. Listener
 * objects get this activity plus an integer code, and one listener class serves several buttons.
 * On finish, the game activity is started again when the editor was opened from it.
 */
package com.melbetec.port;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Immersive mode is applied in onCreate and again whenever the window regains focus, because the
 * system bars can come back in between.
 */
public class ControlsEditorActivity extends Activity {
    public static final int DEFAULT_ID = 0;
    
    /**
     * Raw list of ControlItem entries, rebuilt from scratch by layoutControls, so any edits are
     * lost whenever it runs.
     */
    public final ArrayList controls = new ArrayList();
    public ControlsOverlayView editorView;
    public SeekBar sizeBar;
    public TextView selectionLabel;
    public TextView visibilityButton;
    /**
     * Null while nothing is selected; showSelection is the place that changes it.
     */
    public ControlItem selectedControl;
    /**
     * Reset to 1.0 (fully opaque) each time layoutControls restores the defaults.
     */
    public float alpha = 1.0f;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Localizer must be initialised before the many localize calls below.
        Localizer.init(this);
        FrameLayout root = new FrameLayout(this);
        // Added first, so the panel added later is drawn above it and receives touches first where
        // they overlap.
        editorView = new ControlsOverlayView(this, this);
        root.addView(editorView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(14.0f), 0, dp(14.0f), dp(14.0f));
        FrameLayout grip = new FrameLayout(this);
        View handle = new View(this);
        handle.setBackground(LauncherActivity.makeRoundedBox(-1996488705, 0, 0, dp(3.0f)));
        grip.addView(handle, new FrameLayout.LayoutParams(dp(44.0f), dp(5.0f), Gravity.CENTER));
        panel.addView(grip, new LinearLayout.LayoutParams(MATCH_PARENT, dp(22.0f)));
        selectionLabel = createLabel(Localizer.localize("Toque num controle e arraste para mover."), 13.0f);
        panel.addView(selectionLabel);
        panel.addView(createLabel(Localizer.localize("Tamanho"), 12.0f));
        sizeBar = new SeekBar(this);
        sizeBar.setProgressTintList(ColorStateList.valueOf(-337352));
        sizeBar.setThumbTintList(ColorStateList.valueOf(-2961464));
        // The size bar maps to control scale through showSelection's formula progress = (scale -
        // 0.5) * 100, so scale 1.0 shows as 50 and the full 150 corresponds to 2.0.
        sizeBar.setMax(150);
        // The second argument tells the shared seek listener which bar it serves: 0 for size, 1
        // for transparency.
        sizeBar.setOnSeekBarChangeListener(new ControlsSeekBarListener(this, 0));
        panel.addView(sizeBar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        panel.addView(createLabel(Localizer.localize("Transparência"), 12.0f));
        SeekBar alphaBar = new SeekBar(this);
        alphaBar.setProgressTintList(ColorStateList.valueOf(-337352));
        alphaBar.setThumbTintList(ColorStateList.valueOf(-2961464));
        alphaBar.setMax(180);
        alphaBar.setOnSeekBarChangeListener(new ControlsSeekBarListener(this, 1));
        panel.addView(alphaBar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout row1 = new LinearLayout(this);
        row1.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        row1.setBaselineAligned(false);
        TextView defaultBtn = createButton(-10855846, Localizer.localize("PADRÃO"));
        // The default button is handed the transparency bar, so its listener can move that bar
        // along with the reset.
        defaultBtn.setOnClickListener(new ActionClickListener(this, alphaBar, 1));
        TextView saveBtn = createButton(-14869478, Localizer.localize("SALVAR"));
        // The save, back, hide/show and show-all buttons share one listener class and differ only
        // by the codes 0 to 3.
        saveBtn.setOnClickListener(new ControlsEditorClickListener(this, 0));
        TextView backBtn = createButton(-997114, Localizer.localize("VOLTAR"));
        backBtn.setOnClickListener(new ControlsEditorClickListener(this, 1));
        row1.addView(defaultBtn);
        row1.addView(saveBtn);
        row1.addView(backBtn);
        panel.addView(row1, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout row2 = new LinearLayout(this);
        row2.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        row2.setBaselineAligned(false);
        visibilityButton = createButton(-10855846, Localizer.localize("OCULTAR"));
        visibilityButton.setOnClickListener(new ControlsEditorClickListener(this, 2));
        TextView showAllBtn = createButton(-10855846, Localizer.localize("MOSTRAR TODOS"));
        showAllBtn.setOnClickListener(new ControlsEditorClickListener(this, 3));
        row2.addView(visibilityButton);
        row2.addView(showAllBtn);
        panel.addView(row2, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(dp(340.0f), WRAP_CONTENT, Gravity.CENTER);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackground(LauncherActivity.makeRoundedBox(-231723478, 1308285496, dp(1.5f), dp(10.0f)));
        scrollView.setClipToOutline(true);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.setVerticalFadingEdgeEnabled(true);
        scrollView.setFadingEdgeLength(dp(16.0f));
        scrollView.addView(panel, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        panelParams.setMargins(0, dp(12.0f), 0, dp(12.0f));
        root.addView(scrollView, panelParams);
        // Dragging the grip moves the whole scroll panel inside root, so the panel can be pushed
        // off the part of the screen being edited.
        grip.setOnTouchListener(new DragTouchListener(this, scrollView, root));
        setContentView(root);
        hideSystemUi();
        // Posted instead of run directly, so the bar sync waits until onCreate has returned and
        // the editor view is attached.
        editorView.post(new UiTask(this, alphaBar, 3));
    }
    
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUi();
        }
    }
    
    public final void hideSystemUi() {
        // From API 30 the insets controller hides the bars; older releases fall back to the legacy
        // system-UI visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                ImmersiveHelper.setImmersiveMode(controller);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(ImmersiveHelper.HIDE_SYSTEM_BARS_FLAGS);
        }
    }
    
    @Override
    public final void finish() {
        super.finish();
        // Only when the editor was launched with the from_game extra does closing it bring the
        // game activity back; otherwise it just finishes.
        if (getIntent().getBooleanExtra("from_game", false)) {
            Intent intent = new Intent(this, PesActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }
    
    // Positions are measured in hundredths of the screen height.
    public final void layoutControls(float w, float h) {
        controls.clear();
        float unit = h / 100.0f;
        addControl("A", Localizer.localize("PASSE"), true, 9.0f, 9.0f, w - 27.0f * unit, h - 17.0f * unit, w, h);
        addControl("B", Localizer.localize("CHUTAR"), true, 9.0f, 9.0f, w - 12.0f * unit, h - 32.0f * unit, w, h);
        addControl("X", Localizer.localize("CRUZAMENTO"), true, 9.0f, 9.0f, w - 42.0f * unit, h - 32.0f * unit, w, h);
        addControl("Y", Localizer.localize("ENFIADA"), true, 9.0f, 9.0f, w - 27.0f * unit, h - 47.0f * unit, w, h);
        addControl("RT", Localizer.localize("CORRER"), false, 9.273881f, 4.4f, w - 50.0f * unit, h - 13.0f * unit, w, h);
        addControl("RB", Localizer.localize("2º MARCADOR"), false, 11.206361f, 4.4f, w - 13.0f * unit, h - 66.0f * unit, w, h);
        addControl("LT", Localizer.localize("PROTEÇÃO"), false, 11.453641f, 4.4f, 14.0f * unit, 24.0f * unit, w, h);
        addControl("LB", Localizer.localize("TROCAR"), false, 11.206361f, 4.4f, 14.0f * unit, 39.0f * unit, w, h);
        // At this point the last entry is LB, so LB starts hidden and also stays hidden when
        // defaults are restored.
        ControlItem last = (ControlItem) controls.get(controls.size() - 1);
        last.defaultHidden = true;
        last.hidden = true;
        // BACK and START sit 16 units on either side of the horizontal centre, with MENU exactly
        // on it.
        float centerX = w * 0.5f;
        addControl("BACK", "BACK", false, 7.81472f, 3.2f, centerX - 16.0f * unit, 6.0f * unit, w, h);
        addControl("MENU", Localizer.localize("MENU DE CONFIGURAÇÃO"), true, 5.0f, 5.0f, centerX, 6.0f * unit, w, h);
        addControl("START", "START", false, 7.69984f, 3.2f, centerX + 16.0f * unit, 6.0f * unit, w, h);
        addControl("TACTIC", Localizer.localize("TÁTICA"), false, 9.03294f, 4.2f, 36.0f * unit + centerX, 7.0f * unit, w, h);
        addControl("LSTICK", "", true, 14.0f, 14.0f, 22.0f * unit, h - 26.0f * unit, w, h);
        addControl("RSTICK", "", true, 9.0f, 9.0f, w - 64.0f * unit, h - 45.0f * unit, w, h);
        alpha = 1.0f;
    }
    
    // Stores the position as a fraction of the given screen size.
    public final void addControl(String id, String label, boolean circular, float radius, float height, float x, float y, float w, float h) {
        ControlItem control = new ControlItem(id, label, circular, radius, height);
        control.x = x / w;
        control.y = y / h;
        controls.add(control);
    }
    
    public final void showSelection(ControlItem control) {
        selectedControl = control;
        if (control != null) {
            String name = control.label;
            // Example: scale 1.25 gives progress round(0.75 * 100) = 75.
            sizeBar.setProgress(Math.round((control.scale - 0.5f) * 100.0f));
            // Sticks have an empty label, so their name comes from the id: LSTICK reads as the
            // left stick and any other id as the right one.
            selectionLabel.setText(Localizer.localize("Selecionado: ") + (name.isEmpty() ? Localizer.localize(control.id.equals("LSTICK") ? "analógico esquerdo" : "analógico direito") : name) + (control.hidden ? Localizer.localize(" (oculto)") : ""));
        }
        // Passing null leaves the label text untouched but resets the button to its hide state,
        // since hidden is then false.
        if (visibilityButton != null) {
            boolean hidden = control != null && control.hidden;
            visibilityButton.setText(Localizer.localize(hidden ? "MOSTRAR" : "OCULTAR"));
            visibilityButton.setTextColor(hidden ? -14869478 : -1);
            visibilityButton.setBackground(LauncherActivity.makeRoundedBox(hidden ? -337352 : -10855846, 0, 0, dp(20.0f)));
        }
        editorView.invalidate();
    }
    
    public final TextView createLabel(String text, float size) {
        TextView tv = new TextView(this);
        tv.setText(Localizer.localize(text));
        tv.setTextSize(size);
        tv.setTextColor(-592397);
        tv.setPadding(0, dp(4.0f), 0, dp(2.0f));
        return tv;
    }
    
    /**
     * The text colour is dark only for the back button's background colour and white for every
     * other colour.
     */
    public final TextView createButton(int bgColor, String label) {
        TextView btn = new TextView(this);
        btn.setText(Localizer.localize(label));
        btn.setTextSize(14.0f);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setTextColor(bgColor == -997114 ? -14869478 : -1);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(8.0f), 0, dp(8.0f), 0);
        btn.setBackground(LauncherActivity.makeRoundedBox(bgColor, 0, 0, dp(20.0f)));
        btn.setMaxLines(1);
        btn.setAutoSizeTextTypeUniformWithConfiguration(8, 14, 1, 2);
        // Measured before layout so the text width can be used as the layout weight below.
        float width = btn.getPaint().measureText(btn.getText().toString()) + dp(16.0f);
        // The width is 0 and the measured text width becomes the weight, so buttons share a row in
        // proportion to their text, with a floor of 60 dp. A short label therefore cannot shrink
        // to nothing.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(40.0f), Math.max(width, dp(60.0f)));
        params.setMargins(dp(4.0f), dp(8.0f), dp(4.0f), 0);
        btn.setLayoutParams(params);
        return btn;
    }
    
    /**
     * Rounds to whole pixels; at density 2.0, dp(14) returns 28.
     */
    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
