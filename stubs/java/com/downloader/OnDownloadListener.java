// Working replacement for PRDownloader (not served): downloads over HTTP for real on a background thread.
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();
    void onError(Error error);
}
