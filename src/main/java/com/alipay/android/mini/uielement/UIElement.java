/*
 * Base for every element. Subclasses build views, serialize to JSON and validate input, while this
 * class routes actions to the page's ActionListener and holds the cell, align and vertical-align
 * layout attributes. fire wraps an ActionType in a new ActionRequest. Each fire path does nothing
 * until setListener has supplied a listener.
 */
package com.alipay.android.mini.uielement;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import core.Lifecycle;

import org.json.JSONObject;

import action.ActionListener;
import action.ActionRequest;
import action.ActionType;

/**
 * 所有控件的基类
 */
public abstract class UIElement implements Lifecycle {
    /**
     * 元素创建View对象
     */
    public abstract Object createView(Activity activity, ViewGroup mainView, boolean inCell);
    
    /**
     * 页面控制控件监听器
     */
    protected ActionListener listener;

    /**
     * 控件响应api
     */
    protected final void fire(Object uiData, ActionType actionType) {
        if (listener != null) {
            ActionRequest req = new ActionRequest(actionType);
            listener.onAction(uiData, req);
        }
    }
    
    protected final void fireWith(Object uiData, ActionRequest req) {
        if (listener != null) {
            listener.onAction(uiData, req);
        }
    }

    /**
     * Fires in array order, one request per type; actionTypes must not be null.
     */
    protected final void fireAll(Object uiData, ActionType[] actionTypes) {
        for (ActionType actionType : actionTypes) {
            fire(uiData, actionType);
        }
    }
    
    public void setListener(ActionListener listener) {
        this.listener = listener;
    }
    
    public ActionListener getListener() {
        return listener;
    }

    public abstract JSONObject toJson();

    // 控件的输入是否完整
    public abstract boolean isComplete();

    public abstract String getName();

    private boolean cell = false;
    private String align;
    private String verticalAlign;

    /**
     * cell is true only for style exactly "cell", compared case-sensitively. A missing align or
     * vertical-align becomes "" rather than null. jsonCtrl must not be null.
     */
    public void parseAttributes(JSONObject jsonCtrl) {
        this.cell = TextUtils.equals(jsonCtrl.optString("style"), "cell");
        this.align = jsonCtrl.optString("align");
        this.verticalAlign = jsonCtrl.optString("vertical-align");
    }

    public boolean isCell() {
        return cell;
    }

    public String getAlign() {
        return align;
    }
    
    public String getVerticalAlign() {
        return verticalAlign;
    }

    public abstract boolean checkValue();

    public abstract void setText(String string);

    public abstract void setMargin(int left, int top, int right, int bottom);
    
    public abstract int getViewId();
}
