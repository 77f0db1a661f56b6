package com.lanrevex

import com.downloader.OnStartOrResumeListener

internal object SingleVideoStartDownloadDownloadIdClosure4 : OnStartOrResumeListener {
    override fun onStartOrResume() {
    }
}
