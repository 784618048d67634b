/*
 * Maps the JSON keys token and user into a token string and an ObjectUser.
 */
package com.pelnetix.blackwallpapers.objects

import com.google.gson.annotations.SerializedName

data class ObjectAuth(
    @SerializedName("token") val token: String,
    @SerializedName("user") val user: ObjectUser
)
