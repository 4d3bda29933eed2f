/*
 * Callbacks for gamepad connection changes and for Bluetooth state changes.
 */
package com.brisato.lib.controller;

/**
 * Gamepads coming and going; state is ControllerDevice.STATE_CONNECTED or STATE_DISCONNECTED.
 */
public interface OnStateListener {
    void onControllerStateChanged(int playerOrder, int state, ControllerDevice device);

    void onBluetoothStateChanged(int state);
}
