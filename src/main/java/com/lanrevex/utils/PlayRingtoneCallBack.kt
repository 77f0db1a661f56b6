package com.lanrevex.utils

interface PlayRingtoneCallBack {
    fun onPlay(title: String, url: String,path: String)
    fun onSetAs(title: String, path: String)
}
