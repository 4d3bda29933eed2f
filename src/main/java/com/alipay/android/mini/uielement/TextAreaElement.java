/*
 * Multi-line input element that binds the inflated EditText with size, color, hint and initial
 * value and keeps a reference to it. It serializes the typed text under the element's name into
 * its params. The reference is set in bindView and cleared in reset, so getViewId and toJson read
 * the EditText from the last bind.
 */
package com.alipay.android.mini.uielement;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import com.alipay.android.app.exception.AppErrorException;
import com.alipay.android.mini.util.StyleUtils;

import util.ErrorReporter;
import common.ResourceIds;

import org.json.JSONException;
import org.json.JSONObject;

public class TextAreaElement extends ViewElement {

    /**
     * 指向actual view
     */
    private EditText editText;

    protected TextAreaElement() {
        super();
    }

    @Override
    public void parseAttributes(JSONObject jsonObject) {
        super.parseAttributes(jsonObject);
    }

    @Override
    protected int getLayoutId() {
        return ResourceIds.layout("mini_ui_textarea");
    }

    /**
     * Returns 0 before binding. assignId acts only on views without an id, so once inflateView has
     * set one, that id is returned unchanged.
     */
    @Override
    public int getViewId() {
        ElementFactory.assignId(editText);

        return editText != null ? editText.getId() : 0;
    }

    @Override
    protected void bindView(Activity activity, View view) throws AppErrorException {
        bindEditText(activity, (EditText) view);
    }

    protected void bindEditText(Activity activity, EditText editText) {
        this.editText = editText;
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, getSize());
        if (!TextUtils.isEmpty(getColor())) {
            try {
                int color = StyleUtils.parseColor(getColor());
                editText.setTextColor(color);
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }
        editText.setHint(getHint());
        Object value = getValue();
        if (value != null) {
            editText.setText(getValue().toString());
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json;

        // parseParams builds a fresh object, so adding the text leaves params untouched. For
        // example, params {"a":1}, name "memo" and typed text "hi" give {"a":1,"memo":"hi"}.
        json = parseParams();
        try {
            json.put(getName(), this.editText.getText().toString());
        } catch (JSONException e) {
            ErrorReporter.report(e);
        }

        return json;
    }

    @Override
    public void reset() {
        super.reset();
        // Drops the view reference so the next inflateView binds a fresh EditText.
        editText = null;
    }

}
