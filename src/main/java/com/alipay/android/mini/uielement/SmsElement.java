/*
 * Inflates a layout with a label and an input, fills in the label and the hint, and starts the
 * input with the element's value. toJson sends the element's params plus the typed text under its
 * name, and setText writes into the field from outside, as the SMS reader does.
 */
package com.alipay.android.mini.uielement;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.android.app.exception.AppErrorException;

import org.json.JSONException;
import org.json.JSONObject;

import common.ResourceIds;
import util.ErrorReporter;

/**
 * Text input with a label: "text" is the label, "hint" the hint, and the typed text goes out under
 * the name.
 */
public class SmsElement extends ViewElement {

    private EditText editText;

    @Override
    protected int getLayoutId() {
        return ResourceIds.layout("mini_ui_lable_input");
    }

    @Override
    protected void bindView(Activity activity, View view) throws AppErrorException {
        ((TextView) view.findViewById(ResourceIds.id("mini_input_lable"))).setText(getText());
        // Kept because toJson, setText and getViewId read it later.
        editText = (EditText) view.findViewById(ResourceIds.id("mini_input_et"));
        editText.setHint(getHint());
        initInput();
    }

    /**
     * Starts the field with the element's value.
     */
    protected void initInput() {
        if (getValue() != null) {
            // toString lets any value type be shown as text; with no value the field starts empty.
            editText.setText(getValue().toString());
        }
    }

    @Override
    public EditText getEditText() {
        return editText;
    }

    @Override
    public void setText(String text) {
        // Before bindView or after reset there is no field, and the text is dropped.
        if (editText != null) {
            editText.setText(text);
        }
    }

    @Override
    public int getViewId() {
        // An id is assigned before it is read; 0 when no field is bound.
        ElementFactory.assignId(editText);
        return editText == null ? 0 : editText.getId();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = parseParams();
        try {
            // Put after parseParams, so the typed text replaces any param with the same name.
            json.put(getName(), editText.getText().toString());
        } catch (JSONException e) {
            ErrorReporter.report(e);
        }
        return json;
    }

    @Override
    public void reset() {
        super.reset();
        editText = null;
    }
}
