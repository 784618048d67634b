/*
 * Seven distinct string tags. ERROR.LOAD is a separate object that holds integer codes despite the
 * shared name.
 */
package com.pelnetix.blackwallpapers.utils.reusables

object LOAD {
    const val HOME: String = "home"
    const val LIKES: String = "likeWalls"
    const val CATEGORY_WALLS: String = "categoryWalls"
    const val SEARCH: String = "search"
    const val TRENDING: String = "trending"
    const val PREMIUM_A: String = "premiumA"
    const val PREMIUM: String = "premium"
}
