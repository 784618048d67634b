/*
 * Declares the Retrofit GET that returns the download limit count for an id given in the path,
 * sending the token as the Authorization header.
 */
package com.pelnetix.blackwallpapers.network.source

import com.pelnetix.blackwallpapers.objects.ObjectCount
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

interface SourceActions {
    @GET("/actions/download/limit/{nid}")
    fun getDownloadLimit(@Path("nid") nid: String, @Header("Authorization") token: String): Call<ObjectCount>
}
