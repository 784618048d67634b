/*
 * Drives ActivityWallpaper under Robolectric against the local backend server and checks what it
 * shows and does. WallpaperScreens builds the screen from a wallpaper fetched through
 * /wallpapers/list, sets a OneSignal id and captures MediaStore writes. It also supplies a billing
 * client that holds a purchase. Tests mark the server's request log before acting, then poll with
 * waitFor, which idles the main looper every 20 ms for up to 10 s so background loads can finish.
 * Hawk, preference and Remote Config values set inside a test pick the screen's branches.
 */
package com.pelnetix.blackwallpapers

import android.app.Activity
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.text.format.Formatter
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PriceChangeConfirmationListener
import com.android.billingclient.api.PriceChangeFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.gson.Gson
import com.onesignal.OneSignal
import com.orhanobut.hawk.Hawk
import com.pelnetix.blackwallpapers.WallpaperScreens.click
import com.pelnetix.blackwallpapers.WallpaperScreens.oneSignalUserId
import com.pelnetix.blackwallpapers.WallpaperScreens.openWallpaper
import com.pelnetix.blackwallpapers.WallpaperScreens.requestsSince
import com.pelnetix.blackwallpapers.WallpaperScreens.savedPicture
import com.pelnetix.blackwallpapers.WallpaperScreens.text
import com.pelnetix.blackwallpapers.objects.ObjectImage
import com.pelnetix.blackwallpapers.ui.activities.ActivityCategory
import com.pelnetix.blackwallpapers.ui.activities.ActivitySearch
import com.pelnetix.blackwallpapers.ui.activities.ActivityWallpaper
import com.pelnetix.blackwallpapers.utils.reusables.prefs
import com.pelnetix.blackwallpapers.utils.reusables.putAny
import java.io.ByteArrayOutputStream
import java.net.URL
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Helpers shared by WallpaperScreenTest, AdsTest and WallpaperRulesTest. */
object WallpaperScreens {
    /** A wallpaper as the stand-in hands it to the feeds. */
    fun served(id: String): ObjectImage =
        Gson().fromJson(URL("${Backend.stub.url()}/wallpapers/list?ids=$id").readText(), Array<ObjectImage>::class.java).single()

    /** Opens the wallpaper screen the way HolderImage does: the whole image as JSON under "wallpaper". */
    fun openWallpaper(id: String): ActivityWallpaper {
        val app = RuntimeEnvironment.getApplication()
        // served makes its own /wallpapers/list request, so a mark taken earlier also counts it.
        // Its single() throws unless the server returns exactly one wallpaper for the id.
        val extras = Bundle().apply { putString("wallpaper", Gson().toJson(served(id))) }
        // setup() runs create, start, resume and visible, so the returned activity has already
        // begun its loads.
        return Robolectric.buildActivity(ActivityWallpaper::class.java, Intent(app, ActivityWallpaper::class.java).putExtras(extras)).setup().get()
    }

    /** Gives this device a OneSignal user id through OneSignal's own call for a newly registered device. */
    fun oneSignalUserId(): String = "nid-${UUID.randomUUID()}".also {
        // The method is private, so it is reached by reflection and invoked statically. Each call
        // makes a new random id, and the server's download count for a new id starts at zero.
        OneSignal::class.java.getDeclaredMethod("updateUserIdDependents", String::class.java).apply { isAccessible = true }.invoke(null, it)
    }

    /** Catches the bytes HandlerDownload.downloadQ writes to its MediaStore entry (the next insert). */
    fun savedPicture(): ByteArrayOutputStream = ByteArrayOutputStream().also {
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).apply {
            // Fixing the next insert's id at 1 makes its URI known in advance, so the stream can
            // be registered before the download inserts.
            setNextDatabaseIdForInserts(1)
            // Bytes written to that URI through the content resolver land in the returned buffer.
            registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), "1"), it)
        }
    }

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * requests() returns a copy, so later requests do not change a list already taken.
     */
    fun requestsSince(mark: Int) = Backend.stub.requests().drop(mark)

    /** A Play billing client that holds one purchase: the Pro state, which only a test sets. */
    class PaidBilling : BillingClient() {
        // Every synchronous call below answers with this OK result.
        private val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
        // The same single purchase is returned whatever sku type is queried, so in-app and
        // subscription queries both see it.
        override fun queryPurchases(skuType: String) = Purchase.PurchasesResult(
            ok, mutableListOf(Purchase("""{"orderId":"o1","purchaseState":0,"purchaseToken":"t1","acknowledged":true}""", ""))
        )
        // Reports a live connection, because startConnection below never calls its listener.
        override fun isReady() = true
        override fun getConnectionState() = ConnectionState.CONNECTED
        override fun isFeatureSupported(feature: String) = ok
        override fun launchBillingFlow(activity: Activity, params: BillingFlowParams) = ok
        // These async calls do nothing and never invoke their listeners, so code waiting on them
        // gets no answer.
        override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) = Unit
        override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) = Unit
        override fun endConnection() = Unit
        override fun launchPriceChangeConfirmationFlow(activity: Activity, params: PriceChangeFlowParams, listener: PriceChangeConfirmationListener) = Unit
        override fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) = Unit
        override fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) = Unit
        override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) = Unit
        override fun startConnection(listener: BillingClientStateListener) = Unit
    }

    /** The ad stand-in's failure, logged by the wallpaper screen when an interstitial load fails. */
    fun interstitialLoadFailed() = ShadowLog.getLogsForTag("Nightframe").any { it.msg == "No ad available: no ad network can be reached" }
}

