/*
 * Holds the gamepad options as one eagerly created instance per process; callers read and write
 * its public fields directly.
 */
package com.brisato.lib.utils;

/**
 * Settings of the gamepad library, one instance per process.
 */
public final class ControllerSettings {
    private static final ControllerSettings instance = new ControllerSettings();

    /**
     * The select button, pressed twice, leaves the game.
     */
    public boolean exitOnBackEnabled = true;

    public static ControllerSettings getInstance() {
        return instance;
    }
}
