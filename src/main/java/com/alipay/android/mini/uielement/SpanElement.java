/*
 * Text element that inflates the span layout and shows its value as text with the parsed font size
 * and optional color. Its JSON output is just its params.
 */
package com.alipay.android.mini.uielement;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.alipay.android.app.exception.AppErrorException;
import com.alipay.android.mini.util.StyleUtils;

import util.ErrorReporter;
import common.ResourceIds;

import org.json.JSONObject;

/**
 * 个性化的文本显示
 */
public class SpanElement extends ViewElement {

    protected SpanElement() {
        super();
    }

    @Override
    protected int getLayoutId() {
        return ResourceIds.layout("mini_ui_span");
    }

    /**
     * Returns 0, so callers of getViewId get no id for this element's view.
     */
    @Override
    public int getViewId() {
        return 0;
    }

    @Override
    protected void bindView(Activity activity, View view) throws AppErrorException {
        // The cast requires the root view of "mini_ui_span" to be a TextView, since inflateView
        // passes the inflated root.
        bindTextView(activity, (TextView) view);
    }

    /**
     * Text is set only for a non-null value; otherwise the layout's text stays. Size is in sp. A
     * color that fails to parse is reported, and the layout's color is kept.
     */
    protected void bindTextView(Activity activity, TextView view) {
        Object value = getValue();
        if (value != null) {
            view.setText(getValue().toString());
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, getSize());

        if (!TextUtils.isEmpty(getColor())) {
            try {
                int color = StyleUtils.parseColor(getColor());
                view.setTextColor(color);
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
