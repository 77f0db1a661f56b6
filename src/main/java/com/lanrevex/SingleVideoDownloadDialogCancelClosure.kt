/*
 * A singleton dialog button listener that only dismisses the dialog it belongs to.
 */
package com.lanrevex

import android.content.DialogInterface

internal object SingleVideoDownloadDialogCancelClosure : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
