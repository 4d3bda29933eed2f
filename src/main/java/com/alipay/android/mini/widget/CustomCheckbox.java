/*
 * An ImageView that is its own click listener. The checked flag decides whether the image shows
 * the check-mark drawable or nothing. setCheckMark and setChecked both redraw from the current
 * pair of values, so either can be called first. A click flips the flag through setChecked and
 * then tells the listener the new value; calling setChecked from code notifies no one.
 */
package com.alipay.android.mini.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * A check box that shows its check mark while checked; a click turns it over.
 */
public class CustomCheckbox extends ImageView implements View.OnClickListener {

    private Drawable checkMark;
    private boolean checked;
    private OnCheckChangeListener listener;

    public CustomCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setCheckMark(Drawable checkMark) {
        this.checkMark = checkMark;
        setImageDrawable(checked ? checkMark : null);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        setImageDrawable(checked ? checkMark : null);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setOnCheckChangeListener(OnCheckChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        setChecked(!checked);
        if (listener != null) {
            listener.onCheckChanged(checked);
        }
    }

    public interface OnCheckChangeListener {

        public void onCheckChanged(boolean checked);
    }
}
