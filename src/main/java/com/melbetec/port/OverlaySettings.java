/*
 * Holds overlay display settings with their defaults: full opacity, unlocked, items mask 95, scale
 * 0.9, visible, and both positions at -1.
 */
package com.melbetec.port;

public final class OverlaySettings {
    public float alpha = 1.0f;
    public boolean locked = false;
    public int items = 95;
    public float scale = 0.9f;
    public boolean visible = true;
    public float posX = -1.0f;
    public float posY = -1.0f;
    public boolean vertical = false;
}
