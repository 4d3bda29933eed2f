package com.alipay.android.mini.uielement;

import com.alipay.android.mini.widget.CustomCheckbox;

import action.ActionType;

/**
 * Relays every check change of a CustomCheckbox to its CheckboxElement as a ValueChanged action,
 * without passing on the new checked state.
 */
class CheckboxChangeListener implements CustomCheckbox.OnCheckChangeListener{
    final CheckboxElement element;
    CheckboxChangeListener(CheckboxElement element){
        this.element = element;
    }
    @Override
    public void onCheckChanged(boolean isChecked) {
        element.fire(this, ActionType.ValueChanged);
    }
}
