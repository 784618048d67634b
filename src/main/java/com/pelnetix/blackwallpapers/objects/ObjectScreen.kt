/*
 * Lets Gson fill three mutable lists from the JSON keys category, tags and similar; no field has a
 * default.
 */
package com.pelnetix.blackwallpapers.objects

import com.google.gson.annotations.SerializedName

data class ObjectScreen(
        @SerializedName("category") val category: MutableList<ObjectCategoryWallpaper>,
        @SerializedName("tags") val tags: MutableList<ObjectTagsWallpaper>,
        @SerializedName("similar") val similar: MutableList<ObjectImage>
)
