/*
 * Click handler that a ViewElement installs on its view. It prefers the element's onClick action
 * over its general action, expands the chosen one into ActionTypes and fires each one to the
 * element's listener.
 */
package com.alipay.android.mini.uielement;

import android.view.View;

import action.ActionType;

class ClickListener implements View.OnClickListener {

    final ViewElement element;

    ClickListener(ViewElement ownerArg) {
        element = ownerArg;
    }

    @Override
    public void onClick(View v) {
        Action action = null;

        if (element.onClick != null) {
            action = element.onClick;
        } else {
            action = element.getAction();
        }

        if (action != null) {
            ActionType[] actionTypes = ActionType.from(action);
            element.fireAll(this, actionTypes);
        }

    }

}
