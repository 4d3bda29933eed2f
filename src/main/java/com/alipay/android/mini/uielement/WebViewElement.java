/*
 * Embedded web page element. It gives the WebView its own width and height, enables JavaScript,
 * sets a URL client and a download listener, and loads the element's value as a URL.
 */
package com.alipay.android.mini.uielement;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alipay.android.app.exception.AppErrorException;
import com.alipay.android.mini.util.StyleUtils;

import common.ResourceIds;

import org.json.JSONObject;

/**
 * 内嵌网页控件
 */
public class WebViewElement extends ViewElement {

    private String alt;
    private String height;
    private String width;

    protected WebViewElement() {
        super();
    }

    /**
     * Reads width and height again into this class's own fields, which hold "" when absent,
     * separate from ViewElement's fields of the same names, which stay null.
     */
    @Override
    public void parseAttributes(JSONObject jsonObject) {
        super.parseAttributes(jsonObject);
        height = jsonObject.optString("height");
        width = jsonObject.optString("width");
        alt = jsonObject.optString("alt");
    }

    @Override
    protected int getLayoutId() {
        return ResourceIds.layout("mini_ui_webview");
    }

    @Override
    public int getViewId() {
        return 0;
    }

    @Override
    protected void bindView(Activity activity, View view) throws AppErrorException {
        bindWebView(activity, (WebView) view);
    }

    protected void bindWebView(Activity activity, WebView webView) {

        // These defaults are the reverse of ViewElement's widthPx and heightPx.
        int widthPx = ViewGroup.LayoutParams.MATCH_PARENT;
        int heightPx = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (!TextUtils.isEmpty(width)) {
            // This toWidthPx overload takes no offset, unlike the one inflateView uses.
            widthPx = StyleUtils.toWidthPx(this.width, activity);
        }
        if (!TextUtils.isEmpty(height)) {
            heightPx = StyleUtils.toHeightPx(this.height, activity);
        }

        // These values replace the sizes inflateView set just before bindView.
        ViewGroup.LayoutParams p = webView.getLayoutParams();
        // Needs layout params, which the view has only when inflateView was given a non-null
        // mainView.
        p.height = heightPx;
        p.width = widthPx;

        webView.setContentDescription(alt);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links followed inside the page go to WebViewUrlClient, which loads them in this same
        // WebView.
        webView.setWebViewClient(new WebViewUrlClient(WebViewElement.this));
        webView.setDownloadListener(new WebDownloadListener(this, activity));
        // Nothing loads while value is null; any other value is loaded through its toString.
        if (null != getValue()) {
            webView.loadUrl(getValue().toString());
        }
    }

    @Override
    public JSONObject toJson() {
        return parseParams();
    }

    @Override
    public void reset() {
        super.reset();
    }

}
