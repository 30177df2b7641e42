/*
 * Applies the touch-control opacity live through a native call while the user drags, and saves it
 * only when the drag ends, by rewriting the layout file with a single OPACITY line. Both handlers
 * derive the same value from progress: 0.2 plus progress/100.
 */
package com.melbetec.port;

import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * SeekBar de transparencia dos controles de toque. Aplica a opacidade na hora
 * pelo metodo nativo enquanto o dedo arrasta, e so grava no arquivo
 * touch_layout.txt quando o dedo solta.
 */
public final class OpacitySeekListener implements SeekBar.OnSeekBarChangeListener {
    public final PesActivity activity;

    /**
     * Rotulo com a porcentagem da opacidade, reescrito a cada ajuste.
     */
    public final TextView opacityLabel;

    public OpacitySeekListener(PesActivity activity, TextView opacityLabel) {
        this.opacityLabel = opacityLabel;
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Progress set from code neither relabels nor calls the native method.
        if (!fromUser) {
            return;
        }
        // * deixa a opacidade minima em 20% em vez de zerar por completo
        float value = 0.2f + progress / 100f;
        opacityLabel.setText(PesActivity.opacityText(value));
        try {
            PesActivity.nativeSetTouchOpacity(value);
        } catch (UnsatisfiedLinkError e) {
            // * metodo nativo indisponivel: so registra o erro
            Log.e("PES2018", "nativeSetTouchOpacity indisponivel", e);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        float value = 0.2f + bar.getProgress() / 100f;
        // getExternalFilesDir returns null when shared storage is unavailable, and then nothing is
        // saved.
        File dir = activity.getExternalFilesDir(null);
        if (dir == null) {
            return;
        }
        File file = new File(dir, "touch_layout.txt");

        // * Mantem as linhas nao vazias do arquivo, menos a antiga linha "OPACITY"
        StringBuilder sb = new StringBuilder();
        if (file.exists()) {
            try (BufferedReader r = new BufferedReader(new FileReader(file))) {
                for (String line; (line = r.readLine()) != null; ) {
                    line = line.trim();
                    // Lines are trimmed before the check, and any line beginning with OPACITY is
                    // dropped, so repeated saves leave exactly one.
                    if (line.isEmpty() || line.startsWith("OPACITY")) {
                        continue;
                    }
                    sb.append(line).append('\n');
                }
            } catch (Exception ignored) {
            }
        }
        // Locale.US keeps a dot as the decimal separator: progress 45 writes "OPACITY 0.65".
        sb.append(String.format(Locale.US, "OPACITY %.2f\n", value));
        // The file is truncated and rewritten whole; read and write exceptions are swallowed, so
        // the caller gets no sign of a failed save.
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }
}
