/*
 * Checks the rules the wallpaper screen applies before a download or an apply: premium wallpapers
 * ask for Pro, free downloads are capped by a per-user count from the server, and interstitials
 * follow the local use count. Each test opens ActivityWallpaper through the WallpaperScreens
 * helpers and clicks its buttons. It then polls with waitFor until a toast, dialog text or log
 * line appears. Server requests are compared against a mark taken before the action.
 */
package com.pelnetix.blackwallpapers

import android.view.View
import android.widget.TextView
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.orhanobut.hawk.Hawk
import com.pelnetix.blackwallpapers.WallpaperScreens.PaidBilling
import com.pelnetix.blackwallpapers.WallpaperScreens.click
import com.pelnetix.blackwallpapers.WallpaperScreens.interstitialLoadFailed
import com.pelnetix.blackwallpapers.WallpaperScreens.oneSignalUserId
import com.pelnetix.blackwallpapers.WallpaperScreens.openWallpaper
import com.pelnetix.blackwallpapers.WallpaperScreens.requestsSince
import com.pelnetix.blackwallpapers.WallpaperScreens.savedPicture
import com.pelnetix.blackwallpapers.utils.handlers.HandlerBilling
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WallpaperRulesTest {
    @Before
    fun backend() {
        Backend.stub
    }

    /**
     * Gives null when no dialog has been shown or the latest dialog has no such view.
     */
    private fun proMessage() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.dialog_pro_info)?.text?.toString()

    @Test
    fun premiumWallpaperGivesProDialogForDownloadAndApplyUntilPaid() {
        val premium = "This is a Premium Wallpaper available only to Pro users"
        // The mark is taken before the screen opens, so requestsSince covers only what this test
        // causes.
        val mark = Backend.stub.requests().size
        val screen = openWallpaper("w41")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.activity_wallpaper_premium).visibility)
        screen.click(R.id.bottom_sheet_wallpaper_download)
        assertEquals(premium, proMessage())
        ShadowDialog.getLatestDialog().dismiss()
        screen.click(R.id.bottom_sheet_wallpaper_apply)
        assertEquals(premium, proMessage())

        // Swapping in a client that holds a purchase makes the user Pro, and the already open
        // screen honours it on the next click.
        HandlerBilling.billingClient = PaidBilling()
        screen.click(R.id.bottom_sheet_wallpaper_apply)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_wallpaper_homescreen))
        // Gives the Pro download a MediaStore stream to write to.
        savedPicture()
        screen.click(R.id.bottom_sheet_wallpaper_download)
        waitFor { ShadowToast.getTextOfLatestToast() == "Wallpaper downloaded" }
        // A Pro download never asks the server for its limit.
        assertTrue(requestsSince(mark).none { it.startsWith("/actions/download/limit") })
    }

    @Test
    fun freeDownloadsStopAtTenPerDayAndNeedTheServer() {
        val limit = "As a free user you can download upto 10 wallpapers in 24 hours. You can either wait or consider becoming a Pro user"
        val nid = oneSignalUserId()
        // The server answers each limit call with the count before it and then records it. After
        // these nine calls for a fresh id, the first download sees 9 and passes, and the second
        // sees 10 and is refused.
        repeat(9) { URL("${Backend.stub.url()}/actions/download/limit/$nid").readText() }
        savedPicture()
        val screen = openWallpaper("w01")
        screen.click(R.id.bottom_sheet_wallpaper_download) // the server counts 9
        waitFor { ShadowToast.getTextOfLatestToast() == "Wallpaper downloaded" }
        screen.click(R.id.bottom_sheet_wallpaper_download) // the server counts 10
        waitFor { proMessage() == limit }
        // Only the allowed download raised the local use counter.
        assertEquals(1, Hawk.get("applyDownload", 0))

        // With the server stopped, the limit call fails and the app shows a connection toast. The
        // finally block rebinds the same port so the shared Backend.stub keeps working for later
        // tests.
        Backend.stub.stop()
        try {
            screen.click(R.id.bottom_sheet_wallpaper_download)
            waitFor { ShadowToast.getTextOfLatestToast() == "fail to connect to server.. try again" }
        } finally {
            Backend.stub.restart()
        }
        // A failed limit check is not counted as a use either.
        assertEquals(1, Hawk.get("applyDownload", 0))
    }

    @Test
    fun interstitialLoadsOnlyWhenTheUseCountIsAMultipleOfTheGap() {
        // The Remote Config defaults turn on wallpaper ads with a gap of 3.
        Firebase.remoteConfig.setDefaultsAsync(mapOf("show_ads" to true, "show_ad_wallpaper" to true, "ad_wallpaper_gap" to 3))
        // For each use count from 0 to 4, the screen is reopened with a cleared log. A load
        // attempt is detected by the failure line that a failed interstitial load writes.
        val loads = (0..4).map { uses ->
            Hawk.put("applyDownload", uses)
            ShadowLog.clear()
            openWallpaper("w01")
            interstitialLoadFailed()
        }
        // Loads happen at 0 and 3, the multiples of 3 in 0..4. Zero counts as a multiple, so the
        // very first visit loads one.
        assertEquals(listOf(true, false, false, true, false), loads)
    }
}
