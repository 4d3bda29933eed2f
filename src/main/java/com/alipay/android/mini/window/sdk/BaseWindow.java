/*
 * load must run before attach. load builds the tree from the page; attach makes this window the
 * tree's listener, creates the tree's views in the group (replacing whatever the group held) and
 * sizes them by getContentHeight. Actions from the tree arrive through onAction and must pass
 * handleEvent's filters before they reach the panel's handle. Subclasses change this behaviour by
 * overriding allowsBack, ignoresAction, acceptsAction and getContentHeight.
 */
package com.alipay.android.mini.window.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.alipay.android.app.exception.AppErrorException;
import com.alipay.android.mini.uielement.ElementFactory;
import com.alipay.android.mini.uielement.LayoutElement;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import action.ActionListener;
import action.ActionRequest;
import action.ActionType;
import core.PayWindowHost;

/**
 * A page of the cashier: the element tree built from the page JSON, shown in a container. The
 * actions of its controls go to the panel's controller.
 */
public class BaseWindow implements ActionListener {

    final PayWindowHost host;
    Map<String, int[]> viewIds = new HashMap<String, int[]>();
    GuideManager guideManager;
    Activity context;
    boolean guideEnabled;
    LayoutElement tree;
    JSONObject page;
    ActionPanel panel;

    protected BaseWindow(PayWindowHost host) {
        this.host = host;
    }

    /**
     * Builds the tree of the page, a "block" object, for the panel; "guide": true shows the first-use
     * guide of its primary control.
     */
    void load(JSONObject page, ActionPanel panel) {
        this.page = page;
        this.panel = panel;
        // The page's root must build a LayoutElement, or the cast throws ClassCastException.
        tree = (LayoutElement) ElementFactory.createFromJson(page);
        tree.parseAttributes(page);
        guideEnabled = page.optBoolean("guide");
    }

    public boolean allowsBack() {
        return true;
    }

    public void attach(Activity activity, ViewGroup group) throws AppErrorException {
        context = activity;
        guideManager = GuideManager.getInstance();
        tree.setListener(this);
        View view = (View) tree.createView(activity, group, false);
        // The created view must already have layout params from createView; its height is set
        // before the view is added to the group.
        view.getLayoutParams().height = getContentHeight();
        group.removeAllViews();
        group.addView(view);
        // From here on, WindowLayoutListener gets every global layout pass of the view.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new WindowLayoutListener(this));
    }

    @Override
    public void onAction(Object uiData, ActionRequest request) {
        handleEvent(uiData, request);
    }

    public boolean handleEvent(Object event, ActionRequest request) {
        ActionType type = request.getActionType();
        // Refused actions return false and never reach the panel. By default only Back is refused,
        // and only when allowsBack is false.
        if (ignoresAction(type) || !acceptsAction(type)) {
            return false;
        }
        return panel.handle(event, request);
    }

    /**
     * Drops the views of the page; attach builds them again.
     */
    public void dismiss() {
        tree.reset();
    }

    protected boolean acceptsAction(ActionType action) {
        return action != ActionType.Back || allowsBack();
    }

    protected boolean ignoresAction(ActionType action) {
        return false;
    }

    protected boolean usesAnimation() {
        return false;
    }

    protected int getContentHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }
}
