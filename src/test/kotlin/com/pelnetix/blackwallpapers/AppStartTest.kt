/*
 * Checks app start under Robolectric. It covers the launch counter kept in Hawk, the redirect away
 * from the main screen for copies that do not pass the installer check, and the main screen's
 * tabs. Tests that need the main screen call installedFromStore before building ActivityMain, and
 * remote config defaults are set before the activity reads them.
 */
package com.pelnetix.blackwallpapers

import android.content.Intent
import androidx.viewpager.widget.ViewPager
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.orhanobut.hawk.Hawk
import com.pelnetix.blackwallpapers.ui.activities.ActivityMain
import com.pelnetix.blackwallpapers.ui.activities.ActivityNotPlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Before
    fun backend() {
        Backend.stub
    }

    @Test
    fun appStartsAndCountsLaunches() {
        // App.onCreate has run for this test: Hawk is ready and the launch counter is stored.
        assertEquals(1, Hawk.get<Int>("appOpened"))
    }

    @Test
    fun refusesCopyNotFromStore() {
        val activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        // Without installedFromStore the installer check fails, so ActivityMain starts
        // ActivityNotPlay instead of showing its pages.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ActivityNotPlay::class.java.name, next.component!!.className)
        // CLEAR_TASK must be set, so the main screen does not stay in the back stack behind the
        // refusal.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun mainScreenBehindTheCheck() {
        installedFromStore()
        val activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.viewpager_main)
        // The titles are read from the pager's adapter in page order, and PREMIUM comes last by
        // default.
        assertEquals(listOf("HOME", "TRENDING", "CATEGORY", "PREMIUM"), (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it) })
        // Some dialog must be showing once the main screen is set up.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun premiumTabOffByRemoteConfig() {
        installedFromStore()
        // The default is set before the activity is built, so its pager is created without the
        // premium page.
        Firebase.remoteConfig.setDefaultsAsync(mapOf("premium_home_tab" to false))
        val activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.viewpager_main)
        assertEquals(3, pager.adapter!!.count)
    }
}
