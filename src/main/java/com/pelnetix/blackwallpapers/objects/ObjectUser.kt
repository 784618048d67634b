/*
 * Holds one user record read from JSON; likes is a read-only List, unlike ObjectScreen's mutable
 * lists.
 */
package com.pelnetix.blackwallpapers.objects

import com.google.gson.annotations.SerializedName

data class ObjectUser (
        @SerializedName("_id") val _id: String,
        @SerializedName("name") val name: String,
        @SerializedName("gid") val gid: String,
        @SerializedName("email") val email: String,
        @SerializedName("likes") val likes: List<String>
)
