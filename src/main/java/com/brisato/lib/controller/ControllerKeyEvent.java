/*
 * Carries a key's action, code, player order and repeat count from the service to the key and
 * combination handlers.
 */
package com.brisato.lib.controller;

import android.os.SystemClock;
import android.view.KeyEvent;

/**
 * A gamepad key as the listeners get it. Key codes are Android's (96 A, 97 B, 99 X, 102 L1,
 * 103 R1, 108 START, 109 SELECT, 19 to 22 the arrows); action 0 is down and 1 is up.
 */
public class ControllerKeyEvent extends BaseEvent {
    private final int action;
    private final int keyCode;
    /**
     * Counts the downs of a held key; 0 for the first one.
     */
    final int repeatCount;

    public ControllerKeyEvent(int action, int keyCode, int playerOrder, int repeatCount) {
        super(playerOrder);
        this.action = action;
        this.keyCode = keyCode;
        this.repeatCount = repeatCount;
    }

    public int getAction() {
        return action;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public boolean isArrow() {
        // True for codes 19 to 22. The D-pad centre key, 23, is not an arrow.
        return keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    /**
     * A key event for injection, from no device, so that the service does not take it again.
     */
    public static KeyEvent getKeyEvent(int action, int keyCode) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, and the last argument is a repeat
        // count of 0.
        return new KeyEvent(now, now, action, keyCode, 0);
    }
}
