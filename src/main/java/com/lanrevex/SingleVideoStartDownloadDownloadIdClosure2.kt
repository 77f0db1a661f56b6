package com.lanrevex

import com.downloader.OnPauseListener

internal object SingleVideoStartDownloadDownloadIdClosure2 : OnPauseListener {
    override fun onPause() {
    }
}
