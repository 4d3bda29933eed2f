/*
 * Submit button element that inflates the button layout and labels it with its value, in sp size
 * and an optional color. It serializes as just its params. Clicks reach the page through
 * ViewElement's click listener when an onclick or action is set.
 */
package com.alipay.android.mini.uielement;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import com.alipay.android.app.exception.AppErrorException;
import com.alipay.android.mini.util.StyleUtils;

import util.ErrorReporter;
import common.ResourceIds;

import org.json.JSONObject;

/**
 * 表单的提交按钮
 */
public class SubmitElement extends ViewElement {

    protected SubmitElement() {
        super();
    }

    @Override
    protected int getLayoutId() {
        return ResourceIds.layout("mini_ui_button");
    }

    /**
     * Returns 0, so the button's view id is not exposed through getViewId.
     */
    @Override
    public int getViewId() {
        return 0;
    }

    @Override
    protected void bindView(Activity activity, View view) throws AppErrorException {
        // The cast requires the root view of "mini_ui_button" to be a Button, since inflateView
        // passes the inflated root.
        bindButton(activity, (Button) view);
    }

    /**
     * A null value keeps the layout's label. A color that StyleUtils cannot parse is reported and
     * otherwise ignored.
     */
    protected void bindButton(Activity activity, Button b) {
        Object value = getValue();
        if (value != null) {
            b.setText(getValue().toString());
        }
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, getSize());
        if (!TextUtils.isEmpty(getColor())) {
            try {
                int color = StyleUtils.parseColor(getColor());
                b.setTextColor(color);
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }
    }

    @Override
    public JSONObject toJson() {
        return parseParams();
    }

    @Override
    public void reset() {
        super.reset();
    }

}
