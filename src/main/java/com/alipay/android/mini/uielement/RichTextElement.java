/*
 * Rich text element that shows the string form of its value in a TextView, using the element's
 * size and colour. It reports no view id and serialises only the common parameters.
 */
package com.alipay.android.mini.uielement;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.alipay.android.app.exception.AppErrorException;
import com.alipay.android.mini.util.StyleUtils;

import org.json.JSONObject;
import common.ResourceIds;
import util.ErrorReporter;

public class RichTextElement extends ViewElement {

    @Override
    protected void bindView(Activity activity, View view) throws AppErrorException {
        bindTextView(activity, (TextView) view);
    }

    /**
     * The protected constructor limits creation to this package and subclasses.
     */
    protected RichTextElement() {

    }

    @Override
    protected int getLayoutId() {
        return ResourceIds.layout("mini_ui_richtext");
    }

    @Override
    public int getViewId() {
        return 0;
    }

    protected void bindTextView(Activity activity, TextView textView) {
        if (getValue() != null) {
            // The value is set as plain text; no HTML parsing is done.
            textView.setText(getValue().toString());
        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getSize());

        // A colour that fails to parse is reported, and the layout's colour is kept.
        if (!TextUtils.isEmpty(getColor())) {
            try {
                textView.setTextColor(StyleUtils.parseColor(getColor()));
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
