package com.alipay.android.mini.uielement;

import android.view.View;

import action.ActionType;

class ButtonClickListener implements View.OnClickListener {
    final ButtonElement button;

    ButtonClickListener(ButtonElement button){
        this.button = button;
    }
    /**
     * A non-null actionNames takes priority over getAction() as the source of the actions fired
     * on click.
     */
    @Override
    public void onClick(View view) {
        ActionType[] actions;
        if (button.actionNames != null) {
            actions = ActionType.parse(button.actionNames);
        } else {
            actions = ActionType.parse(button.getAction());
        }
        button.fireAll(button, actions);
    }
}
