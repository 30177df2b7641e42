/*
 * Relays system input-device events to PesActivity. An added device is looked up with
 * InputDevice.getDevice and passed to mappedState, and a removed device id goes to
 * disconnectMappedPad. A changed device only triggers the notice, and each event ends by calling
 * the static noteInputDevicesChanged.
 */
package com.melbetec.port;

import android.hardware.input.InputManager;
import android.view.InputDevice;

public final class InputDeviceWatcher implements InputManager.InputDeviceListener {
    public final PesActivity activity;

    public InputDeviceWatcher(PesActivity activity) {
        this.activity = activity;
    }

    // InputManager.InputDeviceListener
    @Override
    public final void onInputDeviceAdded(int deviceId) {
        this.activity.mappedState(InputDevice.getDevice(deviceId));
        PesActivity.noteInputDevicesChanged();
    }

    // InputManager.InputDeviceListener
    @Override
    public final void onInputDeviceChanged(int deviceId) {
        PesActivity.noteInputDevicesChanged();
    }

    // InputManager.InputDeviceListener
    @Override
    public final void onInputDeviceRemoved(int deviceId) {
        this.activity.disconnectMappedPad(deviceId);
        PesActivity.noteInputDevicesChanged();
    }
}
