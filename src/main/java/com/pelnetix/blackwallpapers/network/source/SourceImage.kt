/*
 * Declares the Retrofit GET endpoints for wallpaper lists and for one wallpaper's screen data.
 * Each takes the app token as its Authorization header and returns a Call that ctrlGeneric runs.
 * Most lists page with the skip and limit query values.
 */
package com.pelnetix.blackwallpapers.network.source

import com.pelnetix.blackwallpapers.objects.ObjectImage
import com.pelnetix.blackwallpapers.objects.ObjectScreen
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

interface SourceImage {
    /**
     * The category id is a path segment, while sort, skip and limit become query values, for
     * example ?sort=x&skip=30&limit=30.
     */
    @GET("/wallpapers/category/{id}")
    fun category(
        @Path("id") id: String,
        @Query("sort") sort: String,
        @Query("skip") start: Number,
        @Query("limit") limit: Number = 30,
        @Header("Authorization") token: String
    ): Call<List<ObjectImage>>

    @GET("/wallpapers/latest")
    fun latest(
        @Query("skip") start: Number,
        @Query("limit") limit: Number = 30,
        @Header("Authorization") token: String
    ): Call<List<ObjectImage>>

    @GET("/wallpapers/name")
    fun name(
        @Query("skip") start: Number,
        @Query("limit") limit: Number = 30,
        @Header("Authorization") token: String
    ): Call<List<ObjectImage>>

    @GET("/wallpapers/premium")
    fun premium(
        @Query("sort") sort: String,
        @Query("skip") start: Number,
        @Query("limit") limit: Number = 30,
        @Header("Authorization") token: String
    ): Call<List<ObjectImage>>

    /**
     * Has no skip value, so repeated calls cannot page.
     */
    @GET("/wallpapers/random")
    fun random(
        @Query("limit") limit: Number = 30,
        @Header("Authorization") token: String
    ): Call<List<ObjectImage>>

    /**
     * The wallpaper id goes in the path; limit is the only query value.
     */
    @GET("/wallpapers/{id}/screen")
    fun screen(
        @Path("id") id: String,
        @Query("limit") limit: Number = 10,
        @Header("Authorization") token: String
    ): Call<ObjectScreen>

    /**
     * The search term is a path segment that Retrofit URL-encodes; the default limit here is 10,
     * not 30.
     */
    @GET("/wallpapers/search/{term}")
    fun search(
        @Path("term") term: String,
        @Query("skip") skip: Number,
        @Query("limit") limit: Number = 10,
        @Header("Authorization") token: String
    ): Call<List<ObjectImage>>

    /**
     * Same shape as search: the tag goes in the path and the default limit is 10.
     */
    @GET("/wallpapers/tag/{tag}")
    fun tag(
        @Path("tag") tag: String,
        @Query("skip") skip: Number,
        @Query("limit") limit: Number = 10,
        @Header("Authorization") token: String
    ): Call<List<ObjectImage>>

    @GET("/wallpapers/trending")
    fun trending(
        @Query("skip") start: Number,
        @Query("limit") limit: Number = 30,
        @Header("Authorization") token: String
    ): Call<List<ObjectImage>>

    /**
     * Takes the ids as one comma-separated query value built by CtrlImage.byIds and does no
     * paging.
     */
    @GET("/wallpapers/list")
    fun byIds(
        @Query("ids") ids: String,
        @Header("Authorization") token: String
    ): Call<List<ObjectImage>>
}
