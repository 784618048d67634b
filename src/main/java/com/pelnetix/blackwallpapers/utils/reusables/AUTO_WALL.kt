/*
 * Compile-time string keys for the auto-wallpaper settings, inlined at each place they are used.
 */
package com.pelnetix.blackwallpapers.utils.reusables

object AUTO_WALL {
    const val autoCats = "autoCats"
    const val autoFav = "autoFav"
    const val autoFreq = "autoFreq"
    const val autoStatus = "autoStatus"
    const val autoIdle = "autoIdle"
    const val autoWifi = "autoWifi"
    /**
     * Not the same key as autoCats above; only the final "s" tells them apart.
     */
    const val autoCat = "autoCat"
    const val autoApply = "autoApply"
}
