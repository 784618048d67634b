/*
 * Reads the JSON success flag, which is true when the key is absent.
 */
package com.pelnetix.blackwallpapers.objects

import com.google.gson.annotations.SerializedName

data class ObjectSuccess (
         @SerializedName("success")
         val success : Boolean = true
)
