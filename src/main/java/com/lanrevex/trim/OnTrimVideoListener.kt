/*
 * Callback that receives the uri of the file a trim has written.
 */
package com.lanrevex.trim

import android.net.Uri

interface OnTrimVideoListener {
    fun getResult(uri: Uri)
}
