/*
 * Returns a new ControllerServiceImpl for the context on every call, always marked as host
 * controller. Nothing is cached here.
 */
package com.brisato.lib.controller;

import android.content.Context;

/**
 * Hands a game its gamepad service. Each call makes a service of its own, the host controller of
 * the game (it owns press-twice-to-exit).
 */
public final class Controller {
    public static ControllerService getControllerService(Context context) {
        return new ControllerServiceImpl(context, true);
    }
}
