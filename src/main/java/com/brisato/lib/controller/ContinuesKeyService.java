/*
 * One switch covers every key: isContinuesKey ignores keyCode and returns whatever the last
 * register or unregister call set.
 */
package com.brisato.lib.controller;

/**
 * Continuous keys: while on, a held key keeps coming as repeated key downs; while off, only its
 * first down is passed on.
 */
public final class ContinuesKeyService {
    private boolean all = false;

    public void registerContinuesKeyAll() {
        all = true;
    }

    public void unregisterContinuesKeyAll() {
        all = false;
    }

    boolean isContinuesKey(int keyCode) {
        return all;
    }
}
