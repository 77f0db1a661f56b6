package com.lanrevex

import android.util.Log

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SingleVideoGetDataClosure(private val video: SingleVideo) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        Log.d("Morgan", response.raw().toString())
        video.runOnUiThread {
            // The dialog is posted to the UI thread, and the check is repeated below so the body
            // is read only on success.
            if (!response.isSuccessful) {
                video.showError()
            }
        }
        if (!response.isSuccessful) return
        try {
            video.url = response.body()!!.string()
            // a missing url throws here and is reported through showError
            if (video.url?.contains("https://r")!!) {
                video.initDownloadButtons()
            }
        } catch (e: Exception) {
            video.showError()
            e.printStackTrace()
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // A cancelled request returns without showing an error.
        if (call.isCanceled) return
        t.printStackTrace()
        video.showError()
    }
}
