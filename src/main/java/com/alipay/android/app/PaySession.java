/*
 * Parses resultStatus out of a pay result string at construction and can save the raw string in
 * shared preferences.
 */
package com.alipay.android.app;

import android.content.SharedPreferences;

import com.alipay.android.app.pay.PayTask;

/**
 * The outcome of a pay call.
 */
public class PaySession {

    public int resultStatus;
    private final String result;

    PaySession(String result) {
        this.result = result;
        try {
            // getValue gives "" for a missing key, which fails to parse and leaves the status at
            // 0; "resultStatus={9000};..." gives 9000.
            resultStatus = Integer.parseInt(PayTask.getValue(result, "resultStatus"));
        } catch (NumberFormatException e) {
            resultStatus = 0;
        }
    }

    public void persist(SharedPreferences preferences) {
        // commit writes synchronously before it returns.
        preferences.edit().putString("pay_result", result).commit();
    }
}
