/*
 * Stand-in for the game's native engine (the port's native library, run by SDL3 under the Android
 * activity), which cannot be had here. PesActivity's native methods (nativeGetHudStats,
 * nativeGetTouchSprites, nativeSetBatteryTemperature, nativeSetTouchOpacity) and the input that
 * SDL would hand to the engine (touches, pad state) come here instead. It keeps the touch
 * controls from touch_layout.txt (the controls editor's save), marks a control held while a
 * finger is on it, moves the stick knobs, and measures its own frame rate and memory use.
 */
package com.melbetec.port.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.LinkedHashMap;
import java.util.Map;

public final class NativeEngine {
    /** One touch control: sprite type, centre (fractions of width/height), half size (fraction of height). */
    public static final class Control {
        public final int type;
        public float x, y, size, size2, scale = 1f;
        public boolean hidden, held;
        public float knobX, knobY;
        public int pointer = -1;

        Control(int type, float x, float y, float size, float size2, boolean hidden) {
            this.type = type; this.x = x; this.y = y; this.size = size; this.size2 = size2; this.hidden = hidden;
        }
    }

    public static final Map<String, Control> controls = new LinkedHashMap<>();
    public static float touchOpacity = 1f;
    public static float batteryTemperature = -1f;
    public static int padButtons;
    public static float[] padAnalog = new float[6];
    public static int renderHeight = 720;
    /** Last text typed into the game's text box, last d-pad tap (pad bit) and screen colour. */
    public static String typedText;
    public static int tappedButton = -1;
    public static float[] color = {1f, 1f, 1f};
    private static long lastFrameNanos;
    private static float fps = -1f, minFps = -1f;

    private NativeEngine() {
    }

    /** Starts the engine on the game's files: reads the touch layout the controls editor saved. */
    public static synchronized void start(File filesDir, float renderScale) {
        controls.clear();
        // Default layout of a 16:9 screen (the editor's layoutControls).
        put("A", 0, 0.848f, 0.83f, 0.09f, 0.09f, false);
        put("B", 1, 0.932f, 0.68f, 0.09f, 0.09f, false);
        put("X", 2, 0.764f, 0.68f, 0.09f, 0.09f, false);
        put("Y", 3, 0.848f, 0.53f, 0.09f, 0.09f, false);
        put("RT", 7, 0.719f, 0.87f, 0.093f, 0.044f, false);
        put("RB", 6, 0.927f, 0.34f, 0.112f, 0.044f, false);
        put("LT", 5, 0.079f, 0.24f, 0.115f, 0.044f, false);
        put("LB", 4, 0.079f, 0.39f, 0.112f, 0.044f, true);
        put("BACK", 11, 0.41f, 0.06f, 0.078f, 0.032f, false);
        put("MENU", 12, 0.5f, 0.06f, 0.05f, 0.05f, false);
        put("START", 10, 0.59f, 0.06f, 0.077f, 0.032f, false);
        put("TACTIC", 16, 0.703f, 0.07f, 0.09f, 0.042f, false);
        put("LSTICK", 14, 0.124f, 0.74f, 0.14f, 0.14f, false);
        put("RSTICK", 15, 0.64f, 0.55f, 0.09f, 0.09f, false);
        renderHeight = Math.round(renderScale * 720f);
        touchOpacity = 1f;
        padButtons = 0;
        fps = -1f;
        minFps = -1f;
        lastFrameNanos = 0;
        File file = filesDir == null ? null : new File(filesDir, "touch_layout.txt");
        if (file == null || !file.exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] p = line.trim().split("\\s+");
                if (p.length >= 2 && p[0].equals("OPACITY")) {
                    touchOpacity = Float.parseFloat(p[1]);
                } else if (p.length >= 2 && (p[0].equals("HIDE") || p[0].equals("SHOW")) && controls.containsKey(p[1])) {
                    controls.get(p[1]).hidden = p[0].equals("HIDE");
                } else if (p.length >= 4 && controls.containsKey(p[0])) {
                    Control c = controls.get(p[0]);
                    c.x = Float.parseFloat(p[1]);
                    c.y = Float.parseFloat(p[2]);
                    c.scale = Float.parseFloat(p[3]);
                }
            }
        } catch (Exception ignored) {
            // a broken line leaves the rest of the defaults
        }
    }

    private static void put(String id, int type, float x, float y, float size, float size2, boolean hidden) {
        controls.put(id, new Control(type, x, y, size, size2, hidden));
    }

    /** A finger went down, moved or up at (x, y), fractions of the screen; aspect is width / height. */
    public static synchronized boolean touch(int action, int pointer, float x, float y, float aspect) {
        boolean hit = false;
        for (Control c : controls.values()) {
            if (c.hidden) {
                continue;
            }
            if (action == 1) {
                if (c.pointer == pointer) {
                    c.pointer = -1;
                    c.held = false;
                    c.knobX = c.knobY = 0;
                    hit = true;
                }
                continue;
            }
            float dx = (x - c.x) * aspect, dy = y - c.y;
            float r = Math.max(c.size, c.size2) * c.scale;
            if (action == 0 && c.pointer < 0 && dx * dx + dy * dy <= r * r) {
                c.pointer = pointer;
                c.held = true;
            }
            if (c.pointer == pointer && (c.type == 14 || c.type == 15)) {
                float len = (float) Math.sqrt(dx * dx + dy * dy), max = c.size * c.scale;
                float k = len > max ? max / len : 1f;
                c.knobX = dx * k;
                c.knobY = dy * k;
            }
            hit |= c.pointer == pointer;
        }
        return hit;
    }

    public static synchronized boolean isHeld(String id) {
        Control c = controls.get(id);
        return c != null && c.held;
    }

    public static synchronized void setPad(int buttons, float[] analog) {
        padButtons = buttons;
        padAnalog = analog == null ? new float[6] : analog.clone();
    }

    /** nativeGetTouchSprites: 8 floats per sprite, led by a scale marker; also counts a frame. */
    public static synchronized int getTouchSprites(float[] out) {
        long now = System.nanoTime();
        if (lastFrameNanos != 0 && now > lastFrameNanos) {
            float f = 1e9f / (now - lastFrameNanos);
            fps = fps < 0 ? f : fps * 0.9f + f * 0.1f;
            minFps = minFps < 0 ? fps : Math.min(minFps, fps);
        }
        lastFrameNanos = now;
        int n = 0;
        n = sprite(out, n, -1, touchOpacity, 0, 0, 0, 0, 0, 0);
        for (Control c : controls.values()) {
            if (c.hidden || n + 8 > out.length) {
                continue;
            }
            n = sprite(out, n, c.type, c.x, c.y, c.size * c.scale, c.size2 * c.scale, c.held ? 1 : 0, c.knobX, c.knobY);
        }
        return n;
    }

    private static int sprite(float[] out, int n, float... v) {
        System.arraycopy(v, 0, out, n, 8);
        return n + 8;
    }

    /** nativeGetHudStats: fps, gpu, cpu, ram, temperature, -, render height, -, minimum fps. */
    public static synchronized int getHudStats(float[] out) {
        if (out.length < 9) {
            return 0;
        }
        Runtime rt = Runtime.getRuntime();
        out[0] = fps;
        out[1] = -1;
        out[2] = -1;
        out[3] = 100f * (rt.totalMemory() - rt.freeMemory()) / rt.maxMemory();
        out[4] = batteryTemperature;
        out[5] = 0;
        out[6] = renderHeight;
        out[7] = 0;
        out[8] = minFps;
        return 9;
    }
}
