package com.alipay.android.mini.window.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alipay.android.app.PayResultHolder;

/**
 * Shows the web page of the "url" extra, with the "cookie" extra set for it. When it closes, whoever
 * waits for the web page's result is woken.
 */
public class MiniWebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        String cookie = getIntent().getStringExtra("cookie");
        if (cookie != null) {
            CookieManager.getInstance().setCookie(url, cookie);
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        synchronized (PayResultHolder.lock) {
            PayResultHolder.lock.notifyAll();
        }
    }
}
