/*
 * When run, dismisses the controller's dialog if there is one, and does nothing when it is null.
 */
package com.alipay.android.mini.window.sdk;

/**
 * The plug-in download took too long: its progress dialog goes.
 */
class TimeoutTask implements Runnable {
    final MiniWindowController controller;

    TimeoutTask(MiniWindowController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        if (controller.dialog != null) {
            controller.dialog.dismiss();
        }
    }
}
