/*
 * Holds one controller binding: the key code or axis id and, for an axis, its rest value and
 * direction (starting at +1).
 */
package com.melbetec.port;

public final class ControlElement {
    public int code;
    public float restValue;
    public int direction = 1;
    public boolean isAxis = false;
}
