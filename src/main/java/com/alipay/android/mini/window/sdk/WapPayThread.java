/*
 * Runs a WAP payment off the main thread. It opens the web page using the first two action
 * parameters as URL and cookie, then blocks on the controller's shared lock until notified.
 * Afterward it sets the cached result, or the cancel result when that is empty, and exits the
 * session.
 */
package com.alipay.android.mini.window.sdk;

import android.text.TextUtils;

import com.alipay.android.app.PayResultHolder;
import com.alipay.android.mini.util.ActionUtils;

import action.ActionType;
import util.ErrorReporter;
import core.PayWindowHost;

class WapPayThread extends Thread {
    final MiniWindowController controller;
    final ActionType           action;
    final PayWindowHost        payContext;

    WapPayThread(MiniWindowController controller, ActionType action, PayWindowHost context) {
        super();
        this.controller = controller;

        this.action = action;
        payContext = context;
    }

    public void run() {
        String[] array = ActionUtils.splitParams(action.getParams());

        synchronized (controller.lock) {
            try {
                // The page is opened while holding the lock, so the wait starts before anything
                // can notify it.
                controller.openWebPage(array[0], array[1]);
                controller.lock.wait();
            } catch (InterruptedException e) {
                ErrorReporter.report(e);
            }
        }

        String result = PayResultHolder.getCachedResult();
        if (TextUtils.isEmpty(result))
            result = controller.buildCancelResult();
        payContext.getSession().setResult(result);
        payContext.getSession().exit();
    }
}
