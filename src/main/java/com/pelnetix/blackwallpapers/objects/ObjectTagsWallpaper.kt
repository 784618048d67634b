/*
 * Pairs a tag name with one wallpaper image, read from JSON.
 */
package com.pelnetix.blackwallpapers.objects

import com.google.gson.annotations.SerializedName

data class ObjectTagsWallpaper (
        @SerializedName("name") val name: String,
        @SerializedName("wallpaper") val wallpaper: ObjectImage
)
