/*
 * Drives the auto-wallpaper feature end to end under Robolectric: the settings screen, the home
 * feed row and the scheduled AutoWallpaper work. WallpaperRecorder replaces
 * WallpaperManager.setBitmap so a test can read what was set for home and lock. setUp rebuilds
 * WorkManager for each test in this order: clear its statics, mark the app as its main process,
 * report a validated network, then let androidx startup initialise it again. Scheduling goes
 * through HandlerWallpaper.autoWallpaper. Its stored work id under "autoWallpaper" lets a test
 * tell a new schedule from the previous one, and results arriving later are polled with waitFor.
 */
package com.pelnetix.blackwallpapers

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.preference.MultiSelectListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.orhanobut.hawk.Hawk
import com.pelnetix.blackwallpapers.ui.activities.ActivityAutoWallpaper
import com.pelnetix.blackwallpapers.ui.activities.ActivityMain
import com.pelnetix.blackwallpapers.ui.fragments.FragmentHome
import com.pelnetix.blackwallpapers.ui.holders.HolderAutoWallpaper
import com.pelnetix.blackwallpapers.utils.handlers.HandlerBilling
import com.pelnetix.blackwallpapers.utils.handlers.HandlerWallpaper
import com.pelnetix.blackwallpapers.utils.reusables.prefs
import com.pelnetix.blackwallpapers.utils.reusables.putAny
import dev.doubledot.doki.ui.DokiActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.UUID

/**
 * Keeps what each setBitmap sets, by target flag, so a test can clear it and see the worker's next set.
 */
@Implements(WallpaperManager::class)
class WallpaperRecorder {
    companion object {
        /**
         * The map lives in the companion, so it survives across shadow instances and tests. setUp
         * and each run clear it.
         */
        val set = mutableMapOf<Int, Bitmap>()
    }

    @Implementation
    fun setBitmap(bitmap: Bitmap, visibleCropHint: Rect?, allowBackup: Boolean, which: Int): Int {
        // The flags are tested bit by bit, so a combined home-and-lock call records the same
        // bitmap under both keys.
        listOf(WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK).filter { which and it != 0 }.forEach { set[it] = bitmap }
        return 1
    }
}

