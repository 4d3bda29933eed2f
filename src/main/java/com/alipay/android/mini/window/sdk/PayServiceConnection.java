/*
 * Stores the bound pay service interface on the controller while holding the controller's lock,
 * and wakes every thread waiting on that lock. On disconnect the field is cleared without the lock
 * and without waking anyone.
 */
package com.alipay.android.mini.window.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alipay.android.app.IAlixPay;

/**
 * Hands the wallet's pay service to the controller that waits for it.
 */
class PayServiceConnection implements ServiceConnection {
    final MiniWindowController controller;

    PayServiceConnection(MiniWindowController controller) {
        this.controller = controller;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        synchronized (controller.lock) {
            controller.payService = IAlixPay.Stub.asInterface(service);
            controller.lock.notifyAll();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        controller.payService = null;
    }
}
