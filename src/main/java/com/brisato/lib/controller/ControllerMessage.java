/*
 * Wraps a Bundle, either a new empty one or the one given, together with a validity flag that
 * starts true.
 */
package com.brisato.lib.controller;

import android.os.Bundle;

/**
 * A message kept in a Bundle, the form in which events and commands travel.
 */
public class ControllerMessage {
    protected Bundle data;
    protected boolean isValid = true;

    public ControllerMessage() {
        data = new Bundle();
    }

    public ControllerMessage(Bundle bundle) {
        data = bundle;
    }
}
