// Working replacement for PRDownloader (not served): downloads over HTTP for real on a background thread.
package com.downloader;

public class PRDownloader {

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }
}
