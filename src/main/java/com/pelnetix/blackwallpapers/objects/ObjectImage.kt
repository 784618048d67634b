/*
 * Describes one wallpaper image read from JSON keys, with its dimensions, size, format, nullable
 * author, tags and categories. like has no key and is the only var, so its state can change
 * without copying the object.
 */
package com.pelnetix.blackwallpapers.objects

import com.google.gson.annotations.SerializedName

data class ObjectImage(
    var like: Boolean = false,
    @SerializedName("_id") val _id: String,
    @SerializedName("path") val path: String,
    @SerializedName("wid") val wid: String,
    @SerializedName("format") val format: String,
    @SerializedName("author") val author: String?,
    @SerializedName("width") val width: Int,
    @SerializedName("height") val height: Int,
    @SerializedName("size") val size: Int,
    @SerializedName("premium") val premium: Boolean,
    @SerializedName("tags") val tags: List<String>,
    @SerializedName("category") val category: List<ObjectCategory>
)
