/*
 * The constructor makes the activity the shared context. Each pay call starts a new thread that
 * blocks in PayUtils.runPay, then posts the result string to the activity's UI thread. There the
 * result is split into status, memo and result, and the success or failure callback is chosen.
 */
package com.alipay.android.app.pay;

import android.app.Activity;
import android.content.Context;

import com.alipay.android.app.PayUtils;

import environment.Environment;

/**
 * Pays an order through the cashier: pay runs the blocking pay call on a thread of its own and hands
 * its result to the listener on the UI thread.
 */
public class PayTask {

    private final Activity activity;
    private final OnPayListener listener;

    public PayTask(Activity activity, OnPayListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Set here so the pay thread can read the context from Environment.
        Environment.getInstance().setContext(activity);
    }

    public void pay(final String orderInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = PayUtils.runPay(orderInfo);
                // The listener is called on the UI thread, so it can update the activity's views
                // directly.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deliver(result);
                    }
                });
            }
        }).start();
    }

    void deliver(String result) {
        String status = getValue(result, "resultStatus");
        String memo = getValue(result, "memo");
        String info = getValue(result, "result");
        // Only status 9000 counts as success; an empty or any other status, e.g. 6001, goes to
        // onPayFailed.
        if ("9000".equals(status)) {
            listener.onPaySuccess(activity, status, memo, info);
        } else {
            listener.onPayFailed(activity, status, memo, info);
        }
    }

    /**
     * The value of key in "resultStatus={..};memo={..};result={..}", "" when it is not there. The
     * result runs to the last brace, so it may hold braces itself.
     */
    public static String getValue(String result, String key) {
        // A null result gives -1 here, so every key reads as empty.
        int start = result == null ? -1 : result.indexOf(key + "={");
        if (start < 0) {
            return "";
        }
        // Skips the key plus "={"; for memo found at index 20, the value starts at 20 + 4 + 2 =
        // 26.
        start += key.length() + 2;
        // For result={a{b}c}, indexOf would stop at the inner brace and give a{b; lastIndexOf
        // gives a{b}c. Other keys stop at their first closing brace.
        int end = key.equals("result") ? result.lastIndexOf('}') : result.indexOf('}', start);
        // end < start covers a missing closing brace, where the index is -1.
        return end < start ? "" : result.substring(start, end);
    }

    public interface OnPayListener {

        public void onPaySuccess(Context context, String resultStatus, String memo, String result);

        public void onPayFailed(Context context, String resultStatus, String memo, String result);
    }
}
