/*
 * An EditText for layout XML; it has only the constructor that takes attributes and adds no
 * behaviour.
 */
package com.alipay.android.mini.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomSimplePasswordEditText extends EditText {

    public CustomSimplePasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
