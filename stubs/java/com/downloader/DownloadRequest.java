// Working replacement for PRDownloader (not served): downloads over HTTP for real on a background thread.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/** Listeners are called on the main thread. Nothing here pauses or cancels a download. */
public class DownloadRequest {

    private static final AtomicInteger lastId = new AtomicInteger();

    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnProgressListener onProgressListener;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    /**
     * The pause and cancel listeners are dropped, so this stub never calls them; PRDownloader
     * calls them when a download is paused or cancelled.
     */
    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    /** Starts the download and returns its id. */
    public int start(final OnDownloadListener listener) {
        new Thread(() -> download(listener)).start();
        return lastId.incrementAndGet();
    }

    private void download(final OnDownloadListener listener) {
        if (onStartOrResumeListener != null) {
            mainThread.post(onStartOrResumeListener::onStartOrResume);
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            long total = connection.getContentLengthLong();
            long current = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(dirPath, fileName))) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    current += n;
                    final Progress progress = new Progress(current, total);
                    if (onProgressListener != null) {
                        mainThread.post(() -> onProgressListener.onProgress(progress));
                    }
                }
            }
            mainThread.post(listener::onDownloadComplete);
        } catch (final IOException e) {
            // The Error passed carries no detail, unlike PRDownloader's, which reports whether a
            // server or a connection error occurred.
            mainThread.post(() -> listener.onError(new Error()));
        }
    }
}
