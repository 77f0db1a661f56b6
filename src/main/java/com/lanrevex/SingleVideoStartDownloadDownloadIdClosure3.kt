package com.lanrevex

import com.downloader.OnCancelListener

internal object SingleVideoStartDownloadDownloadIdClosure3 : OnCancelListener {
    override fun onCancel() {
    }
}
