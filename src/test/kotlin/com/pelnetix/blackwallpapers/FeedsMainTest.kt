/*
 * Drives the main screen and its privacy dialog under Robolectric. Drawer items follow the stored
 * login token, and tab taps and back presses move the pager. Tab fragments rebuilt by detach and
 * attach still show their lists and react only once to a bus event. The dialog's three buttons
 * view the policy, exit or accept. Here main returns the controller before setup, so each test
 * runs setup itself and can pause and resume through that controller.
 */
package com.pelnetix.blackwallpapers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.navigation.NavigationView
import com.ogaclejapan.smarttablayout.SmartTabLayout
import com.orhanobut.hawk.Hawk
import com.pelnetix.blackwallpapers.ui.activities.ActivityMain
import com.pelnetix.blackwallpapers.ui.activities.ActivityPrivacyPolicy
import com.pelnetix.blackwallpapers.ui.fragments.FragmentCategory
import com.pelnetix.blackwallpapers.ui.fragments.FragmentHome
import com.pelnetix.blackwallpapers.ui.fragments.FragmentPremium
import com.pelnetix.blackwallpapers.ui.fragments.FragmentTrending
import com.pelnetix.blackwallpapers.utils.reusables.RxType
import com.pelnetix.blackwallpapers.utils.reusables.rxBusType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeedsMainTest {
    /**
     * Every controller a test builds, walked by close.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @Before
    fun start() {
        // Read only for its side effect, so that the stub is obtained before any activity is
        // built.
        Backend.stub
        installedFromStore()
    }

    /**
     * Each controller here has been set up, so each goes through pause, stop and destroy in that
     * order.
     */
    @After
    fun close() = opened.forEach { it.pause().stop().destroy() }

    /**
     * Returns the controller before setup, already recorded for close.
     */
    private fun main() = Robolectric.buildActivity(ActivityMain::class.java).also { opened += it }

    /** Robolectric draws no frames; a drawn frame after the slide's time lets the drawer finish it. */
    private fun slide(activity: ActivityMain) = repeat(2) {
        settle()
        activity.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
    }

    /**
     * The most recent dialog, which is the privacy dialog when the main screen is set up without
     * privacyAccepted.
     */
    private fun privacyDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun mainScreenTabsDrawerByLoginAndBackPress() {
        // Stored as accepted so that the privacy dialog stays away in this test.
        Hawk.put("privacyAccepted", true)
        val activity = main().setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.viewpager_main)
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        val sortIcon = activity.findViewById<ImageView>(R.id.mt_menu)

        // Logged out: login shows, logout and favourites do not; a stored token swaps them.
        assertEquals(listOf(true, false, false), listOf(R.id.drawer_login, R.id.drawer_logout, R.id.drawer_favourites).map { menu.findItem(it).isVisible })
        Hawk.put("token", "t")
        // Pausing and resuming makes the screen read the stored token again.
        opened[0].pause().resume()
        assertEquals(listOf(false, true, true), listOf(R.id.drawer_login, R.id.drawer_logout, R.id.drawer_favourites).map { menu.findItem(it).isVisible })

        // A tab tap switches the page and hides the sort icon off the first tab.
        activity.findViewById<SmartTabLayout>(R.id.tabLayout).getTabAt(2).performClick()
        waitFor { pager.currentItem == 2 }
        assertEquals(View.GONE, sortIcon.visibility)

        // Back: the drawer closes first, then the pager returns to the first tab.
        activity.findViewById<View>(R.id.mt_nav).performClick()
        slide(activity)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        activity.onBackPressed()
        slide(activity)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // Still on tab 2: the first back press only closed the drawer.
        assertEquals(2, pager.currentItem)
        activity.onBackPressed()
        // A second press from tab 2 goes straight to the first tab.
        assertEquals(0, pager.currentItem)
        assertEquals(View.VISIBLE, sortIcon.visibility)

        // On the first tab one press only warns; a second one within 5 s leaves.
        activity.onBackPressed()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        // The second press came at once, well within the 5 s.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tabViewsRecreatedShowTheirListsAndHandleEachEventOnce() {
        Hawk.put("privacyAccepted", true)
        val activity = main().setup().get()
        val manager = activity.supportFragmentManager
        // The ViewPager2's first child is its own RecyclerView, which holds the premium pages.
        val pages = { (manager.fragments.first { it is FragmentPremium }.requireView().findViewById<ViewPager2>(R.id.fragment_premium_vp).getChildAt(0) as RecyclerView) }
        val lists = { listOf(activity.recyclerOf<FragmentHome>(), activity.recyclerOf<FragmentTrending>(), activity.recyclerOf<FragmentCategory>(), pages()) }
        // More than one row means each list shows more than a lone loading or reload row.
        waitFor { lists().all { (it.adapter?.itemCount ?: 0) > 1 } }

        // A pager page taken out of its window and put back, as FragmentPagerAdapter does, gets a new view.
        manager.fragments.filter { it is FragmentHome || it is FragmentTrending || it is FragmentCategory || it is FragmentPremium }.forEach {
            // commitNow runs each transaction at once, so the detach is complete before the
            // attach.
            manager.beginTransaction().detach(it).commitNow()
            manager.beginTransaction().attach(it).commitNow()
        }
        // The views made on attach must show the lists again.
        waitFor { lists().all { (it.adapter?.itemCount ?: 0) > 1 } }

        // One reload event reloads the trending list once: 30 wallpapers, none eaten by a second reply.
        rxBusType.accept(RxType("reloadTrending", ""))
        waitFor { ids(activity.recyclerOf<FragmentTrending>()).isNotEmpty() }
        // Gives a second reply time to come and runs it before the count.
        Thread.sleep(500)
        settle()
        assertEquals(30, ids(activity.recyclerOf<FragmentTrending>()).size)
    }

    @Test
    fun privacyDialogViewReturnsExitClosesAcceptStores() {
        // No privacyAccepted is stored, so setup brings up the dialog.
        val first = main().setup()
        // The positive button opens the policy screen.
        privacyDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(ActivityPrivacyPolicy::class.java.name, shadowOf(first.get()).nextStartedActivity.component!!.className)
        // Back from the policy: not accepted, so the dialog is asked again; Exit closes the app.
        first.pause().resume()
        assertTrue(privacyDialog().isShowing)
        // The neutral button is Exit.
        privacyDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        settle()
        assertTrue(first.get().isFinishing)
        // Exit stores no acceptance, so the read falls back to its false default.
        assertFalse(Hawk.get("privacyAccepted", false))

        val second = main().setup()
        // The negative button accepts.
        privacyDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle()
        assertTrue(Hawk.get<Boolean>("privacyAccepted"))
        second.pause().resume()
        // Once accepted, resuming brings no dialog.
        assertFalse(privacyDialog().isShowing)
    }
}
