/*
 * Static factories that each build a new ControllerServiceImpl, so every call returns a separate
 * instance.
 */
package com.brisato.lib.controller;

import android.content.Context;

/**
 * Hands the payment SDK gamepad services of its own, so that its listeners never replace the
 * game's. They are not the host controller unless asked.
 */
public final class InternalController {
    /**
     * A service without a context; register(Context) gives it one.
     */
    public static ControllerService getControllerService() {
        // host is false here, as in the one-argument overload.
        return new ControllerServiceImpl(null, false);
    }

    public static ControllerService getControllerService(Context context) {
        return new ControllerServiceImpl(context, false);
    }

    /**
     * The only factory through which host can be true.
     */
    public static ControllerService getControllerService(Context context, boolean host) {
        return new ControllerServiceImpl(context, host);
    }
}
