/*
 * Callback for download progress, as downloaded and total size, and for completion.
 */
package com.belrolia.shanhai.Brisato;

public interface SmartDownloadProgressListener {

    void onDownloadSize(int downloaded, int totalFileSize);
    void onDownloadFinish();
}
