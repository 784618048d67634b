/*
 * String constants that name events or actions. Every value is distinct, so a tag matches only its
 * own name.
 */
package com.pelnetix.blackwallpapers.utils.reusables

object TYPE {
    const val LOAD_MORE = "loadMore"
    const val RELOAD_LIKES = "reloadLikes"
    const val RELOAD_HOME = "reloadHome"
    const val RELOAD_TRENDING = "reloadTrending"
    const val RELOAD_PREMIUM = "reloadPremium"
    const val RELOAD_CATEGORY = "reloadCategory"
    const val RELOAD_CATEGORY_WALLS = "reloadCategoryWalls"
    const val RELOAD_TAG_WALLS = "reloadTagWalls"
    const val RELOAD_SEARCH = "reloadSearch"
    const val TOAST = "toast"
    const val IMAGE_LIKED = "imageLiked"
    const val IMAGE_DISLIKED = "imageDisliked"
    const val USER_LOGGED = "userLogged"
    /**
     * "reloadPremium" is a prefix of this value, so comparing by prefix instead of equality would
     * confuse the two tags.
     */
    const val RELOAD_PREMIUM_A = "reloadPremiumA"
}
