/*
 * Item click handler that stores the value at the tapped position as the owner's selection and
 * then fires the owner's action types. The values list has to line up with the adapter's
 * positions.
 */
package com.alipay.android.mini.uielement;

import android.view.View;
import android.widget.AdapterView;
import action.ActionType;

class SelectButtonItemClickListener implements AdapterView.OnItemClickListener {
    final SelectButtonElement owner;

    SelectButtonItemClickListener(SelectButtonElement owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        owner.selectedValue = (String) owner.values.get(position);
        owner.fireAll(owner, ActionType.fromAction(owner.getAction()));
    }
}
