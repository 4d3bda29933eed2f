/*
 * Detects key combinations from ControllerKeyEvents. downTimes keeps the time each key went down,
 * and each new down checks every registered combination that contains that key. A combination
 * fires when all its keys are down and the earliest and latest down times are at most intervalTime
 * apart, 100 ms by default. A held key fires at most once, because only its first down is counted.
 */
package com.brisato.lib.controller;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Combination keys: when every key of a combination is down, and they went down within the
 * interval time of each other, the listener hears the combination's action.
 */
public final class CombKeyService {
    public interface OnCombKeyListener {
        void onCombKeyEventStart(String action, int keyCode, CombKey combKey);
    }

    public static class CombKey {
        final String action;
        final int[] keys;

        public CombKey(String action, int... keys) {
            this.action = action;
            this.keys = keys;
        }
    }

    private final List<CombKey> combKeys = new ArrayList<>();
    /**
     * The down time of each key that is held, 0 for a key that is up.
     */
    private final long[] downTimes = new long[256];
    private long intervalTime = 100;
    private OnCombKeyListener listener;

    public void setOnCombKeyListener(OnCombKeyListener listener) {
        this.listener = listener;
    }

    public void registerCombKey(CombKey combKey) {
        // Registering replaces any combination with the same action, so each action appears once
        // in the list.
        removeCombKey(combKey.action);
        combKeys.add(combKey);
    }

    public void removeCombKey(String action) {
        // Walks backwards so a removal does not shift the indices that are still to be checked.
        for (int i = combKeys.size() - 1; i >= 0; i--)
            if (combKeys.get(i).action.equals(action))
                combKeys.remove(i);
    }

    public void setIntervalTime(int intervalTime) {
        this.intervalTime = intervalTime;
    }

    void handleKeyEvent(ControllerKeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode < 0 || keyCode >= downTimes.length)
            return;
        // Any action other than down marks the key as up, clearing its time.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            downTimes[keyCode] = 0;
            return;
        }
        // A key that is already down is ignored, so repeated downs of a held key do not fire a
        // combination again.
        if (downTimes[keyCode] != 0)
            return;
        downTimes[keyCode] = event.getEventTime();
        // Iterates over a copy, so a listener may register or remove combinations while this loop
        // runs.
        for (CombKey combKey : new ArrayList<>(combKeys)) {
            long first = Long.MAX_VALUE;
            long last = 0;
            boolean member = false;
            for (int key : combKey.keys) {
                long time = (key >= 0 && key < downTimes.length) ? downTimes[key] : 0;
                if (time == 0) {
                    member = false;
                    break;
                }
                member |= key == keyCode;
                first = Math.min(first, time);
                last = Math.max(last, time);
            }
            // Example: keys 102 and 103 go down at 1000 and 1080 ms. The spread is 80, at most
            // 100, so the action fires on the 103 down. A key that is up leaves member false.
            if (member && last - first <= intervalTime && listener != null)
                listener.onCombKeyEventStart(combKey.action, keyCode, combKey);
        }
    }
}
