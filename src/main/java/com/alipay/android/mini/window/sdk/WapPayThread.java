package com.alipay.android.mini.window.sdk;

import android.text.TextUtils;

import com.alipay.android.app.PayResultHolder;
import com.alipay.android.mini.util.ActionUtils;

import action.ActionType;
import util.ErrorReporter;
import core.PayWindowHost;

class WapPayThread extends Thread {
    final MiniWindowController outer;
    final ActionType           action;
    final PayWindowHost        payContext;

    WapPayThread(MiniWindowController controller, ActionType action, PayWindowHost context) {
        super();
        outer = controller;

        this.action = action;
        payContext = context;
    }

    public void run() {
        String[] array = ActionUtils.splitParams(action.getParams());

        synchronized (outer.lock) {
            try {
                outer.openWebPage(array[0], array[1]);
                outer.lock.wait();
            } catch (InterruptedException e) {
                ErrorReporter.report(e);
            }
        }

        String result = PayResultHolder.getCachedResult();
        if (TextUtils.isEmpty(result))
            result = outer.buildCancelResult();
        payContext.getSession().setResult(result);
        payContext.getSession().exit();
    }
}
