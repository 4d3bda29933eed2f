/*
 * setCancelable(false) in the constructor blocks the back key, so only code can dismiss the
 * dialog.
 */
package com.alipay.android.mini.widget;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A progress dialog the user cannot cancel.
 */
public class UncancelableProgressDialog extends ProgressDialog {

    public UncancelableProgressDialog(Activity activity) {
        super(activity);
        setCancelable(false);
    }
}
