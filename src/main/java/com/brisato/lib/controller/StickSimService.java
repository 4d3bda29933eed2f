/*
 * Turns left-stick axis values into arrow-key down and up events, sent back through
 * ControllerServiceImpl.handleKey. It remembers which arrow is held on each axis, so each change
 * produces one release and one press.
 */
package com.brisato.lib.controller;

import android.view.KeyEvent;

/**
 * Stick simulation: the left stick, pushed past half way, presses the arrow keys, in four
 * directions (the stronger axis wins) or, with eight directions, on both axes at once.
 */
public final class StickSimService {
    private final ControllerServiceImpl service;
    private boolean started = false;
    private boolean dir8 = false;
    /**
     * lastX and lastY hold the held direction on each axis as -1, 0 or 1.
     */
    private int lastX = 0;
    private int lastY = 0;

    StickSimService(ControllerServiceImpl service) {
        this.service = service;
    }

    public void startStickSim() {
        started = true;
    }

    public void setDir8(boolean dir8) {
        this.dir8 = dir8;
    }

    void handleStick(StickEvent event) {
        if (!started)
            return;
        float x = event.getAxisValue(0);
        float y = event.getAxisValue(1);
        // Only values strictly beyond 0.5 count, so 0.5 gives 0. Example in four-direction mode:
        // x=0.7 and y=-0.6 give dirX 1 and dirY -1. Since 0.7 >= 0.6, dirY drops to 0 and only
        // RIGHT is pressed; a tie keeps X.
        int dirX = x > 0.5f ? 1 : (x < -0.5f ? -1 : 0);
        int dirY = y > 0.5f ? 1 : (y < -0.5f ? -1 : 0);
        if (!dir8 && dirX != 0 && dirY != 0) {
            if (Math.abs(x) >= Math.abs(y))
                dirY = 0;
            else
                dirX = 0;
        }
        int order = event.getPlayerOrder();
        lastX = press(lastX, dirX, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, order);
        lastY = press(lastY, dirY, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN, order);
    }

    /**
     * Releases the previous arrow before pressing the new one: last -1 and dir 1 send LEFT up,
     * then RIGHT down. An unchanged direction sends nothing.
     */
    private int press(int last, int dir, int minusKey, int plusKey, int order) {
        if (last != dir) {
            if (last != 0)
                service.handleKey(new ControllerKeyEvent(KeyEvent.ACTION_UP,
                        last < 0 ? minusKey : plusKey, order, 0));
            if (dir != 0)
                service.handleKey(new ControllerKeyEvent(KeyEvent.ACTION_DOWN,
                        dir < 0 ? minusKey : plusKey, order, 0));
        }
        return dir;
    }
}
