/*
 * Call setUrl, setFilePath and setCallback first, then start. The copy runs on a new thread, so
 * the listener's onFinish also runs on that thread and not on the caller's. Each start spawns a
 * separate thread, which reads the fields at the time it runs.
 */
package download;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import util.ErrorReporter;

/**
 * Fetches a URL into a file on a thread of its own and tells the listener whether it worked.
 */
public class DownloadTask {

    private String url;
    private String filePath;
    private Listener callback;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setCallback(Listener callback) {
        this.callback = callback;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays false unless every step, up to closing both streams, succeeded, so any
                // exception reports failure.
                boolean done = false;
                try {
                    InputStream in = new URL(url).openStream();
                    OutputStream out = new FileOutputStream(filePath);
                    byte[] buffer = new byte[8192];
                    // Copies 8 KB at a time until read returns -1 at the end of the stream.
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                    out.close();
                    in.close();
                    done = true;
                } catch (Exception e) {
                    // The error is logged and the download counts as failed; nothing propagates
                    // out of the worker thread.
                    ErrorReporter.report(e);
                }
                // Called once per start, whether the copy succeeded or failed, and always on the
                // worker thread.
                callback.onFinish(done);
            }
        }).start();
    }

    public interface Listener {

        public void onFinish(boolean success);
    }
}
