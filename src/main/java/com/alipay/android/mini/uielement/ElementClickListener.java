/*
 * Click handler that converts the owning element's action into action types on every click and
 * fires all of them through the owner, with the owner as the source.
 */
package com.alipay.android.mini.uielement;

import android.view.View;
import action.ActionType;

/**
 * Fires the actions of a LayoutElement on click.
 * 
 */
class ElementClickListener implements View.OnClickListener {
    final LayoutElement owner;

    ElementClickListener(LayoutElement owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        ActionType[] actionEnums = ActionType.fromAction(owner.action);
        owner.fireAll(owner, actionEnums);
    }
}
