package com.alipay.android.mini.widget;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A progress dialog the user cannot cancel.
 */
public class ProgressDialog2 extends ProgressDialog {

    public ProgressDialog2(Activity activity) {
        super(activity);
        setCancelable(false);
    }
}
