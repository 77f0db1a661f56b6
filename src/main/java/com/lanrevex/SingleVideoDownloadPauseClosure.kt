/*
 * A stateless singleton OnPauseListener; pausing a download runs nothing here.
 */
package com.lanrevex

import com.downloader.OnPauseListener

internal object SingleVideoDownloadPauseClosure : OnPauseListener {
    override fun onPause() {
    }
}
