/*
 * Click handler that converts the owning link's action into action types and fires them through
 * the owner. A link with no action does nothing when clicked.
 */
package com.alipay.android.mini.uielement;

import android.view.View;
import action.ActionType;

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
        if (action != null) {
            ActionType[] actionEnums = ActionType.fromAction(action);
            owner.fireAll(owner, actionEnums);
        }
    }
}
