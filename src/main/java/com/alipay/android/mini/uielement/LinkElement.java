/*
 * Link element that binds a TextView as clickable link text. bindTextView stores the view, makes
 * its width wrap the text, sets the text and size, and installs LinkClickListener. toJson adds the
 * element's value under its name when that value is not empty, and reset drops the stored view.
 */
package com.alipay.android.mini.uielement;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.android.app.exception.AppErrorException;

import org.json.JSONException;
import org.json.JSONObject;
import common.ResourceIds;

public class LinkElement extends ViewElement {
    private TextView linkView = null;

    @Override
    protected void bindView(Activity activity, View view) throws AppErrorException {
        bindTextView(activity, (TextView) view);

    }

    @Override
    public void parseAttributes(JSONObject jsonObject) {
        super.parseAttributes(jsonObject);
    }

    @Override
    protected int getLayoutId() {
        return ResourceIds.layout("mini_ui_link");
    }

    @Override
    public int getViewId() {
        int id = 0;
        if (linkView != null) {
            // Returns 0 until a view has been bound.
            ElementFactory.assignId(linkView);
            id = linkView.getId();
        }
        return id;
    }

    protected void bindTextView(Activity activity, TextView textView) {
        this.linkView = textView;
        ViewGroup.LayoutParams lp = this.linkView.getLayoutParams();
        if (lp != null) {
            // Wrap-content width limits the view, and so its click area, to the text instead of
            // the full row.
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if (getText() != null) {
            if (hasUnderline()) {
                // Underlined links are wrapped in <u> and parsed as HTML, so "Help" becomes
                // "<u>Help</u>". Other links are set as given, with no HTML parsing.
                textView.setText(Html.fromHtml("<u>" + getText() + "</u>"));
            } else {
                textView.setText(getText());
            }

        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getSize());
        textView.setOnClickListener(new LinkClickListener(this));
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = parseParams();
        try {
            // A null or empty value leaves the key out instead of writing an empty string.
            if (getValue() != null && !TextUtils.isEmpty(getValue().toString())) {
                result.put(getName(), getValue().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void reset() {
        super.reset();
        this.linkView = null;
    }

}