@RunWith(RobolectricTestRunner::class)
class WallpaperScreenTest {
    @Before
    fun backend() {
        // Makes sure the server is up and its URL is set before any activity in the test is built.
        Backend.stub
    }

    private fun RecyclerView.clickItem(position: Int, id: Int) {
        // Works only for positions already laid out. Otherwise findViewHolderForAdapterPosition
        // gives null and the !! throws.
        findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(id).performClick()
    }

    /** Taps the tutorial's current circle at the centre of the view it points at. */
    private fun tapTutorial(activity: Activity, targetId: Int) {
        // Runs two seconds of delayed main-looper work first, so the tutorial's next overlay is
        // attached before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val decor = activity.window.decorView as ViewGroup
        // last() picks the TapTargetView added most recently to the decor view, and throws if
        // there is none.
        val overlay = (0 until decor.childCount).map { decor.getChildAt(it) }.last { it is TapTargetView }
        val target = activity.findViewById<View>(targetId)
        val at = IntArray(2).also { target.getLocationOnScreen(it) }
        val origin = IntArray(2).also { overlay.getLocationOnScreen(it) }
        // Screen positions are made relative to the overlay and moved to the target's centre. A
        // 200x80 target at (100, 400) over an overlay at (0, 0) is tapped at (200, 440).
        val x = (at[0] - origin[0] + target.width / 2).toFloat()
        val y = (at[1] - origin[1] + target.height / 2).toFloat()
        // A down and then an up at the same point make one tap on the overlay.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0))
        // Runs what the tap posted, such as the next tutorial step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun wallpaperScreenShowsImageInfoChipsTagsSimilarHdAndTutorial() {
        // A normal visit asks for a 1080-wide copy. The full original is fetched only for HD or
        // for high quality, as the later checks show.
        val image = "/images/walls/blue.png?w=1080"
        val original = "/images/walls/blue.png?thumbnail=false&original=false"
        val mark = Backend.stub.requests().size
        val screen = openWallpaper("w01")
        // A bitmap in the image view means the image request has finished.
        waitFor { (screen.findViewById<ImageView>(R.id.activity_wallpaper_image).drawable as? BitmapDrawable)?.bitmap != null }
        assertTrue(image in requestsSince(mark))
        assertFalse(original in requestsSince(mark))
        assertEquals("1080x1920", screen.text(R.id.bottom_sheet_wallpaper_dimen))
        // The expected size is formatted by the same Formatter call for the test's locale, so it
        // matches regardless of units.
        assertEquals(Formatter.formatShortFileSize(screen, 201000), screen.text(R.id.bottom_sheet_wallpaper_size))
        assertEquals("Artist 1", screen.text(R.id.bottom_sheet_wallpaper_author))
        assertEquals("PNG", screen.text(R.id.bottom_sheet_wallpaper_type))

        // first run: the tutorial walks through apply, download, HD and swipe up, then the HD popup
        listOf(R.id.bottom_sheet_wallpaper_apply, R.id.bottom_sheet_wallpaper_download, R.id.bottom_sheet_wallpaper_hd, R.id.activity_wallpaper_swipe_up)
            .forEach { tapTutorial(screen, it) }
        // Finishing the tutorial stores showInfo, hides the swipe-up hint and shows the HD popup.
        assertTrue(Hawk.get("showInfo", false))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.activity_wallpaper_swipe_up).visibility)
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow)

        // The related lists come from /wallpapers/w01/screen and become visible once that call
        // returns.
        waitFor { screen.findViewById<View>(R.id.bottom_sheet_wallpaper_similar).visibility == View.VISIBLE }
        // Nine is what the server's data gives for w01, and its similar list starts with w01
        // itself.
        assertEquals(9, screen.findViewById<RecyclerView>(R.id.bottom_sheet_wallpaper_recycler_similar).adapter!!.itemCount)
        // The first category item opens ActivityCategory with the category's id and title as
        // extras.
        screen.findViewById<RecyclerView>(R.id.bottom_sheet_wallpaper_recycler_category).clickItem(0, R.id.holder_category_small_image_layout)
        val category = shadowOf(screen).nextStartedActivity
        assertEquals(ActivityCategory::class.java.name, category.component!!.className)
        assertEquals(listOf("c1", "Abstract"), listOf(category.getStringExtra("id"), category.getStringExtra("title")))
        // The first tag opens ActivitySearch with the tag text as its extra.
        screen.findViewById<RecyclerView>(R.id.bottom_sheet_wallpaper_recycler_tags).clickItem(0, R.id.holder_tags_layout)
        val search = shadowOf(screen).nextStartedActivity
        assertEquals(ActivitySearch::class.java.name, search.component!!.className)
        assertEquals("amoled", search.getStringExtra("tag"))

        screen.click(R.id.bottom_sheet_wallpaper_hd)
        // HD requests the original. runCatching lets a bitmap that is not ready yet count as false
        // instead of ending the wait.
        waitFor { original in requestsSince(mark) && runCatching { screen.bitmap }.isSuccess }

        // later visits: high quality loads the original, the screen data comes from the cache, and
        // the HD popup waits for the system bars to return
        putAny(prefs, "prefsQuality", "high")
        val again = openWallpaper("w01")
        waitFor { again.findViewById<View>(R.id.bottom_sheet_wallpaper_similar).visibility == View.VISIBLE }
        // A second request for the original shows that high quality fetched it without the HD
        // button.
        waitFor { requestsSince(mark).count { it == original } == 2 }
        // Only one screen request in total, so the second visit took its related lists from a
        // cache.
        assertEquals(1, requestsSince(mark).count { it.startsWith("/wallpapers/w01/screen") })
        // A visibility of 0 means the system bars are back, and that is when the HD popup appears.
        again.findViewById<View>(R.id.activity_wallpaper_layout).dispatchSystemUiVisibilityChanged(0)
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        // Ticking the box before OK is what stores popupHd as true.
        popup.contentView.findViewById<CheckBox>(R.id.popup_hd_checkbox).isChecked = true
        popup.contentView.findViewById<View>(R.id.popup_hd_ok).performClick()
        assertTrue(Hawk.get("popupHd", false))
        assertFalse(popup.isShowing)
    }

    @Test
    fun freeUserDownloadPassesTheServerLimitAndSavesToMediaStore() {
        // With the premium flag on, a user without a purchase still has to pass the server's
        // limit.
        Firebase.remoteConfig.setDefaultsAsync(mapOf("premium" to true))
        val nid = oneSignalUserId()
        val picture = savedPicture()
        val screen = openWallpaper("w01")
        screen.click(R.id.bottom_sheet_wallpaper_download)
        waitFor { ShadowToast.getTextOfLatestToast() == "Wallpaper downloaded" }
        // The limit check is keyed by the OneSignal id set above.
        assertTrue(Backend.stub.requests().any { it.startsWith("/actions/download/limit/$nid") })
        // single() also proves the download made exactly one MediaStore insert.
        val saved = shadowOf(screen.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), saved.uri)
        assertEquals("BW0001.png", saved.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("image/png", saved.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        // The captured bytes decode as an image, and bytes 1 to 3 of any PNG file spell PNG.
        assertNotNull(BitmapFactory.decodeByteArray(picture.toByteArray(), 0, picture.size()))
        assertEquals("PNG", String(picture.toByteArray(), 1, 3))
        assertEquals(1, Hawk.get("applyDownload", 0))
    }

    @Test
    fun applyDialogSetsHomeLockOrBoth() {
        val screen = openWallpaper("w01")
        // The shadow keeps one bitmap per flag, so home and lock can be checked apart.
        val wallpapers = shadowOf(WallpaperManager.getInstance(screen))
        // Opens the apply dialog, picks the option, then waits for the toast that names where the
        // wallpaper was set.
        fun apply(choice: Int, name: String, toast: String = "Wallpaper set on $name") {
            screen.click(R.id.bottom_sheet_wallpaper_apply)
            ShadowDialog.getLatestDialog().findViewById<View>(choice).performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == toast }
        }
        apply(R.id.dialog_wallpaper_homescreen, "homescreen")
        val home = wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM)
        assertNotNull(home)
        // Setting only the home screen leaves the lock screen unset.
        assertNull(wallpapers.getBitmap(WallpaperManager.FLAG_LOCK))
        apply(R.id.dialog_wallpaper_lockscreen, "lockscreen")
        val lock = wallpapers.getBitmap(WallpaperManager.FLAG_LOCK)
        assertNotNull(lock)
        // assertSame compares identity, so setting the lock screen left the home bitmap object
        // untouched.
        assertSame(home, wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM))
        apply(R.id.dialog_wallpaper_home_lock, "homescreen & lockscreen")
        // The combined option replaces both with new bitmaps.
        assertNotSame(home, wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM))
        assertNotSame(lock, wallpapers.getBitmap(WallpaperManager.FLAG_LOCK))
        // Each of the three applies counts as one use.
        assertEquals(3, Hawk.get("applyDownload", 0))
        // The failure comes back on the image thread; its toast still shows.
        Backend.stub.stop()
        // finally rebinds the same port even if the wait times out, so later tests still reach the
        // server.
        try {
            apply(R.id.dialog_wallpaper_homescreen, "homescreen", "Failed to load high quality image")
        } finally {
            Backend.stub.restart()
        }
    }
}
