/*
 * Keeps every link the user follows inside the same WebView by loading it there and reporting the
 * navigation as handled.
 */
package com.alipay.android.mini.uielement;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class WebViewUrlClient extends WebViewClient {
    final WebViewElement owner;

    WebViewUrlClient(WebViewElement ownerArg) {
        owner = ownerArg;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }

}
