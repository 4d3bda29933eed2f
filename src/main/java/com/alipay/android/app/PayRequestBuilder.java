/*
 * Holds a context and an order string. build sets the shared context, then runs the pay call on
 * the calling thread and wraps its result string in a PaySession.
 */
package com.alipay.android.app;

import android.content.Context;

import environment.Environment;

/**
 * Runs the pay call of an order and gives its outcome as a session.
 */
public class PayRequestBuilder {

    private final Context context;
    private final String payData;

    public PayRequestBuilder(Context context, boolean saveResult, String payData) {
        this.context = context;
        this.payData = payData;
    }

    public PaySession build() {
        Environment.getInstance().setContext(context);
        return new PaySession(PayUtils.runPay(payData));
    }
}
