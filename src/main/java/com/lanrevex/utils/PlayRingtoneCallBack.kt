/*
 * Callbacks for a play action and a set-as action, each carrying a title.
 */
package com.lanrevex.utils

interface PlayRingtoneCallBack {
    fun onPlay(url: String, title: String, id: String)
    fun onSetAs(path: String, title: String)
}
