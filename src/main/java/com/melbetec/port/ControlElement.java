/*
 * Holds one control element's type and weight; it starts on layer 1 and shown.
 */
package com.melbetec.port;

public final class ControlElement {
    public int type;
    public float weight;
    public int layer = 1;
    public boolean hidden = false;
}
