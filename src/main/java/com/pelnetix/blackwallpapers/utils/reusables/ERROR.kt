/*
 * Integer error codes: the 1xx codes sit under the nested LOAD object and the 2xx codes at the top
 * level.
 */
package com.pelnetix.blackwallpapers.utils.reusables

object ERROR {
    /**
     * Inside ERROR, the name LOAD means this nested object and hides the package-level LOAD.
     */
    object LOAD {
        const val IMAGES: Int = 101
    }

    const val GOOGLE: Int = 201
    const val SYNC_LIKES: Int = 202
    const val WALLPAPER_SCREEN: Int = 203
    const val DOWNLOADING: Int = 204
}
