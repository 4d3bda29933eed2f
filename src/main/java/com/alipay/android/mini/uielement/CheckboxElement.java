package com.alipay.android.mini.uielement;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.alipay.android.app.exception.AppErrorException;
import com.alipay.android.mini.util.StyleUtils;
import com.alipay.android.mini.widget.CustomCheckbox;

import common.ResourceIds;

import org.json.JSONObject;

/**
 * Binds a CustomCheckbox sized to one line of text, checks it at first when the value reads
 * "true", and reports changes through CheckboxChangeListener. isComplete and checkValue treat a
 * required, visible, unchecked box as incomplete, and toJson adds the name only while the box is
 * checked.
 */
public class CheckboxElement extends ViewElement {

    private CustomCheckbox checkbox;
    private boolean         must     = true;
    private boolean         disable  = false;

    protected CheckboxElement() {}

    @Override
    public void parseAttributes(JSONObject source) {
        super.parseAttributes(source);
        this.disable = source.optBoolean("disable");
        // Absent keys read as false, so the initial must = true becomes false unless the JSON says
        // "must": true.
        this.must = source.optBoolean("must");
    }

    @Override
    protected int getLayoutId() {
        return ResourceIds.getLayout("mini_ui_checkbox");
    }

    @Override
    public int getViewId() {
        ElementFactory.assignId(checkbox);
        return checkbox != null ? checkbox.getId() : 0;
    }

    @Override
    protected void bindView(Activity context, View view) throws AppErrorException {
        CustomCheckbox checkbox = (CustomCheckbox) view;
        initCheckbox(context, checkbox);
    }

    /**
     * 初始化 checkbox
     * 
     * @param context
     * @param checkbox
     */
    protected void initCheckbox(Activity context, CustomCheckbox checkbox) {
        this.checkbox = checkbox;

        // size the check box square to the height of one text line
        ViewGroup.LayoutParams lp = this.checkbox.getLayoutParams();

        float textSize = getSize();
        Paint tp = new Paint();
        // A size of 0 or less falls back to 12; for example, 12 at density 2 gives a 24 px text
        // size.
        tp.setTextSize((textSize - 0f > 0f ? textSize : 12f) * StyleUtils.getDensity(context));

        Paint.FontMetrics fm = tp.getFontMetrics();

        // The box becomes a square as tall as the ascent-to-descent height; ascent is negative, so
        // the difference is positive.
        lp.height = lp.width = (int) (fm.descent - fm.ascent);

        Drawable d = context.getResources().getDrawable(ResourceIds.getDrawable("mini_ui_check_mark"));

        this.checkbox.setCheckMark(d);

        Object value = this.getValue();
        // A value whose string form is exactly "true", such as Boolean.TRUE, checks the box; any
        // other value leaves the widget as it is.
        if (value != null && "true".equals(this.getValue().toString())) {
            this.checkbox.setChecked(true);
        }
        this.checkbox.setEnabled(!this.disable);
        checkbox.setOnCheckChangeListener(new CheckboxChangeListener(this));
    }

    @Override
    public boolean isComplete() {
        // Complete when the box is not required, not bound or hidden, or when it is checked.
        return !must || checkbox == null || !isDisplay() || must && checkbox.isChecked() == true;
    }

    @Override
    public boolean checkValue() {
        return isComplete();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = parseParams();
        // An unchecked box adds nothing, so the name is absent rather than set to "false".
        if (checkbox != null && checkbox.isChecked()) {
            try {
                json.put(getName(), String.valueOf(checkbox.isChecked()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json;
    }
    
    @Override
    public void release() {
        super.release();
        checkbox = null;
    }
}
