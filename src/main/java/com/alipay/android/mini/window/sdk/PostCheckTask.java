/*
 * When run, sets the controller's pending flag, which PackageAddedReceiver clears again.
 */
package com.alipay.android.mini.window.sdk;

/**
 * After the installer is asked: the plug-in is pending until its package is added.
 */
class PostCheckTask implements Runnable {
    final MiniWindowController controller;

    PostCheckTask(MiniWindowController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.pending = true;
    }
}
