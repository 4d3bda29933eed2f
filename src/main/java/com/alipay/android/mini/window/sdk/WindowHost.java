/*
 * Defines what windows can ask of their host, on top of Lifecycle: user prompts, dispatch of panel
 * requests with a result callback, intent and style handling, event logging, navigation and
 * closing every window.
 */
package com.alipay.android.mini.window.sdk;

import android.content.Intent;

import com.alipay.android.app.exception.AppErrorException;

import action.ActionType;
import action.StyleConfig;
import callback.ResultCallback;
import core.Lifecycle;

import java.util.List;

public interface WindowHost extends Lifecycle {
    /**
     * Fields of an interface are implicitly public static final, so this is a constant string.
     */
    String callingPid = "CallingPid";

    public void showMessage(String message);

    public void showDialog(String title, String message, String confirm, ActionType[] confirmAction,
            String cancel, ActionType[] cancelAction);

    public void showList(String title, String message, List items);

    public void invokeRequest(ActionPanel panel, ResultCallback callback, int requestId)
            throws AppErrorException;

    public void refresh();

    public void handleIntent(Intent intent, IntentSource source);

    // 改变风格
    public void applyStyle(StyleConfig style);

    public void logEvents(String... event);

    public void navigateTo(String url);
    
    public void dismissAll();
}
