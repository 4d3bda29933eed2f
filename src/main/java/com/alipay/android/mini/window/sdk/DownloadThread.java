/*
 * Runs off the main thread: it splits the action's params, stores the first one as the
 * controller's cookie, then asks the controller to download the plug-in on its activity's UI
 * thread. Nothing happens when the split gives null.
 */
package com.alipay.android.mini.window.sdk;

import com.alipay.android.mini.util.ActionUtils;

import action.ActionType;
import core.PayWindowHost;

/**
 * Downloads the plug-in whose address is the action's first param.
 */
class DownloadThread extends Thread {
    final MiniWindowController controller;
    final ActionType action;

    DownloadThread(MiniWindowController controller, ActionType action, PayWindowHost host) {
        this.controller = controller;
        this.action = action;
    }

    @Override
    public void run() {
        String[] params = ActionUtils.splitParams(action.getParams());
        if (params != null) {
            controller.cookie = params[0];
            // The cookie is written before this post, so it is already set when downloadPlugin
            // runs on the UI thread.
            controller.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    controller.downloadPlugin();
                }
            });
        }
    }
}
