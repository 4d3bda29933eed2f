/*
 * Records its progress dialog in controller.dialog as soon as it is made. When the download task
 * ends, on whatever thread, it moves to the UI thread, removes the controller's timeout task from
 * the handler, closes the dialog and, only on success, installs the file at path.
 */
package com.alipay.android.mini.window.sdk;

import com.alipay.android.mini.widget.UncancelableProgressDialog;

import download.DownloadTask;

/**
 * At the end of the plug-in download: closes the progress dialog and installs what came.
 */
class DownloadCallback implements DownloadTask.Listener {
    final MiniWindowController controller;
    final UncancelableProgressDialog progress;
    final String path;

    DownloadCallback(MiniWindowController controller, UncancelableProgressDialog progress, String path) {
        this.controller = controller;
        this.progress = progress;
        this.path = path;
        controller.dialog = progress;
    }

    @Override
    public void onFinish(final boolean success) {
        controller.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Once the download has ended, the timeout task is removed from the handler so it
                // no longer runs.
                controller.handler.removeCallbacks(controller.timeoutTask);
                progress.dismiss();
                if (success) {
                    controller.installApk(path);
                }
            }
        });
    }
}
