/*
 * Carries a controller command as the integer "cmd" in the message bundle, and rebuilds a stick
 * MotionEvent from the device id, action and axis values stored beside it.
 */
package com.brisato.lib.controller;

import android.os.Bundle;
import android.view.MotionEvent;

public final class ControllerCommand extends ControllerMessage {
    public ControllerCommand(int command) {
        data.putInt("cmd", command);
    }

    public ControllerCommand(Bundle bundle) {
        super(bundle);
        // A missing or negative cmd marks the message invalid.
        if (data.getInt("cmd", -1) < 0)
            isValid = false;
    }

    public final int getCommand() {
        return data != null ? data.getInt("cmd", -1) : -1;
    }

    public final MotionEvent getMotionEvent() {
        return StickEvent.getMotionEvent(
                data.getInt("deviceId", -1),
                data.getInt("stick_action", MotionEvent.ACTION_CANCEL),
                data.getFloatArray("stick_axis_value"));
    }
}
