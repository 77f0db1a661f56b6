/*
 * A stateless singleton OnStartOrResumeListener whose callback runs no code.
 */
package com.lanrevex

import com.downloader.OnStartOrResumeListener

internal object SingleVideoDownloadStartClosure : OnStartOrResumeListener {
    override fun onStartOrResume() {
    }
}
