/*
 * Lets a page open named sub-pages from its "pages" object. openPage checks the name, sets the
 * shared animating flag, then posts a cleanup task and a load task to the main looper in that
 * order. While a sub-page is current and has an activity, handleEvent forwards events to it.
 * Otherwise the base handling runs and follow-up refresh tasks are posted.
 */
package com.alipay.android.mini.window.sdk;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import org.json.JSONObject;

import action.ActionRequest;
import action.ActionType;
import common.ResourceIds;
import core.PayWindowHost;

/**
 * A page that may hold named sub-pages, its "pages" object, each shown over it in an AnimatedWindow.
 * While one shows, the actions go to it; while one slides in, they are ignored.
 */
public class PageWindow extends BaseWindow {

    /**
     * Static, so one window's slide-in makes ignoresAction true for every PageWindow until the
     * flag is set back to false.
     */
    static boolean animating;
    AnimatedWindow current;
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected PageWindow(PayWindowHost host) {
        super(host);
    }

    AnimatedWindow findPage(String pageName) {
        // Returns null when there is no "pages" object or no object under that name. Otherwise it
        // builds a new AnimatedWindow on every call, loaded with this window's panel.
        JSONObject pages = page.optJSONObject("pages");
        JSONObject sub = pages == null ? null : pages.optJSONObject(pageName);
        if (sub == null) {
            return null;
        }
        AnimatedWindow window = new AnimatedWindow(host);
        window.load(sub, panel);
        return window;
    }

    /**
     * Slides the named sub-page in, the page's input put away first; false when there is no such page.
     */
    boolean openPage(String pageName) {
        JSONObject pages = page.optJSONObject("pages");
        if (pages == null || !pages.has(pageName)) {
            return false;
        }
        animating = true;
        // Both tasks run on the main looper in posting order, so the page's elements are cleaned
        // up before the sub-page loads into the "mini_layout" view.
        handler.post(new ElementCleanupTask(this));
        handler.post(new PageLoadTask(this, pageName, context, (ViewGroup) context.findViewById(ResourceIds.id("mini_layout"))));
        return true;
    }

    /**
     * After a submit an auto-submitting password is emptied; a page asked again is emptied and its
     * primary control takes the input again.
     */
    @Override
    public boolean handleEvent(Object event, ActionRequest request) {
        if (current != null && current.activity != null) {
            return current.handleEvent(event, request);
        }
        boolean handled = super.handleEvent(event, request);
        ActionType type = request.getType();
        if (type == ActionType.Submit) {
            handler.post(new AutoSubmitRefreshTask(this));
        } else if (type == ActionType.Redo || type == ActionType.Refresh) {
            handler.post(new ComponentRefreshTask(this));
            handler.post(new ElementStartTask(this));
        }
        return handled;
    }

    @Override
    protected boolean ignoresAction(ActionType action) {
        return animating;
    }
}
