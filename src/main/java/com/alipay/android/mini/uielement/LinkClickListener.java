package com.alipay.android.mini.uielement;

import android.view.View;

/**
 * Executes the link action on click.
 * 
 */
class LinkClickListener implements View.OnClickListener {
    final LinkElement owner;

    LinkClickListener(LinkElement owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        Action action = owner.getAction();
        // A link without an action does nothing when clicked.
        if (action != null) {
            Actions.ActionType[] actionEnums = Actions.ActionType.fromAction(action);
            owner.fireAll(owner, actionEnums);
        }
    }
}
