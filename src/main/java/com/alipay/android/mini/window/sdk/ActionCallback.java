/*
 * Implemented by the host and called by the panel: onFinish when the user leaves, showToast for
 * notices such as incomplete input.
 */
package com.alipay.android.mini.window.sdk;

/**
 * What the window's host does for an action: close up when the page finishes, show a short message.
 */
public interface ActionCallback {

    public void onFinish();

    public void showToast(String message);
}
