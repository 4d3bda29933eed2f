/*
 * Instead of downloading inside the web view, it turns the URL into a VIEW intent and starts it
 * from the owning activity. If no app handles it, the error is reported and the download is
 * dropped.
 */
package com.alipay.android.mini.uielement;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

import util.ErrorReporter;

/**
 * Hands a download a web page starts to the app that opens such links.
 */
class WebDownloadListener implements DownloadListener {
    final WebViewElement owner;
    final Activity activity;

    WebDownloadListener(WebViewElement owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
            long contentLength) {
        try {
            // Only the URL is passed on; user agent, disposition, type and length go unused, and
            // the handling app fetches the URL itself.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            ErrorReporter.report(e);
        }
    }
}
