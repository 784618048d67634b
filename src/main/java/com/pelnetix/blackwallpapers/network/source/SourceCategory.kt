/*
 * Declares the Retrofit GET for categories with their wallpapers, paged by the skip and limit
 * query values.
 */
package com.pelnetix.blackwallpapers.network.source

import com.pelnetix.blackwallpapers.objects.ObjectCategoryWallpaper
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

interface SourceCategory {
    /**
     * The limit defaults to 30 here, but CtrlCategory passes 100.
     */
    @GET("/category/wallpaper")
    fun withWallpaper(
        @Query("skip") start: Number,
        @Query("limit") limit: Number = 30,
        @Header("Authorization") token: String
    ): Call<List<ObjectCategoryWallpaper>>
}
