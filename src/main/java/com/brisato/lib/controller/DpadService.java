/*
 * A single flag, switched by start and stop, decides which keys passesOn lets through.
 */
package com.brisato.lib.controller;

import android.view.KeyEvent;

/**
 * D-pad mode: the gamepad's arrows and centre key, after the listeners got them, also go on to
 * the activity's own key handling, so that its focused views can be moved through and clicked.
 */
public final class DpadService {
    private boolean started = false;

    /**
     * Mode 0, the one the callers use, is the only mode.
     */
    public void startDpadMode(int mode) {
        // The mode argument is not read; only the flag is set.
        started = true;
    }

    public void stopDpadMode() {
        started = false;
    }

    /**
     * Covers the contiguous codes DPAD_UP, DOWN, LEFT, RIGHT and CENTER, and only while started.
     */
    boolean passesOn(int keyCode) {
        return started && keyCode >= KeyEvent.KEYCODE_DPAD_UP
                && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER;
    }
}
