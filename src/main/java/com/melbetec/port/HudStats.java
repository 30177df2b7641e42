/*
 * The readings drawn by the HUD panel (HudRenderer.drawHud). Each is filled from the game's stats
 * (HudOverlayView) or with sample values (HudEditorView); a negative reading means no data and is
 * shown as --.
 */
package com.melbetec.port;

public final class HudStats {
    public float fps = -1;
    public float minFps = -1;
    public float gpu = -1;
    public float cpu = -1;
    public float ram = -1;
    public float temperature = -1;
    public float battery = -1;
    public float batteryTemp = -1;
    public String resolution = "";
}
