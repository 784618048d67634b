/*
 * Cache key strings, all prefixed "cache". They cover latest, random and name wall lists, each
 * with premium and category forms.
 */
package com.pelnetix.blackwallpapers.utils.reusables

object CACHE {
    const val LATEST_WALLS = "cacheLatestWalls"
    const val RANDOM_WALLS = "cacheRandomWalls"
    const val PREMIUM_WALLS = "cachePremiumWalls"
    const val LATEST_PREMIUM_WALLS = "cacheLatestPremiumWalls"
    const val RANDOM_PREMIUM_WALLS = "cacheRandomPremiumWalls"
    const val NAME_WALLS = "cacheNameWalls"
    const val NAME_PREMIUM_WALLS = "cacheNamePremiumWalls"

    const val RANDOM_CAT_WALLS = "cacheRandomCatWalls"
    const val LATEST_CAT_WALLS = "cacheLatestCatWalls"
    const val NAME_CAT_WALLS = "cacheNameCatWalls"
    /**
     * Same name as the top-level CATEGORIES list in this package, so write CACHE.CATEGORIES to get
     * this key rather than that list.
     */
    const val CATEGORIES = "cacheCategories"
}
