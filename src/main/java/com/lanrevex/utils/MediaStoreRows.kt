package com.lanrevex.utils

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore

object MediaStoreRows {

    /**
     * The row of the file at path in the collection uri: the one already there, so repeated set-as taps add
     * no duplicates, else a new one made of values. Null when the media store refuses the row.
     */
    fun rowFor(resolver: ContentResolver, uri: Uri, path: String, values: ContentValues): Uri? {
        return resolver.query(uri, arrayOf(MediaStore.MediaColumns._ID),
                MediaStore.MediaColumns.DATA + "=?", arrayOf(path), null)?.use {
            if (it.moveToFirst()) ContentUris.withAppendedId(uri, it.getLong(0)) else null
        } ?: resolver.insert(uri, values)
    }
}
