/*
 * Key names kept as constants so that callers share one spelling; each one maps to a distinct
 * snake_case string.
 */
package com.pelnetix.blackwallpapers.utils.reusables

object REMOTE {
    const val showAds = "show_ads"
    const val premium = "premium"
    const val premiumHomeTab = "premium_home_tab"
    const val adWallpaperGap = "ad_wallpaper_gap"
    const val showAdBanner = "show_ad_banner"
    const val showAdWallpaper = "show_ad_wallpaper"
    const val showAdNative = "show_ad_native"
    const val showLargeImage = "show_large_image"
}
