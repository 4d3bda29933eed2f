/*
 * A one-method callback that hands a float scale to a cursor drawn once for each eye.
 */
package com.brisato.lib.controller;

/**
 * A cursor drawn twice for VR; the scale sets the gap between the two halves.
 */
public interface CursorListener {
    void setScale(float scale);
}
