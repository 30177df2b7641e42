/*
 * One on-screen control in the controls editor. The id names the control ("A", "LSTICK", ...);
 * it is also the name written to touch_layout.txt and the type the renderer draws. x and y are
 * the centre as fractions of the screen, width and height are hundredths of the screen height,
 * and scale multiplies both. hidden is the current visibility, defaultHidden the one the default
 * layout gives.
 */
package com.melbetec.port;

public final class ControlItem {
    public final String id;
    public final String name;
    public final String type;
    public final String label;
    public final boolean circle;
    public final float width;
    public final float height;
    public float x;
    public float y;
    public float scale = 1.0f;
    public boolean hidden;
    public boolean defaultHidden;

    public ControlItem(String id, String label, boolean circle, float width, float height) {
        this.id = id;
        this.name = id;
        this.type = id;
        this.label = label;
        this.circle = circle;
        this.width = width;
        this.height = height;
    }
}
