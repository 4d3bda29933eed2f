/*
 * A callback pair for gamepad key presses and releases, carrying the key code and the full event.
 */
package com.brisato.lib.controller;

/**
 * Gamepad keys. The first argument is the player order of the gamepad (1 for the first one).
 */
public interface OnKeyListener {
    void onControllerKeyDown(int playerOrder, int keyCode, ControllerKeyEvent event);

    void onControllerKeyUp(int playerOrder, int keyCode, ControllerKeyEvent event);
}
