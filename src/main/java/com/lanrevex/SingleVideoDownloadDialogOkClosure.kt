/*
 * Dismisses the dialog, then calls showInterstitialAd and then checkAndDownload on the SingleVideo
 * it holds.
 */
package com.lanrevex

import android.content.DialogInterface

internal class SingleVideoDownloadDialogOkClosure(private val video: SingleVideo) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
        video.showInterstitialAd()
        video.checkAndDownload()
    }
}
