/*
 * Radio element that builds one RadioButton per key of its JSON value object and reports the value
 * of the checked option. bindRadioGroup fills the group and optionValues, keyed by button ids 1,
 * 2, 3 and so on. toJson looks up the checked button's id in that map.
 */
package com.alipay.android.mini.uielement;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alipay.android.app.exception.AppErrorException;
import com.alipay.android.mini.util.StyleUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import common.ResourceIds;
import util.ErrorReporter;

public class RadioElement extends ViewElement {
    private RadioGroup radioGroup;
    /**
     * Maps each button id to the option value stored under that button's key.
     */
    private SparseArray optionValues;

    @Override
    protected void bindView(Activity activity, View view) throws AppErrorException {
        bindRadioGroup(activity, (RadioGroup) view);
    }

    @Override
    protected int getLayoutId() {
        return ResourceIds.layout("mini_ui_radio");
    }

    @Override
    public int getViewId() {
        ElementFactory.assignId(radioGroup);
        return radioGroup == null ? 0 : radioGroup.getId();
    }

    protected void bindRadioGroup(Activity activity, RadioGroup radioGroup) {
        optionValues = new SparseArray();
        this.radioGroup = radioGroup;

        // The value must be a JSONObject whose keys are button labels and whose values are option
        // values. Any other non-null type fails the cast.
        JSONObject options = getValue() == null ? null : (JSONObject) getValue();
        if (options != null) {
            int i = 0;

            for (Iterator keys = options.keys(); keys.hasNext();) {
                // Ids start at 1 and follow the iteration order of keys(), so {"Yes":"1","No":"0"}
                // yields ids 1 and 2 in whatever order the keys come back.
                i++;
                String key = (String) keys.next();
                String value = options.optString(key);

                RadioButton radio = new RadioButton(activity);
                radio.setId(i);
                radio.setText(key);
                radio.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getSize());

                // A colour that fails to parse is reported, and that button keeps its default
                // colour.
                if (!TextUtils.isEmpty(getColor())) {
                    try {
                        radio.setTextColor(StyleUtils.parseColor(getColor()));
                    } catch (Exception e) {
                        ErrorReporter.report(e);
                    }
                }

                radioGroup.addView(radio);
                optionValues.put(i, value);

                if (getValue() != null && TextUtils.equals(getValue().toString(), value)) {
                    radio.setChecked(true);
                }

            }
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = parseParams();

        try {
            // With nothing checked, getCheckedRadioButtonId is -1, the lookup yields null, and put
            // with null leaves no entry for the name.
            result.put(getName(), optionValues.get(radioGroup.getCheckedRadioButtonId()));
        } catch (JSONException e) {
            ErrorReporter.report(e);
        }
        return result;
    }

    @Override
    public void reset() {
        super.reset();
        // Only the group reference is dropped; optionValues is rebuilt on the next bind.
        this.radioGroup = null;
    }
}
