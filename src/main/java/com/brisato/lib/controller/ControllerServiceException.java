/*
 * A checked exception that carries only a message. It is thrown by register and by device lookup.
 */
package com.brisato.lib.controller;

/**
 * Thrown when the controller service can't do what was asked, for example register without a
 * context or look up a device before registering.
 */
public class ControllerServiceException extends Exception {
    public ControllerServiceException(String message) {
        super(message);
    }
}
