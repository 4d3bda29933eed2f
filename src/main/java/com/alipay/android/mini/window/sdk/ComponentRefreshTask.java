/*
 * When run, calls release on each ViewElement in the owner page window's element tree and skips
 * elements of any other kind.
 */
package com.alipay.android.mini.window.sdk;

import java.util.Iterator;

import com.alipay.android.mini.uielement.UIElement;
import com.alipay.android.mini.uielement.ViewElement;

class ComponentRefreshTask implements Runnable {
    final PageWindow owner;

    ComponentRefreshTask(PageWindow owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        for (final Iterator<UIElement> it = owner.tree.getElements().iterator(); it.hasNext();) {
            UIElement ele = it.next();
            if (ele instanceof ViewElement) ((ViewElement) ele).release();
        }
    }
}
