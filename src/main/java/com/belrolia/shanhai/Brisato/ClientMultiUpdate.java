/*
 * Drives an in-game update. StartUpdate compares the float versions, reports the state to the
 * Unity receiver and shows a choice dialog on the UI thread. Accepting opens a progress dialog and
 * downloads the APK on a new thread into the app's external files directory. Each chunk reports
 * progress to Unity and updates the dialog on the UI thread, and a finished download opens the
 * installer for the file. receiver and apkFile are set in StartUpdate and read by the later steps,
 * so they hold the values of the latest call.
 */
package com.belrolia.shanhai.Brisato;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brisato.payment.PaymentConfig;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Updates the game from Unity: compares the versions, asks, downloads the new APK with progress
 * and hands it to the package installer. Unity's receiver gets "OnUpdateState" with no_update,
 * update, force_update, cancel, download_failed or downloaded, and "OnUpdateProgress" with
 * "downloaded,total" bytes.
 */
public class ClientMultiUpdate implements SmartDownloadProgressListener {

    private final Activity activity;
    /**
     * Set on every StartUpdate and used by every later UnitySendMessage, including the ones made
     * from the download thread.
     */
    private String receiver;
    /**
     * Set only when an update is found. The download writes to this file and the installer intent
     * points at it.
     */
    private File apkFile;
    /**
     * Created in startDownload on the UI thread. Dismissed after a finished download or after an
     * IOException.
     */
    private Dialog progressDialog;

    public ClientMultiUpdate(Activity activity) {
        this.activity = activity;
    }

    public void StartUpdate(String receiver, float cur_version, float min_version, float version, final String update_url, String package_name) {
        this.receiver = receiver;
        // Equal versions count as up to date. For example, current 1.2 with newest 1.2 sends
        // no_update and shows a toast, and no dialog opens.
        if (cur_version >= version) {
            UnityPlayer.UnitySendMessage(receiver, "OnUpdateState", "no_update");
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, PaymentConfig.getStringId("brisato_no_update", activity), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        // below the minimum version the update cannot be refused
        final boolean forced = cur_version < min_version;
        // The name comes from package_name. For example, "demo" gives demo.apk in the directory
        // returned by getExternalFilesDir(null).
        apkFile = new File(activity.getExternalFilesDir(null), package_name + ".apk");
        // Example: current 1.0, minimum 1.5, newest 2.0 sends force_update. Current 1.6 with the
        // same numbers sends update.
        UnityPlayer.UnitySendMessage(receiver, "OnUpdateState", forced ? "force_update" : "update");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                showUpdateDialog(forced, update_url);
            }
        });
    }

    private void showUpdateDialog(boolean forced, final String update_url) {
        final Dialog dialog = createDialog("update_dialog");
        // A forced dialog cannot be dismissed with back, and its cancel button is hidden below, so
        // the update button is the only way on.
        dialog.setCancelable(!forced);
        ((TextView) find(dialog, "title")).setText(PaymentConfig.getStringId("brisato_driver_update_title", activity));
        ((TextView) find(dialog, "message")).setText(PaymentConfig.getStringId("brisato_driver_update_msg", activity));
        Button update = (Button) find(dialog, "positiveButton");
        update.setText(PaymentConfig.getStringId("brisato_driver_update", activity));
        update.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The choice dialog closes before the progress dialog opens. startDownload runs
                // here on the UI thread, where its dialog is created.
                dialog.dismiss();
                startDownload(update_url);
            }
        });
        Button cancel = (Button) find(dialog, "negativeButton");
        cancel.setText(PaymentConfig.getStringId("brisato_driver_cancel", activity));
        cancel.setVisibility(forced ? View.GONE : View.VISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // Only this button reports cancel. A non-forced dialog closed with back sends
                // nothing to Unity.
                UnityPlayer.UnitySendMessage(receiver, "OnUpdateState", "cancel");
            }
        });
        dialog.show();
    }

    private void startDownload(final String update_url) {
        progressDialog = createDialog("brisato_progress");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread() {
            public void run() {
                try {
                    // Runs on the new thread because download blocks on the network, so both
                    // progress callbacks are also called on this thread.
                    download(update_url, apkFile, ClientMultiUpdate.this);
                } catch (IOException e) {
                    // An IOException from connecting, from a status other than 200, or from
                    // reading or writing closes the progress dialog on the UI thread and reports
                    // download_failed.
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                    UnityPlayer.UnitySendMessage(receiver, "OnUpdateState", "download_failed");
                }
            }
        }.start();
    }

    /**
     * Streams url into file in 8192-byte chunks. It calls onDownloadSize after each chunk with the
     * running total, and calls onDownloadFinish only after both streams are closed. A status other
     * than 200 throws before the file is opened, so an existing file is left as it is. A failed
     * read or write still closes both streams, then passes the exception to the caller without
     * onDownloadFinish.
     */
    static void download(String url, File file, SmartDownloadProgressListener listener) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Ten seconds to connect. getResponseCode is what actually sends the request.
        conn.setConnectTimeout(10000);
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
        }
        // getContentLength gives -1 when the server sends no length, and that -1 is then passed as
        // the total in every progress report.
        int total = conn.getContentLength();
        int downloaded = 0;
        InputStream input = conn.getInputStream();
        FileOutputStream output = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            int size;
            // read returns -1 at the end of the stream. The loop also stops on 0.
            while ((size = input.read(buf)) > 0) {
                output.write(buf, 0, size);
                downloaded += size;
                listener.onDownloadSize(downloaded, total);
            }
        } finally {
            output.close();
            input.close();
        }
        listener.onDownloadFinish();
    }

    @Override
    public void onDownloadSize(final int downloaded, final int totalFileSize) {
        // The message is the downloaded count, then the total. For example, "16384,1048576" after
        // two chunks of a 1 MB file.
        UnityPlayer.UnitySendMessage(receiver, "OnUpdateProgress", downloaded + "," + totalFileSize);
        // One UI post per chunk, and each post looks the views up again by name.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ProgressBar bar = (ProgressBar) find(progressDialog, "proing");
                bar.setMax(totalFileSize);
                bar.setProgress(downloaded);
                ((TextView) find(progressDialog, "tiping")).setText(downloaded / 1024 + " / " + totalFileSize / 1024 + " KB");
            }
        });
    }

    @Override
    public void onDownloadFinish() {
        // Unity hears downloaded before the installer opens. The progress dialog closes in the
        // same UI post that starts the install.
        UnityPlayer.UnitySendMessage(receiver, "OnUpdateState", "downloaded");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                progressDialog.dismiss();
                Toast.makeText(activity, PaymentConfig.getStringId("brisato_updated", activity), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A file uri to the APK with the package-archive MIME type. The activity is
                // started as a new task.
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Every dialog here is a title-less Dialog whose layout is found by name through
     * PaymentConfig.
     */
    private Dialog createDialog(String layout) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(PaymentConfig.getLayoutId(layout, activity));
        return dialog;
    }

    private View find(Dialog dialog, String id) {
        // Ids are resolved by name at run time, and findViewById gives null when the dialog's
        // layout has no view with that id.
        return dialog.findViewById(PaymentConfig.getViewId(id, activity));
    }
}
