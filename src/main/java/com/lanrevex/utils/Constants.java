/*
 * Non-final static settings: server base URL, a thumbnail URL template, and save and temp
 * directories on external storage.
 */
package com.lanrevex.utils;

import android.os.Environment;

public class Constants {

    public static String BASE_URL = "http://203.0.113.10/";
    public static String THUMBNAIL_URL = "https://i.ytimg.com/vi/%s/0.jpg";
    public static String FILE_DIR = Environment.getExternalStorageDirectory().getAbsoluteFile().toString()
            + "/Ringtones2018/";
    /**
     * Dot-prefixed temp folder inside FILE_DIR, with both paths resolved when the class loads.
     */
    public static String FILE_TEMP_DIR = Environment.getExternalStorageDirectory().getAbsoluteFile().toString()
            + "/Ringtones2018/.temp/";
}
