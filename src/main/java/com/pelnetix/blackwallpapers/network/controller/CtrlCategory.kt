/*
 * Loads categories together with their wallpapers in one request through SourceCategory, unwrapped
 * by ctrlGeneric.
 */
package com.pelnetix.blackwallpapers.network.controller

import com.pelnetix.blackwallpapers.network.source.SourceCategory
import com.pelnetix.blackwallpapers.objects.ObjectCategoryWallpaper
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.RetroApiClient

@Suppress("UNUSED")
object CtrlCategory {
    private val client = RetroApiClient.client.create(SourceCategory::class.java)

    suspend fun withWallpaper(): List<ObjectCategoryWallpaper> {
        // Always starts at skip 0 and asks for 100 entries, overriding the interface default of
        // 30, so there is no paging.
        return ctrlGeneric(
            client.withWallpaper(
                0,
                100,
                F.token()
            )
        )
    }
}
