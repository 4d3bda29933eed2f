/*
 * Per-stick callbacks that carry only the two axis values of the stick that moved.
 */
package com.brisato.lib.controller;

/**
 * Gamepad sticks, each stick on its own, called when that stick moved.
 */
public interface OnSimpleStickListener {
    void onLeftStickChanged(int playerOrder, float x, float y);

    void onRightStickChanged(int playerOrder, float x, float y);
}
