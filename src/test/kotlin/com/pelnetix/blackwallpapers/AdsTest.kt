/*
 * Checks ad placement under Robolectric for a free user and a Pro user. It opens the Abstract
 * category feed, reads the adapter's view types to find the native ad slots, and opens a wallpaper
 * screen to inspect the banner and the download path. A Pro user is simulated by replacing
 * HandlerBilling's client with PaidBilling.
 */
package com.pelnetix.blackwallpapers

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelnetix.blackwallpapers.WallpaperScreens.PaidBilling
import com.pelnetix.blackwallpapers.WallpaperScreens.click
import com.pelnetix.blackwallpapers.WallpaperScreens.interstitialLoadFailed
import com.pelnetix.blackwallpapers.WallpaperScreens.openWallpaper
import com.pelnetix.blackwallpapers.WallpaperScreens.savedPicture
import com.pelnetix.blackwallpapers.objects.ObjectAd
import com.pelnetix.blackwallpapers.ui.activities.ActivityCategory
import com.pelnetix.blackwallpapers.ui.holders.HolderNative
import com.pelnetix.blackwallpapers.utils.handlers.HandlerBilling
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    @Before
    fun backend() {
        // Backend.stub is evaluated only for its side effect before each test. The feed contents
        // asserted below depend on it.
        Backend.stub
    }

    /** The Abstract category's feed (32 wallpapers, first page of 30). */
    private fun categoryFeed(): RecyclerView {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, ActivityCategory::class.java).putExtra("id", "c1").putExtra("title", "Abstract")
        val recycler = Robolectric.buildActivity(ActivityCategory::class.java, intent).setup().get()
            .findViewById<RecyclerView>(R.id.activity_generic_recycler)
        // This waits until more than 30 rows are present. That holds both with ads (30 images and
        // 3 ads) and without them (30 images and the loading row, 31).
        waitFor { (recycler.adapter?.itemCount ?: 0) > 30 }
        return recycler
    }

    @Test
    fun freeUserGetsNativeSlotsInterstitialLoadAndBannerButNoAdShown() {
        val recycler = categoryFeed()
        // The view holder for position 10 is created only once it is scrolled into view.
        recycler.scrollToPosition(10)
        waitFor { recycler.findViewHolderForAdapterPosition(10) != null }
        assertTrue(recycler.findViewHolderForAdapterPosition(10) is HolderNative)
        val adapter = recycler.adapter!!
        // The view type of the first ad position identifies the ad type, so the next line can find
        // every slot by it.
        val slot = adapter.getItemViewType(10)
        // An ad follows every tenth image, so each one shifts later images by one. The 10th, 20th
        // and 30th images sit at 9, 20 and 31, which puts the ads at 10, 21 and 32.
        assertEquals(listOf(10, 21, 32), (0 until adapter.itemCount).filter { adapter.getItemViewType(it) == slot })
        // each slot waits for an ad of its own
        assertEquals(3, shown(recycler).filterIsInstance<ObjectAd>().map { it.ad }.distinct().size)

        savedPicture()
        val screen = openWallpaper("w01")
        assertTrue(interstitialLoadFailed())
        val banner = screen.findViewById<ViewGroup>(R.id.activity_wallpaper_ad)
        assertEquals(View.VISIBLE, banner.visibility)
        // The banner container is shown but has no ad view in it.
        assertEquals(0, banner.childCount)
        // no interstitial was loaded, so the download starts once the limit is checked
        screen.click(R.id.bottom_sheet_wallpaper_download)
        waitFor { ShadowToast.getTextOfLatestToast() == "Wallpaper downloaded" }
        // The "please wait" toast must also have been shown before the completion toast.
        assertTrue(ShadowToast.showedToast("downloading wallpaper, please wait"))
    }

    @Test
    fun proUserGetsNoNativeSlotsAndNoBanner() {
        // The client is replaced before the feed is built, so contentMapAds already sees the
        // purchase.
        HandlerBilling.billingClient = PaidBilling()
        val adapter = categoryFeed().adapter!!
        // With no slots, the count is exactly the first page plus the loading row.
        assertEquals(31, adapter.itemCount) // 30 wallpapers and the loading row
        val screen = openWallpaper("w01")
        assertEquals(View.GONE, screen.findViewById<View>(R.id.activity_wallpaper_ad).visibility)
    }
}
