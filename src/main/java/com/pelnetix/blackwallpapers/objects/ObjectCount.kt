/*
 * Maps one integer from the JSON key count, with no default value.
 */
package com.pelnetix.blackwallpapers.objects

import com.google.gson.annotations.SerializedName

data class ObjectCount(
    @SerializedName("count") val count: Int
)
