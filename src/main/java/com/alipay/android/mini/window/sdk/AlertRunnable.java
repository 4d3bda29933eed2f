/*
 * Performs long-press haptic feedback on the decor view of the controller's activity. The activity
 * is read when the task runs, so it must be set by then.
 */
package com.alipay.android.mini.window.sdk;

import android.view.HapticFeedbackConstants;

/**
 * Lets the user feel that an alert comes.
 */
class AlertRunnable implements Runnable {
    final MiniWindowController controller;

    AlertRunnable(MiniWindowController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.activity.getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }
}
