/*
 * Holds one slot's title, device descriptor, grid row and column, and a fixed array of 20 control
 * elements.
 */
package com.melbetec.port;

public final class Slot {
    public int columnIndex;
    public final ControlElement[] elements = new ControlElement[20];
    public int rowIndex;
    public String descriptor = "";
    public String title = "";
}
