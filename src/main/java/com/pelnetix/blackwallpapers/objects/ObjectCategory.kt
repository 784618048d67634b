/*
 * Maps a category's _id and name keys, and both default to empty strings.
 */
package com.pelnetix.blackwallpapers.objects

import com.google.gson.annotations.SerializedName

data class ObjectCategory(
    @SerializedName("_id") val _id: String = "",
    @SerializedName("name") val name: String = ""
)
