// Working replacement for PRDownloader (not served): downloads over HTTP for real on a background thread.
package com.downloader;

public class Progress {

    public long currentBytes;
    public long totalBytes;

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
