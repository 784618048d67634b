/*
 * Maps an error's eid, code and message keys, which default to empty strings and zero.
 */
package com.pelnetix.blackwallpapers.objects

import com.google.gson.annotations.SerializedName

data class ObjectError(
    @SerializedName("eid") val eid: String = "",
    @SerializedName("code") val code: Int = 0,
    @SerializedName("message") val message: String = ""
)
