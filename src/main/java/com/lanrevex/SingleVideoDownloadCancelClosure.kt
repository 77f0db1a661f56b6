/*
 * A stateless singleton OnCancelListener; cancelling a download runs nothing here.
 */
package com.lanrevex

import com.downloader.OnCancelListener

internal object SingleVideoDownloadCancelClosure : OnCancelListener {
    override fun onCancel() {
    }
}
