/*
 * Shows the page at the "url" extra with JavaScript on, after setting the "cookie" extra for that
 * url. The cached pay result is cleared at start. A navigation to an address with a "resultStatus"
 * query parameter stores a result built from that code, its memo and the "result" parameter, then
 * closes the page. onDestroy wakes every thread waiting on PayResultHolder.lock, whether or not a
 * result was stored.
 */
package com.alipay.android.mini.window.sdk;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alipay.android.app.PayResultHolder;
import com.alipay.android.app.PayResultInfo;

/**
 * Shows the web page of the "url" extra, with the "cookie" extra set for it. A page that goes to an
 * address with a "resultStatus" parameter (and "result") leaves that result and ends. When it closes,
 * whoever waits for the web page's result is woken.
 */
public class MiniWebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared first, so a waiter woken by onDestroy sees null unless this page stored a
        // result.
        PayResultHolder.setCachedResult(null);
        String url = getIntent().getStringExtra("url");
        String cookie = getIntent().getStringExtra("cookie");
        if (cookie != null) {
            CookieManager.getInstance().setCookie(url, cookie);
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String address) {
                Uri uri = Uri.parse(address);
                String status = uri.getQueryParameter("resultStatus");
                if (status == null) {
                    // Returning false lets the WebView load any address without a result itself.
                    return false;
                }
                int code = Integer.parseInt(status);
                PayResultHolder.setCachedResult(PayResultHolder.formatResult(code, PayResultInfo.fromCode(code).getMemo(),
                        uri.getQueryParameter("result")));
                finish();
                return true;
            }
        });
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
