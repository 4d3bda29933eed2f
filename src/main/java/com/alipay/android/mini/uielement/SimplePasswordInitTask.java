/*
 * Delayed task posted by requestFocus that creates the password keyboard through GuideLauncher,
 * stores it in the owner and shows it in the container. It reads the owner's fields when it runs,
 * not when it is posted.
 */
package com.alipay.android.mini.uielement;

import guide.GuideLauncher;

/**
 * Binds and shows the password keyboard for the element.
 * 
 */
class SimplePasswordInitTask implements Runnable {
    final SimplePasswordElement owner;

    SimplePasswordInitTask(SimplePasswordElement owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.passwordKeyboard = GuideLauncher.create(owner.passwordEditText, owner.activity
            .getApplicationContext(), owner.activity);
        owner.passwordKeyboard.show(owner.containerLayout, owner.activity, true, owner.inCell);
    }
}
