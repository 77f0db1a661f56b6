/*
 * Retrofit GET endpoints for video search and audio-download lookup, relative to the client's base
 * URL.
 */
package com.lanrevex.utils;

import com.lanrevex.models.searchvideos.SrchVideos;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface Api {

    @GET("srch/")
    Call<SrchVideos> getVideosBySearch(@Query("c") String c,
                                       @Query("q") String query);

    /**
     * Returns the raw body unparsed, left for the caller to read.
     */
    @GET("mm/")
    Call<ResponseBody> getAudioDownloadUrl(@Query("id") String id);
}
