/*
 * Click handler on the container that creates a keyboard for the password field through
 * GuideLauncher, stores it in the owner and shows it in the container. The owner must already be
 * bound.
 */
package com.alipay.android.mini.uielement;

import android.view.View;
import guide.GuideLauncher;

/**
 * Binds and shows the password keyboard when the input area is clicked.
 * 
 */
class SimplePasswordClickListener implements View.OnClickListener {
    final SimplePasswordElement owner;

    SimplePasswordClickListener(SimplePasswordElement owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.passwordKeyboard = GuideLauncher.create(owner.passwordEditText, owner.activity
            .getApplicationContext(), owner.activity);
        owner.passwordKeyboard.show(owner.containerLayout, owner.activity, true, owner.inCell);
    }
}
