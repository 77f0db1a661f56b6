package com.lanrevex

import android.content.DialogInterface

internal object SingleVideoInitDownloadButtonsClosure1x1x2 : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
