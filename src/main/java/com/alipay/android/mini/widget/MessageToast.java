/*
 * Shows a message as a short Android toast.
 */
package com.alipay.android.mini.widget;

import android.content.Context;
import android.widget.Toast;

public class MessageToast {

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
