/*
 * When run, recycles the edit text of the owner page window's primary view through StyleUtils, and
 * does nothing if there is no primary view or it has no edit text.
 */
package com.alipay.android.mini.window.sdk;

import com.alipay.android.mini.uielement.ViewElement;
import com.alipay.android.mini.util.StyleUtils;

/*package*/class ElementCleanupTask implements Runnable {
    final PageWindow owner;
    ElementCleanupTask(PageWindow owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ViewElement primary = owner.tree.getPrimaryView();
        if (primary != null && primary.getEditText() != null) {
            StyleUtils.recycle(primary.getEditText());
        }
    }
}
