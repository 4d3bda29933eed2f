/*
 * A single callback that hands over the whole StickEvent for one gamepad.
 */
package com.brisato.lib.controller;

/**
 * Gamepad sticks, with all six axis values of the event.
 */
public interface OnStickListener {
    void onControllerStickEvent(int playerOrder, StickEvent event);
}
