/*
 * When run, calls onLoad on the owner page window's primary view, and does nothing if the tree has
 * no primary view.
 */
package com.alipay.android.mini.window.sdk;

import com.alipay.android.mini.uielement.ViewElement;

/*package*/class ElementStartTask implements Runnable {
    final PageWindow owner;
    ElementStartTask(PageWindow owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ViewElement primary = owner.tree.getPrimaryView();
        if (primary != null) {
            primary.onLoad();
        }
    }
}
