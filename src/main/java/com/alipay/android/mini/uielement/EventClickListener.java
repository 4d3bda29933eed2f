/*
 * Turns a click on an event element into actions. Names come from actionNames when it is set, and
 * otherwise from the element's action. Each parsed type is then handled in order.
 */
package com.alipay.android.mini.uielement;

import android.view.View;

import action.ActionType;

class EventClickListener implements View.OnClickListener {
    final EventElement element;
    EventClickListener(EventElement event){
        element = event;
    }
    @Override
    public void onClick(View view) {
        ActionType[] actions;
        if (element.actionNames != null) {
            // Parsing a plain string binds no Action to the types found.
            actions = ActionType.parse(element.actionNames);
        } else {
            actions = ActionType.parse(element.getAction());
        }
        
        // Flush is handled by calling loadImage() instead of firing it. Every other action is
        // fired in the order parsed.
        for (ActionType actionType : actions) {
            if(actionType == ActionType.Flush){
                element.loadImage();
            }else{
                element.fire(this, actionType);
            }
        }
    }
}
