/*
 * Global-layout callback that runs an element's onload actions only on the first layout pass, by
 * setting the element's loaded flag before running them.
 */
package com.alipay.android.mini.uielement;

import android.view.ViewTreeObserver;

class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final ViewElement element;

    LayoutListener(ViewElement ownerArg) {
        element = ownerArg;
    }

    @Override
    public void onGlobalLayout() {
        if (!element.loaded) {
            element.loaded = true;
            element.runOnLoad();
        }
    }
}
