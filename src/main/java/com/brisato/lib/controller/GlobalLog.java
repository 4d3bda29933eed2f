/*
 * Static wrappers over android.util.Log that all use one fixed tag.
 */
package com.brisato.lib.controller;

import android.util.Log;

/**
 * Log of the gamepad library. Errors are always written; debug and verbose lines only with DEBUG.
 */
public final class GlobalLog {
    private static final String TAG = "BrisatoController";
    /**
     * Public and mutable, so any code can switch debug and verbose output on or off at runtime.
     */
    public static boolean DEBUG = false;

    public static void d(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    public static void v(String msg) {
        if (DEBUG)
            Log.v(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
