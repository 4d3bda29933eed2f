/*
 * Runs on every global layout pass and registers the guide image and button ids in the window's
 * viewIds map. On the first pass only, it either shows the info guide or loads the primary view
 * directly.
 */
package com.alipay.android.mini.window.sdk;

import android.content.res.Configuration;
import android.view.ViewTreeObserver;

import com.alipay.android.mini.uielement.ViewElement;

import common.ResourceIds;

/*package*/class WindowLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private boolean done;

    final BaseWindow window;

    WindowLayoutListener(BaseWindow window) {
        this.window = window;
        done = false;
    }

    @Override
    public void onGlobalLayout() {
        // These puts repeat on each layout pass and overwrite the same keys with the same ids.
        window.viewIds.put("mini_guide_img", new int[] { ResourceIds.getId("mini_guide_img") });
        window.viewIds.put("mini_guide_btn", new int[] { ResourceIds.getId("mini_guide_btn") });

        // The done flag keeps the guide decision to a single pass, even though layout passes keep
        // coming.
        if (!done) {
            done = true;

            final boolean hasDoneGuide = window.guideManager.isShown("info");

            final boolean isPortrait = window.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

            // The info guide is shown only when guides are enabled, info is not yet recorded as
            // shown, and the device is in portrait; otherwise the primary view's onLoad runs here.
            if (window.guideEnabled && !hasDoneGuide && isPortrait) {
                window.guideManager.showGuide(window.context, "info",
                        window.tree.getPrimaryView());
            } else {
                final ViewElement primary = window.tree.getPrimaryView();
                if (primary != null) {
                    primary.onLoad();
                }
            }
        }
    }
}
