package com.alipay.android.mini.uielement;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alipay.android.app.exception.AppErrorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import util.ErrorReporter;
import common.ResourceIds;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a labeled Spinner whose entries are the keys of a JSONObject value, and toJson reports the
 * string mapped to the chosen key. initCombobox fills keys and options together from that object,
 * so each shown key has exactly one mapped value. release clears the spinner and label, after
 * which toJson sends nothing for this element.
 */
public class ComboboxElement extends ViewElement {
    private String       label;
    /**
     * Keys in the JSONObject's iteration order; this list also backs the spinner's adapter.
     */
    private List         keys;
    /**
     * Maps each key to its value string and is looked up with the spinner's selected key.
     */
    private Map          options;
    private Spinner      spinner;

    protected ComboboxElement() {}

    @Override
    public void parseAttributes(JSONObject source) {
        super.parseAttributes(source);
        this.label = source.optString("label");
    }

    @Override
    protected int getLayoutId() {
        return ResourceIds.getLayout("mini_ui_combobox");
    }

    @Override
    public int getViewId() {
        ElementFactory.assignId(spinner);
        return spinner != null ? spinner.getId() : 0;
    }

    @Override
    protected void bindView(Activity context, View view) throws AppErrorException {
        LinearLayout layout = (LinearLayout) view;
        initCombobox(context, layout);
    }

    protected void initCombobox(Activity context, LinearLayout layout) {

        spinner = (Spinner) layout.findViewById(ResourceIds.getId("mini_combox_spinner"));
        TextView labelView = (TextView) layout.findViewById(ResourceIds.getId("mini_combox_label"));
        // An empty label hides the label view entirely.
        if (TextUtils.isEmpty(this.label)) {
            labelView.setVisibility(View.GONE);
        } else {
            labelView.setVisibility(View.VISIBLE);
            labelView.setText(this.label);
        }

        JSONObject items = null;

        // The value must be a JSONObject or null; any other type throws ClassCastException here.
        items = (JSONObject) this.getValue();

        if (items != null) {
            // 设置数据源
            options = new HashMap<String, String>();
            keys = new ArrayList();
            Iterator<String> keysIt = items.keys();
            while (keysIt.hasNext()) {
                String key = keysIt.next();
                // optString stores each value in string form, and JSONObject keys are unique, so
                // no key is added twice.
                options.put(key, items.optString(key));
                keys.add(key);
            }

            // 数据适配器
            ArrayAdapter adapter = new ArrayAdapter(context, ResourceIds.getLayout("mini_ui_label"), keys);

            // 设置数据下拉列表样式
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinner.setAdapter(adapter);
            if (this.getValue() != null) {
                spinner.setSelection(keys.indexOf(this.getValue().toString()));
            }
        }
    }

    @Override
    public JSONObject toJson() {
        // Sends the value mapped to the selected key, not the key shown in the spinner. Without
        // options, or once released, nothing is sent for it.
        JSONObject json = parseParams();
        if (options != null && spinner != null) {
            try {
                // If nothing is selected, the lookup yields null, and org.json's put with a null
                // value removes the name.
                json.put(this.getName(), options.get(spinner.getSelectedItem()));
            } catch (JSONException e) {
                ErrorReporter.report(e);
            }
        }
        return json;
    }

    @Override
    public void release() {
        super.release();
        spinner = null;
        label = null;
    }
}
