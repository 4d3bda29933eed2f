/*
 * Loads a named page into the owner window. It looks the page up and stores it as the owner's
 * current page. It then sets the tree's primary view as the page's callback and attaches the page
 * to the given activity and container.
 */
package com.alipay.android.mini.window.sdk;

import android.app.Activity;
import android.view.ViewGroup;

import com.alipay.android.app.exception.AppErrorException;

import util.ErrorReporter;

class PageLoadTask implements Runnable {
    final PageWindow owner;
    final String     pageName;
    final Activity   activity;
    final ViewGroup  container;

    PageLoadTask(PageWindow owner, String pageName, Activity activity, ViewGroup container) {
        this.owner = owner;
        this.pageName = pageName;
        this.activity = activity;
        this.container = container;
    }

    @Override
    public void run() {
        try {
            owner.current = owner.findPage(pageName);
            // If findPage returns null, current stays null and nothing is attached.
            if (null != owner.current) {
                owner.current.setCallback(owner.tree.getPrimaryView());
                owner.current.attach(activity, container);
            }
        } catch (AppErrorException e) {
            ErrorReporter.report(e);
        }
    }
}
