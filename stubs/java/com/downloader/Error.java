// Working replacement for PRDownloader (not served): downloads over HTTP for real on a background thread.
package com.downloader;

/** A download that failed. */
public class Error {
}
