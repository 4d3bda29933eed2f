package com.alipay.android.mini.window.sdk;

import org.json.JSONObject;

import core.PayWindowHost;

/**
 * A page that may hold named sub-pages, its "pages" object, each shown over it in an AnimatedWindow.
 */
public class PageWindow extends BaseWindow {

    static boolean animating;
    AnimatedWindow current;

    protected PageWindow(PayWindowHost host) {
        super(host);
    }

    AnimatedWindow findElement(String pageName) {
        JSONObject pages = page.optJSONObject("pages");
        JSONObject sub = pages == null ? null : pages.optJSONObject(pageName);
        if (sub == null) {
            return null;
        }
        AnimatedWindow window = new AnimatedWindow(host);
        window.load(sub, panel);
        return window;
    }
}
