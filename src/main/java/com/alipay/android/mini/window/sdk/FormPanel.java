/*
 * Sends a request again with the page's "extra_param" value as its only param when that value is
 * non-empty, and with null params otherwise.
 */
package com.alipay.android.mini.window.sdk;

import android.app.Activity;
import android.text.TextUtils;

import core.PayWindowHost;

/**
 * A panel whose pages may carry an "extra_param" that goes with each submit.
 */
public class FormPanel extends ActionPanel {

    public FormPanel(Activity activity, PayWindowHost host, ActionCallback callback) {
        super(activity, host, callback);
    }

    /**
     * The page's extra param goes with a request sent again, as with a submit.
     */
    @Override
    public void sendRequest() {
        sendRequest(hasExtraParam() ? new String[] { getExtraParam() } : null);
    }

    public boolean hasExtraParam() {
        return !TextUtils.isEmpty(getExtraParam());
    }

    public String getExtraParam() {
        // Gives null before a window is loaded. optString gives an empty string for a missing key,
        // and hasExtraParam treats that as no extra param.
        return window == null ? null : window.page.optString("extra_param");
    }
}
