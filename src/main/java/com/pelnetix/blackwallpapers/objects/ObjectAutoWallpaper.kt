/*
 * Carries a single on/off status flag, which is true unless the caller passes false.
 */
package com.pelnetix.blackwallpapers.objects

data class ObjectAutoWallpaper(
    val status : Boolean = true
)
