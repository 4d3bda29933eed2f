/*
 * On any broadcast it gets, marks the controller's plug-in as no longer pending and unregisters
 * itself from the controller's activity, so it acts on a single broadcast.
 */
package com.alipay.android.mini.window.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The plug-in got installed: stops waiting for it.
 */
class PackageAddedReceiver extends BroadcastReceiver {
    final MiniWindowController controller;

    PackageAddedReceiver(MiniWindowController controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        controller.pending = false;
        controller.activity.unregisterReceiver(this);
    }
}
