/*
 * Listens for the certification broadcast that the controller's Certificate action registers, and
 * exits the pay session unless the intent's isCertified extra is true. A missing extra defaults to
 * false, so it also ends the session.
 */
package com.alipay.android.mini.window.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import core.PayWindowHost;

class CertificateReceiver extends BroadcastReceiver {
    final MiniWindowController controller;
    final PayWindowHost        payContext;

    CertificateReceiver(MiniWindowController controller, PayWindowHost context) {
        super();
        this.controller = controller;
        payContext = context;
    }

    public void onReceive(Context context, Intent intent) {
        if (!intent.getBooleanExtra(MiniWindowController.CERTIFIED_KEY, false)) {
            payContext.getSession().exit();
        }
    }
}
