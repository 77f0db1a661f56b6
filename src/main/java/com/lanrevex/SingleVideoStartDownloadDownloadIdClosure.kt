package com.lanrevex

import com.downloader.OnStartOrResumeListener

internal object SingleVideoStartDownloadDownloadIdClosure : OnStartOrResumeListener {
    override fun onStartOrResume() {
    }
}
