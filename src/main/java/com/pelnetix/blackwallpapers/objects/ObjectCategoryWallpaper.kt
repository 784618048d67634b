/*
 * Maps a category entry to its _id, cid and name, plus a nullable wallpaper that callers must
 * check before use.
 */
package com.pelnetix.blackwallpapers.objects

import com.google.gson.annotations.SerializedName

data class ObjectCategoryWallpaper(
    @SerializedName("_id") val _id: String,
    @SerializedName("cid") val cid: String,
    @SerializedName("name") val name: String,
    @SerializedName("wallpaper") val wallpaper: ObjectImage?
)