/**
 * Registering the shadow here makes every WallpaperManager.setBitmap in these tests, including
 * those from the worker, go to the recorder.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperRecorder::class])
class AutoWallpaperTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Backend.stub
        installedFromStore()
        // WorkManager keeps its instance in statics that outlive each test's Application: start it afresh.
        listOf(WorkManagerImpl::class.java to "sDelegatedInstance", WorkManagerImpl::class.java to "sDefaultInstance", AppInitializer::class.java to "sInstance")
            .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        WallpaperRecorder.set.clear()
        // Robolectric leaves the app's process name unset, so WorkManager would take this for a side process.
        app.applicationInfo.processName = app.packageName
        // Online: WorkManager's network constraint asks for a validated network.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        // This must come after the statics are cleared and the network is set. It makes androidx
        // startup create a new WorkManager for this test's Application.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.pelnetix.blackwallpapers.androidx-startup")
    }

    private fun wallpaper(which: Int): Bitmap? = WallpaperRecorder.set[which]
    /**
     * The id is read from Hawk, so this reflects whichever schedule autoWallpaper stored last.
     * get() blocks until the info is available.
     */
    private fun work(key: String = "autoWallpaper") = WorkManager.getInstance(app).getWorkInfoById(UUID.fromString(Hawk.get(key))).get()
    private fun fragment(controller: ActivityController<ActivityAutoWallpaper>) =
        controller.get().supportFragmentManager.findFragmentById(R.id.activity_settings_frame) as PreferenceFragmentCompat

    @Test
    fun autoWallpaperScreenFromDrawerSchedulesAndApplies() {
        // A token, premium mode and an owned purchase together make the favourites source
        // available.
        Hawk.put("token", "t")
        Firebase.remoteConfig.setDefaultsAsync(mapOf("premium" to true))
        HandlerBilling.billingClient = FakeStore(owned = true)
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        main.drawer(R.id.drawer_autowallpaper)
        val controller = Robolectric.buildActivity(ActivityAutoWallpaper::class.java, shadowOf(main).nextStartedActivity).setup()
        val screen = controller.get()
        val fragment = fragment(controller)
        val categories = fragment.findPreference<MultiSelectListPreference>("autoCat")!!
        // Category entries arrive from the server after the screen opens, so the test waits before
        // comparing them.
        waitFor { categories.entries.isNotEmpty() }
        assertEquals(listOf("Abstract", "Nature", "Space", "Cars", "Minimal"), categories.entries.map { it.toString() })

        // Turning the status on schedules the work and also asks to be exempted from battery
        // optimisation.
        fragment.tap("autoStatus")
        waitFor { Hawk.contains("autoWallpaper") }
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(screen).nextStartedActivity.action)
        fragment.tap("autoFav")
        // Picking favourites as the source disables the category choice.
        assertFalse(categories.isEnabled)
        fragment.tap("autoDontKill")
        assertEquals(DokiActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        // The current id is saved so a reschedule can be detected by a changed value.
        val scheduled = Hawk.get<String>("autoWallpaper")
        fragment.tap("autoFreq")
        // The first frequency option stores "60", as the last assertion of this test checks.
        pick(0)
        val fab = screen.findViewById<View>(R.id.activity_settings_fab)
        // The button appears only while changes are waiting to be applied.
        assertEquals(View.VISIBLE, fab.visibility)
        fab.performClick()
        assertEquals(View.GONE, fab.visibility)
        // Applying calls for a new schedule, and a new request always gets a new id.
        waitFor { Hawk.get<String>("autoWallpaper") != scheduled }
        controller.pause().stop().destroy()
        assertEquals("60", prefs.getString("autoFreq", null))
    }

    @Test
    fun leavingWithoutApplyingRestoresAppliedSettings() {
        val controller = Robolectric.buildActivity(ActivityAutoWallpaper::class.java).setup()
        val fragment = fragment(controller)
        fragment.tap("autoFreq")
        pick(0)
        fragment.tap("autoWifi")
        fragment.tap("autoIdle")
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.activity_settings_fab).visibility)
        controller.pause().stop().destroy()
        // Leaving without pressing the button restores the applied values: the "1440" default and
        // both switches off.
        assertEquals("1440", prefs.getString("autoFreq", null))
        assertFalse(prefs.getBoolean("autoWifi", true))
        assertFalse(prefs.getBoolean("autoIdle", true))
    }

    @Test
    fun favouritesSourceNeedsLoginAndProWhenPremiumIsOn() {
        fun fav() = fragment(Robolectric.buildActivity(ActivityAutoWallpaper::class.java).setup()).findPreference<SwitchPreference>("autoFav")!!
        // With no token, the favourites switch is disabled.
        assertFalse(fav().isEnabled)
        Hawk.put("token", "t")
        val unpaid = fav()
        // With a token but no purchase while premium is on, the switch stays disabled and its
        // summary points to Pro.
        assertFalse(unpaid.isEnabled)
        assertTrue(unpaid.summary.toString().startsWith("Only in Pro"))
        Firebase.remoteConfig.setDefaultsAsync(mapOf("premium" to false))
        // With premium off, the token alone enables the switch.
        assertTrue(fav().isEnabled)
    }

    @Test
    fun homeFeedRowTurnsScheduleOffAndChangesWallpaperNow() {
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        val home = main.supportFragmentManager.fragments.filterIsInstance<FragmentHome>().first()
        val recycler = home.requireView().findViewById<RecyclerView>(R.id.fragment_generic_recycler)
        waitFor { recycler.findViewHolderForAdapterPosition(0) is HolderAutoWallpaper }
        val row = recycler.findViewHolderForAdapterPosition(0) as HolderAutoWallpaper
        // While no schedule is on, the row hides its next button.
        assertEquals(View.GONE, row.next.visibility)
        row.on.performClick()
        assertEquals(ActivityAutoWallpaper::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Turned on as the settings screen does; its first run sets a wallpaper.
        HandlerWallpaper.autoWallpaper(main, main.lifecycleScope)
        waitFor { wallpaper(WallpaperManager.FLAG_SYSTEM) != null }
        // Once the status is set, the row shows its next button.
        assertEquals(View.VISIBLE, row.next.visibility)
        val first = Hawk.get<String>("autoWallpaper")
        WallpaperRecorder.set.clear()
        // Robolectric leaves the app's process name unset, so WorkManager would take this for a side process.
        app.applicationInfo.processName = app.packageName
        // Online: WorkManager's network constraint asks for a validated network.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        // Next replaces the schedule, which the changed id below confirms.
        row.next.performClick()
        waitFor { wallpaper(WallpaperManager.FLAG_SYSTEM) != null }
        val second = Hawk.get<String>("autoWallpaper")
        assertNotEquals(first, second)

        row.status.performClick()
        // Turning the status off must cancel the exact work whose id was stored, not just hide the
        // row's controls.
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfoById(UUID.fromString(second)).get().state)
        assertFalse(Hawk.contains("autoWallpaper"))
        // The stored id and the status pref are both cleared, and the on button is shown again.
        assertFalse(prefs.getBoolean("autoStatus", true))
        assertEquals(View.VISIBLE, row.on.visibility)
        // On and off again with nothing scheduled: there is nothing to cancel.
        row.status.performClick()
        row.status.performClick()
        // After an on-and-off pair with nothing scheduled, the switch ends off.
        assertFalse(row.status.isOn)
    }

    @Test
    fun workerSetsFetchedImageOnHomeLockOrBoth() {
        // Each triple gives the autoApply value and whether home and lock should then hold a
        // bitmap.
        for ((target, home, lock) in listOf(Triple("homescreen", true, false), Triple("lockscreen", false, true), Triple("both", true, true))) {
            WallpaperRecorder.set.clear()
        // Robolectric leaves the app's process name unset, so WorkManager would take this for a side process.
        app.applicationInfo.processName = app.packageName
        // Online: WorkManager's network constraint asks for a validated network.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
            // The toast is reset so the wait below matches only this round's toast.
            ShadowToast.reset()
            putAny(prefs, "autoApply", target)
            // autoWallpaper launches in runBlocking's scope, so runBlocking returns only after the
            // request is enqueued and its id stored. Each round also cancels the previous round's
            // work.
            runBlocking { HandlerWallpaper.autoWallpaper(app, this) }
            waitFor { ShadowToast.getTextOfLatestToast() == "Wallpaper Changed" }
            // The target is passed as the assertion message, so a failure names the round that
            // failed.
            assertEquals(target, home, wallpaper(WallpaperManager.FLAG_SYSTEM) != null)
            assertEquals(target, lock, wallpaper(WallpaperManager.FLAG_LOCK) != null)
        }
    }

    @Test
    fun sourceIsFavouritesThenCategoriesThenRandom() {
        // A server user who liked only w09, the one grey image; category c5 (Minimal) has no grey image.
        val auth = standInSignIn("order")
        standInPost("/users/sync/likes", "likes=w09", auth["token"].asString)
        // The first pixel of the grey image is the marker used to recognise which image the worker
        // set.
        val grey = BitmapFactory.decodeFile("stubs/backend/images/walls/grey.jpg").getPixel(0, 0)

        fun run(): Bitmap? {
            WallpaperRecorder.set.clear()
        // Robolectric leaves the app's process name unset, so WorkManager would take this for a side process.
        app.applicationInfo.processName = app.packageName
        // Online: WorkManager's network constraint asks for a validated network.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
            runBlocking { HandlerWallpaper.autoWallpaper(app, this) }
            // The wait also ends once the work is back in ENQUEUED with at least one attempt
            // counted, so a run that sets nothing still returns, with null.
            waitFor { wallpaper(WallpaperManager.FLAG_SYSTEM) != null || work().let { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0 } }
            return wallpaper(WallpaperManager.FLAG_SYSTEM)
        }
        // The worker needs the signed-in user's id to fetch that user's likes.
        Hawk.put("userId", auth["user"].asJsonObject["_id"].asString)
        Hawk.put("autoCats", "c5")
        putAny(prefs, "autoFav", true)
        // With favourites on, the liked grey image wins even though a category is set.
        assertEquals(grey, run()!!.getPixel(0, 0))
        putAny(prefs, "autoFav", false)
        // With favourites off, the image comes from Minimal, which has no grey image.
        assertNotEquals(grey, run()!!.getPixel(0, 0))
        // A category the server does not know gives no image: random is not used while categories are set.
        Hawk.put("autoCats", "unknown")
        assertNull(run())
        Hawk.delete("autoCats")
        // With no categories left, a random image is set.
        assertTrue(run() != null)
    }
}
