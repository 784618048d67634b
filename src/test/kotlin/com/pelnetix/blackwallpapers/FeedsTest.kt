/*
 * Holds the list helpers that all three test classes share, and tests each feed. It covers home
 * sorting and paging, trending, category tiles, the category screen's sorts and bell, the premium
 * pager and screen, retry rows, and search by bar and by tag. The helpers read what a feed shows
 * straight from its adapter's data field, and advance the main looper's clock where clicks and
 * scrolls run through messages. Screens open through open, which records each controller for
 * close. Tests then wait on the backend stub's pages: 30 wallpapers per page, with ids in the form
 * walls builds.
 */
package com.pelnetix.blackwallpapers

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.Menu
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.mancj.materialsearchbar.MaterialSearchBar
import com.orhanobut.hawk.Hawk
import com.pelnetix.blackwallpapers.objects.ObjectCategoryWallpaper
import com.pelnetix.blackwallpapers.objects.ObjectImage
import com.pelnetix.blackwallpapers.objects.ObjectLoading
import com.pelnetix.blackwallpapers.objects.ObjectReload
import com.pelnetix.blackwallpapers.ui.activities.ActivityCategory
import com.pelnetix.blackwallpapers.ui.activities.ActivityMain
import com.pelnetix.blackwallpapers.ui.activities.ActivityPremium
import com.pelnetix.blackwallpapers.ui.activities.ActivitySearch
import com.pelnetix.blackwallpapers.ui.fragments.FragmentCategory
import com.pelnetix.blackwallpapers.ui.fragments.FragmentHome
import com.pelnetix.blackwallpapers.ui.fragments.FragmentPremium
import com.pelnetix.blackwallpapers.ui.fragments.FragmentSearch
import com.pelnetix.blackwallpapers.ui.fragments.FragmentTrending
import com.pelnetix.blackwallpapers.utils.reusables.drawable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** Lets the main looper's clock run on, for animations and clicks handled through messages. */
fun settle(millis: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** What a feed's adapter shows now: AdapterImage, AdapterCategory and AdapterPremium keep it in "data". */
@Suppress("UNCHECKED_CAST")
fun shown(recycler: RecyclerView): List<Any> =
    recycler.adapter!!.let { a -> a.javaClass.getDeclaredField("data").apply { isAccessible = true }.get(a) as List<Any> }

/**
 * Only ObjectImage rows count, so loading, reload and other rows drop out. For example, 30
 * wallpapers followed by a loading row give 30 ids.
 */
fun ids(recycler: RecyclerView) = shown(recycler).filterIsInstance<ObjectImage>().map { it._id }

/** The wallpaper ids of a backend list, in the backend's order. */
fun walls(numbers: Iterable<Int>) = numbers.map { "w%02d".format(it) }

/**
 * Pads to two digits: walls(45, 6) gives w45 and w06.
 */
fun walls(vararg numbers: Int) = walls(numbers.asIterable())

/** Jumps to the last row and scrolls a little, as a finger would, so the feed's scroll listener asks for more. */
fun scrollToEnd(recycler: RecyclerView) {
    // The last row's position; an empty adapter would give -1.
    recycler.scrollToPosition(recycler.adapter!!.itemCount - 1)
    // The jump takes effect in the next layout pass; scrolling before that pass ends would act on
    // the old layout.
    waitFor { !recycler.isLayoutRequested }
    recycler.smoothScrollBy(0, 1)
}

/** The row at a position, scrolled into view. */
fun rowAt(recycler: RecyclerView, position: Int): View {
    // Scrolling first makes the row laid out, so a view exists at that position.
    recycler.scrollToPosition(position)
    return cell(recycler, position).itemView
}

/** Taps the retry button of the reload row at the end of a list. */
fun retry(recycler: RecyclerView) {
    val last = recycler.adapter!!.itemCount - 1
    // Fails the test outright when the last row is not a reload row, rather than tapping some
    // other row.
    assertTrue(shown(recycler)[last] is ObjectReload)
    rowAt(recycler, last).findViewById<View>(R.id.holder_reload_button).performClick()
}

/**
 * first throws when no fragment of type F is attached, and requireView throws when its view is
 * gone. The tab fragments all use the generic recycler id.
 */
inline fun <reified F : Fragment> FragmentActivity.recyclerOf(): RecyclerView =
    supportFragmentManager.fragments.first { it is F }.requireView().findViewById(R.id.fragment_generic_recycler)

@RunWith(RobolectricTestRunner::class)
class FeedsTest {
    private val opened = mutableListOf<ActivityController<*>>()

    @Before
    fun start() {
        acceptedStoreInstall()
    }

    // Every controller here was set up, so each is paused, stopped and destroyed.
    @After
    fun close() = opened.forEach { it.pause().stop().destroy() }

    // A null intent suits screens that read no extras; setup runs the activity up to resumed.
    private fun <A : Activity> open(type: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(type, intent).also { opened += it }.setup().get()

    private fun main() = open(ActivityMain::class.java)

    // The generic toolbar's menu, where the category and premium screens keep their sort and bell
    // items.
    private fun toolbarMenu(activity: Activity): Menu = activity.findViewById<Toolbar>(R.id.activity_generic_toolbar).menu

    @Test
    fun homeFeedSortsFromSearchBarAndPagesOnScroll() {
        val activity = main()
        val home = activity.recyclerOf<FragmentHome>()
        // Default sort gives a full first page of 30, so a loading row follows.
        waitFor { ids(home).size == 30 }
        assertTrue(shown(home).last() is ObjectLoading)

        val menu = activity.findViewById<MaterialSearchBar>(R.id.search_bar).menu.menu
        activity.onMenuItemClick(menu.findItem(R.id.search_menu_latest))
        // Latest sort gives w45 down to w16, the newest 30.
        waitFor { ids(home) == walls(45 downTo 16) }

        scrollToEnd(home)
        // Scrolling pages on: 30 + 15 = 45.
        waitFor { ids(home).size == 45 }
        // The second page is short, so the list ends without a loading row.
        assertEquals(walls(45 downTo 1), ids(home))
        assertTrue(shown(home).last() is ObjectImage)
    }

    @Test
    fun trendingTabShowsMostViewedFirst() {
        val activity = main()
        val trending = activity.recyclerOf<FragmentTrending>()
        waitFor { ids(trending).isNotEmpty() }
        // One page of 30, most viewed first, and no loading row after it.
        assertEquals(30, ids(trending).size)
        // Most viewed comes first, so the order is not id order.
        assertEquals(listOf("w27", "w08", "w35"), ids(trending).take(3))
        assertFalse(shown(trending).any { it is ObjectLoading })
    }

    @Test
    fun categoriesMergeWithCacheAndTilesOpenTheirScreens() {
        // Set before the main screen is built. With premium on, a Premium tile heads the list.
        Firebase.remoteConfig.setDefaultsAsync(mapOf("premium" to true))
        Hawk.put("cacheCategories", arrayListOf(ObjectCategoryWallpaper("c9", "old", "Old", null)))
        val activity = main()
        val categories = activity.recyclerOf<FragmentCategory>()
        // 7 rows: the Premium tile, the cached Old, and the five backend categories.
        waitFor { shown(categories).size == 7 }
        val names = { shown(categories).map { (it as ObjectCategoryWallpaper).name } }
        assertEquals(listOf("Premium", "Old", "Abstract", "Nature", "Space", "Cars", "Minimal"), names())

        // Position 0 is the Premium tile, which opens ActivityPremium instead of a category
        // screen.
        rowAt(categories, 0).findViewById<View>(R.id.holder_category_layout).performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertEquals(ActivityPremium::class.java.name, app.nextStartedActivity.component!!.className)
        // Position 2, after Premium and Old, is Abstract, the backend's c1.
        rowAt(categories, 2).findViewById<View>(R.id.holder_category_layout).performClick()
        val next = app.nextStartedActivity
        assertEquals(ActivityCategory::class.java.name, next.component!!.className)
        // The tile passes its id and title as the extras the category screen reads.
        assertEquals(listOf("c1", "Abstract"), listOf(next.getStringExtra("id"), next.getStringExtra("title")))
    }

    @Test
    fun categoryScreenSortsPagesAndBellTogglesTheSubscription() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityCategory::class.java).putExtra("id", "c1").putExtra("title", "Abstract")
        val activity = open(ActivityCategory::class.java, intent)
        // The toolbar title comes from the title extra.
        assertEquals("Abstract", activity.supportActionBar!!.title)
        val list = activity.findViewById<RecyclerView>(R.id.activity_generic_recycler)
        waitFor { ids(list).size == 30 }
        // w32 down to w03 are the newest 30 of c1's 32 wallpapers.
        assertEquals(walls(32 downTo 3), ids(list))
        scrollToEnd(list)
        waitFor { ids(list).size == 32 }
        // The second page held only w02 and w01, so no loading row follows.
        assertTrue(shown(list).last() is ObjectImage)

        val menu = toolbarMenu(activity)
        activity.onOptionsItemSelected(menu.findItem(R.id.category_menu_name))
        // Name sort starts at w06.
        waitFor { ids(list).firstOrNull() == "w06" }

        // OneSignal queues tag calls until its servers answer (never, here), so only its log shows them.
        val oneSignal = { ShadowLog.getLogsForTag("OneSignal").mapNotNull { Regex("Moving (\\S+) operation").find(it.msg)?.groupValues?.get(1) } }
        val bell = menu.findItem(R.id.category_menu_notification)
        activity.onOptionsItemSelected(bell)
        // categoryNotification lists the subscribed category ids; the first tap adds c1.
        assertEquals(listOf("c1"), Hawk.get<List<String>>("categoryNotification"))
        // The bell switches to its checked drawable.
        assertEquals(R.drawable.vd_bell_check, shadowOf(bell.icon).createdFromResId)
        assertEquals(listOf("sendTag()"), oneSignal())
        activity.onOptionsItemSelected(bell)
        // The second tap removes c1, leaving the list empty, and the bell goes back.
        assertEquals(emptyList<String>(), Hawk.get<List<String>>("categoryNotification"))
        assertEquals(R.drawable.vd_bell_plus, shadowOf(bell.icon).createdFromResId)
        // deleteTag goes through sendTags with an empty value.
        assertEquals(listOf("sendTag()", "sendTags()"), oneSignal())
    }

    @Test
    fun premiumTabPagerAndPremiumScreenSorts() {
        // Set before the main screen is built.
        Firebase.remoteConfig.setDefaultsAsync(mapOf("premium_home_tab" to true))
        val main = main()
        val pager = main.supportFragmentManager.fragments.first { it is FragmentPremium }.requireView().findViewById<ViewPager2>(R.id.fragment_premium_vp)
        val pages = pager.getChildAt(0) as RecyclerView
        waitFor { ids(pages).isNotEmpty() }
        // Compared as sets, so the pager's order goes unchecked; only its 8 premium wallpapers,
        // w38 to w45, are checked.
        assertEquals(walls(38..45).toSet(), ids(pages).toSet())

        // An earlier fetch of this sort came back empty and was cached as such.
        Hawk.put("cacheLatestPremiumWalls", emptyList<ObjectImage>())
        val activity = open(ActivityPremium::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.activity_generic_recycler)
        waitFor { ids(list).isNotEmpty() }
        // Latest comes first, w45 down to w38, so the cached empty list did not stand in for the
        // fetch.
        assertEquals(walls(45 downTo 38), ids(list))
        activity.onOptionsItemSelected(toolbarMenu(activity).findItem(R.id.premium_menu_name))
        waitFor { ids(list).firstOrNull() == "w38" }
        // Name sort reverses the order here: w38 up to w45.
        assertEquals(walls(38..45), ids(list))
    }

    @Test
    fun premiumRetryRowsReloadTheirOwnFeeds() {
        Firebase.remoteConfig.setDefaultsAsync(mapOf("premium_home_tab" to true))
        // Stopped before either premium list loads; finally restarts the stub even when an
        // assertion fails.
        Backend.stub.stop()
        try {
            val main = main()
            val pages = main.supportFragmentManager.fragments.first { it is FragmentPremium }.requireView()
                .findViewById<ViewPager2>(R.id.fragment_premium_vp).getChildAt(0) as RecyclerView
            val activity = open(ActivityPremium::class.java)
            val list = activity.findViewById<RecyclerView>(R.id.activity_generic_recycler)
            // Each list shows nothing but a reload row.
            waitFor { shown(pages).singleOrNull() is ObjectReload && shown(list).singleOrNull() is ObjectReload }
            Backend.stub.restart()
            // The pager is retried first and fills to 8 while the screen's list still waits for
            // its own retry.
            retry(pages)
            waitFor { ids(pages).size == 8 }
            retry(list)
            waitFor { ids(list).size == 8 }
        } finally {
            // Restarts the stub in case the body failed before the restart above; any exception
            // from a second restart is swallowed.
            Backend.stub.run { runCatching { restart() } }
        }
    }

    @Test
    fun searchFromMainBarReloadsAndBackReturnsToTabs() {
        val activity = main()
        val bar = activity.findViewById<MaterialSearchBar>(R.id.search_bar)
        // Types the text into the bar and sends the keyboard's search action.
        val search = { text: String ->
            bar.searchEditText.setText(text)
            bar.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        // Tapping the placeholder opens the bar's text field.
        bar.placeHolderView.performClick()
        search("aurora")
        // The search fragment arrives through a transaction, so the test waits until it has a
        // view.
        waitFor { activity.supportFragmentManager.fragments.any { it is FragmentSearch && it.view != null } }
        val results = activity.recyclerOf<FragmentSearch>()
        waitFor { ids(results).isNotEmpty() }
        // aurora gives nine results: every fifth id from w41 down to w01.
        assertEquals(walls(41, 36, 31, 26, 21, 16, 11, 6, 1), ids(results))
        // The tabs are hidden while results show.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tabLayout).visibility)

        search("Space")
        // A second search reloads the same list: Space gives w41 down to w33, with nothing left of
        // aurora.
        waitFor { ids(results) == walls(41 downTo 33) }

        // The bar's nav button leaves search: the tab pager and tabs come back and the second
        // pager hides.
        activity.findViewById<View>(R.id.mt_nav).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.viewpager_main).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tabLayout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.viewpager_main_2).visibility)
    }

    @Test
    fun tagOpensSearchScreenForThatTag() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivitySearch::class.java).putExtra("tag", "neon")
        val activity = open(ActivitySearch::class.java, intent)
        // The tag extra is written into the search bar.
        assertEquals("neon", activity.findViewById<MaterialSearchBar>(R.id.activity_search_toolbar).searchEditText.text.toString())
        waitFor { activity.supportFragmentManager.fragments.any { it is FragmentSearch && it.view != null } }
        val results = activity.recyclerOf<FragmentSearch>()
        waitFor { ids(results).isNotEmpty() }
        // The 13 neon results, in the backend's order.
        val neon = walls(45, 40, 39, 38, 37, 36, 35, 30, 25, 20, 15, 10, 5)
        assertEquals(neon, ids(results))

        // Recreated by the system, as on rotation: the same tag is searched again, its results shown once.
        val mark = Backend.stub.requests().size
        // Recreates through the last controller, which is the search screen's; the activity
        // returned is a new one.
        val again = opened.last().recreate().get() as ActivitySearch
        // A new request containing neon shows that the tag is searched again.
        waitFor { Backend.stub.requests().drop(mark).any { it.contains("neon") } }
        // Gives a duplicate reply time to come and be run before the count.
        Thread.sleep(500)
        settle()
        waitFor { ids(again.recyclerOf<FragmentSearch>()).isNotEmpty() }
        // Exactly the 13 ids, each shown once rather than twice over.
        assertEquals(neon, ids(again.recyclerOf<FragmentSearch>()))
    }
}
