/*
 * Turns Android key and motion events into normalized controller values for one Slot mapping.
 * onKeyEvent and onMotionEvent write into the pressed and axes arrays, and the getters read them
 * back through each mapped element. Elements with isAxis set read axes[code], shifted by restValue
 * and scaled by direction; the others read pressed. getButtonMask packs the getButtonValue results
 * into a bit mask, and getAnalogValues gathers four axes and two buttons. The getters and
 * onKeyEvent index elements 0..19, so the mapping needs at least 20 entries.
 */
package com.melbetec.port;

import android.view.KeyEvent;
import android.view.MotionEvent;

// Estado dos botões e eixos de um controle, conforme o mapeamento (Slot).
public final class InputState {
    public final Slot mapping;
    /**
     * Indexed by element position 0..19, not by key code, and written only by onKeyEvent.
     */
    public final boolean[] pressed = new boolean[20];
    // Valores atuais dos analogicos (MotionEvent).
    public final float[] axes = new float[48];

    public InputState( final Slot slot ) {
        this.mapping = slot;

        // Pre-carrega os eixos mapeados com o valor de repouso.
        for ( final ControlElement element : this.mapping.elements ) {
            if ( element != null && element.isAxis
                    && element.code < this.axes.length ) {
                // Starting at restValue makes both getters return 0 until the first motion event
                // arrives. Element types of 48 or more are skipped so the index stays inside axes.
                this.axes[ element.code ] = element.restValue;
            }
        }
    }

    public float getButtonValue( final int button ) {
        final ControlElement element = this.mapping.elements[ button ];
        if ( element == null )
            return 0.0f;

        // Maps the axis range from its rest value up to 1 onto 0..1. Example: restValue -1 and
        // direction 1 give base 2, so a raw 0 gives (0+1)/2 = 0.5 and a raw 1 gives 1.0.
        if ( element.isAxis ) {
            // Base minima de 0.05 evita divisao por zero.
            final float base = Math.max( 0.05f,
                    1.0f - element.restValue * element.direction );
            final float value = this.axes[ element.code ];
            final float normalized = ( value - element.restValue ) * element.direction / base;
            return Math.max( 0.0f, Math.min( 1.0f, normalized ) );
        } else {
            return this.pressed[ button ] ? 1.0f : 0.0f;
        }
    }

    /**
     * Six values: elements 16..19 read as axes in -1..1, then elements 6 and 7 read as buttons in
     * 0..1.
     */
    public float[] getAnalogValues() {
        return new float[] {
                getAxisValue( 16 ),
                getAxisValue( 17 ),
                getAxisValue( 18 ),
                getAxisValue( 19 ),
                getButtonValue( 6 ),
                getButtonValue( 7 ) };
    }

    public float getAxisValue(final int button) {
        final ControlElement element = this.mapping.elements[button];
        if (element == null) {
            return 0.0f;
        }
        if (element.isAxis) {
            final float value = axes[element.code];
            // Offset from rest, then scaled, with no base divisor here. Example: restValue 0.1,
            // direction 2 and raw 0.6 give 1.0.
            return Math.max(-1.0f, Math.min(1.0f, (value - element.restValue) * element.direction));
        }
        return pressed[button] ? 1.0f : 0.0f;
    }

    public int getButtonMask() {
        int result = 0;

        for (int i = 0; i < 20; i++) {
            // Bit de destino de cada botao; negativo = sem bit
            if (PatchUtils.BUTTON_BIT_ORDER[i] < 0) {
                continue;
            }

            // An axis-backed element counts as pressed only past halfway, so a trigger at exactly
            // 0.5 sets no bit.
            if (getButtonValue(i) > 0.5f) {
                result |= 1 << PatchUtils.BUTTON_BIT_ORDER[i];
            }
        }

        return result;
    }

    public boolean onKeyEvent(final KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }

        final boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        boolean result = false;

        for (int i = 0; i < 20; i++) {
            final ControlElement element = mapping.elements[i];
            if (element == null || element.isAxis || element.code != event.getKeyCode()) {
                continue;
            }

            // Returns true only on a real state change, so a repeated ACTION_DOWN reports false.
            // Every element bound to the same key code is updated.
            if (pressed[i] != down) {
                pressed[i] = down;
                result = true;
            }
        }

        return result;
    }

    public void onMotionEvent(final MotionEvent event) {
        for (final ControlElement element : this.mapping.elements) {
            if (element != null && element.isAxis && element.code < this.axes.length) {
                // Every mapped axis is overwritten on each event, using the first pointer's value.
                this.axes[element.code] = event.getAxisValue(element.code);
            }
        }
    }
}
