/*
 * Each run walks the owner's element tree as it is at that moment, so elements built after
 * construction are included. The task keeps only the owner reference.
 */
package com.alipay.android.mini.window.sdk;

import java.util.Iterator;

import com.alipay.android.mini.uielement.SimplePasswordElement;
import com.alipay.android.mini.uielement.UIElement;

/*package*/class AutoSubmitRefreshTask implements Runnable {
    /**
     * Releases only SimplePasswordElements whose isAutoSubmit returns true. All other elements are
     * left as they are.
     */
    final PageWindow owner;

    AutoSubmitRefreshTask(PageWindow owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        for (final Iterator<UIElement> it = owner.tree.getElements().iterator(); it.hasNext();) {
            UIElement ele = it.next();
            if (ele instanceof SimplePasswordElement) {
                SimplePasswordElement spe = (SimplePasswordElement) ele;
                if (spe.isAutoSubmit()) {
                    spe.release();
                }
            }
        }
    }
}
