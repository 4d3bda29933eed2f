/*
 * Holds one gamepad's id, player order and name. The service writes the key and stick-axis arrays
 * as events arrive, and connected starts true.
 */
package com.brisato.lib.controller;

/**
 * A gamepad that Android lists, with the player order given to it and the state of its keys and
 * stick axes.
 */
public class ControllerDevice {
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;

    final int deviceId;
    final int playerOrder;
    private final String deviceName;
    boolean connected = true;
    /**
     * Indexed by Android key code, with 1 for down and 0 for up. Codes of 256 and above are not
     * kept.
     */
    final int[] keyState = new int[256];
    final float[] axisState = new float[StickEvent.AXES.length];

    ControllerDevice(int deviceId, int playerOrder, String deviceName) {
        this.deviceId = deviceId;
        this.playerOrder = playerOrder;
        this.deviceName = deviceName;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
