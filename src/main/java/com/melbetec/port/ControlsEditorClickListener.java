/*
 * Handles four controls editor buttons, chosen by variant. Variant 0 writes touch_layout.txt in
 * the app's external files directory. It keeps earlier lines whose key it does not own, then
 * appends the opacity, one position line per control, and HIDE or SHOW lines only for controls
 * whose hidden flag differs from their default. Variant 1 closes the editor. Variant 2 toggles the
 * selected control's hidden flag, and any other variant unhides every control; these two then
 * refresh the display through showSelection.
 */
package com.melbetec.port;

import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

public final class ControlsEditorClickListener implements View.OnClickListener {
    public final int kind;
    public final ControlsEditorActivity activity;

    public ControlsEditorClickListener(ControlsEditorActivity activity, int variant) {
        this.kind = variant;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                ArrayList controls = this.activity.controls;
                // getExternalFilesDir can return null; file then stays null and nothing is saved,
                // with no message shown.
                File file = null;
                File externalDir = this.activity.getExternalFilesDir(null);
                if (externalDir != null) {
                    file = new File(externalDir, "touch_layout.txt");
                }

                if (file != null) {
                    StringBuilder builder = new StringBuilder();
                    if (file.exists()) {
                        // Keep the existing lines that are not rewritten below
                        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                            while (true) {
                                String line = reader.readLine();
                                if (line == null) {
                                    break;
                                }

                                // The key is the first whitespace-separated word; a blank line
                                // gives an empty key and is dropped by the isEmpty test below.
                                String key = line.trim().split("\\s+")[0];
                                // A line is dropped when its key is one of the global keywords or
                                // a control name, or when it is an OPTION line for DPAD, L3R3 or
                                // LT. For example "OPTION LT on" is dropped, while "OPTION X on"
                                // is kept unless a control is named OPTION.
                                boolean replaced = key.equals("DPAD") || key.equals("OPACITY") || key.equals("HIDE")
                                        || key.equals("SHOW") || line.trim().matches("OPTION (DPAD|L3R3|LT) .*");
                                for (Object item : controls) {
                                    // |= keeps the flag set once any control matches, so every
                                    // control is checked without an early exit.
                                    replaced |= ((ControlItem) item).name.equals(key);
                                }

                                if (!replaced && !line.trim().isEmpty()) {
                                    builder.append(line.trim()).append('\n');
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                    // Locale.US forces a dot as the decimal separator, so alpha 0.5 is written as
                    // "OPACITY 0.50". If reading failed partway, the lines kept so far are still
                    // written and the file is overwritten.
                    builder.append(String.format(Locale.US, "OPACITY %.2f\n", this.activity.alpha));

                    for (Object item : controls) {
                        ControlItem control = (ControlItem) item;
                        // Each control becomes its name, X and Y to four decimals and scale to two
                        // decimals, for example "LSTICK 0.1200 0.7500 1.00".
                        builder.append(String.format(Locale.US, "%s %.4f %.4f %.2f\n", control.name, control.x, control.y, control.scale));
                    }

                    for (Object item : controls) {
                        ControlItem control = (ControlItem) item;
                        // Only visibility that differs from the default is written, so a control
                        // at its default gets no HIDE or SHOW line.
                        if (control.hidden != control.defaultHidden) {
                            builder.append(control.hidden ? "HIDE " : "SHOW ").append(control.name).append('\n');
                        }
                    }

                    // FileOutputStream truncates the file, so the builder must already hold the
                    // kept lines before this point.
                    try (FileOutputStream output = new FileOutputStream(file)) {
                        output.write(builder.toString().getBytes(StandardCharsets.UTF_8));
                        Toast.makeText(this.activity, Localizer.localize("Layout salvo"), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(this.activity, Localizer.localize("Nao foi possivel salvar: ") + Localizer.describe(e), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 1: {
                int defaultId = ControlsEditorActivity.DEFAULT_ID;
                this.activity.finish();
                break;
            }
            case 2: {
                ControlItem selected = this.activity.selectedControl;
                if (selected == null) {
                    Toast.makeText(this.activity, Localizer.localize("Toque num controle primeiro."), Toast.LENGTH_SHORT).show();
                } else if (selected.name.equals("LSTICK")) {
                    Toast.makeText(this.activity, Localizer.localize("O analógico esquerdo não pode ser ocultado."), Toast.LENGTH_SHORT).show();
                } else {
                    this.activity.selectedControl.hidden = !this.activity.selectedControl.hidden;
                    this.activity.showSelection(this.activity.selectedControl);
                }
                break;
            }
            default: {
                // Every control is set visible, including ones hidden by default, so the next save
                // writes SHOW lines for those.
                ArrayList controls = this.activity.controls;
                for (Object item : controls) {
                    ((ControlItem) item).hidden = false;
                }

                this.activity.showSelection(this.activity.selectedControl);
            }
        }

    }
}
