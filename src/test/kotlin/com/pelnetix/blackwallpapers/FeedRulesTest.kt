/*
 * Checks the paging and caching rules of the real feed screens under Robolectric. A page shorter
 * than 30 ends paging for good, and cached lists stand in while the backend stub is stopped. A
 * cached latest list is replaced only when its newest id changes, and categories merge with their
 * cache without duplicates. Every activity built goes into opened, so close can take it down and
 * bring the stub back before the next test.
 */
package com.pelnetix.blackwallpapers

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.mancj.materialsearchbar.MaterialSearchBar
import com.orhanobut.hawk.Hawk
import com.pelnetix.blackwallpapers.objects.ObjectAutoWallpaper
import com.pelnetix.blackwallpapers.objects.ObjectCategoryWallpaper
import com.pelnetix.blackwallpapers.objects.ObjectImage
import com.pelnetix.blackwallpapers.objects.ObjectLoading
import com.pelnetix.blackwallpapers.objects.ObjectReload
import com.pelnetix.blackwallpapers.ui.activities.ActivityCategory
import com.pelnetix.blackwallpapers.ui.activities.ActivityMain
import com.pelnetix.blackwallpapers.ui.fragments.FragmentCategory
import com.pelnetix.blackwallpapers.ui.fragments.FragmentHome
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class FeedRulesTest {
    /**
     * Every controller a test builds, in build order, so that no activity outlives its test.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @Before
    fun start() {
        acceptedStoreInstall()
    }

    @After
    fun close() {
        // Each controller went through setup, so it is taken down in lifecycle order: pause, stop,
        // then destroy.
        opened.forEach { it.pause().stop().destroy() }
        // Two tests stop the backend stub, so it is restarted here. Any exception from restart is
        // swallowed so that teardown still ends.
        runCatching { Backend.stub.restart() }
    }

    /**
     * Builds ActivityMain, records its controller for close, and returns the activity once setup
     * has run it.
     */
    private fun main() = Robolectric.buildActivity(ActivityMain::class.java).also { opened += it }.setup().get()

    /**
     * Builds one cached ObjectImage per id, with the id filling two of its fields. Backend ids
     * have the w01 form, so any s id on screen came from a cache.
     */
    private fun stale(vararg ids: String) = ids.map { ObjectImage(false, it, "walls/black.png", it, "png", null, 1080, 1920, 1, false, emptyList(), emptyList()) }

    @Test
    fun shortPageEndsPagingForGood() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityCategory::class.java).putExtra("id", "c1").putExtra("title", "Abstract")
        val activity = Robolectric.buildActivity(ActivityCategory::class.java, intent).also { opened += it }.setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.activity_generic_recycler)
        // The first page holds 30 of category c1's 32 wallpapers.
        waitFor { ids(list).size == 30 }
        scrollToEnd(list)
        // The second page holds only the last 2, so 30 + 2 = 32, and being shorter than 30 it ends
        // paging.
        waitFor { ids(list).size == 32 }
        // A further scroll at the end asks for nothing: the list and its last wallpaper stay.
        scrollToEnd(list)
        // Gives any further fetch time to return and then runs its main-looper work, so the checks
        // below prove that nothing more arrived.
        Thread.sleep(500)
        settle()
        assertEquals(32, ids(list).size)
        // Rows are newest first, w32 down to w01, so the last row stays w01.
        assertEquals("w01", ids(list).last())
        // The category cache is keyed by the category id and holds both pages.
        assertEquals(32, Hawk.get<List<ObjectImage>>("cacheLatestCatWalls_c1").size)
    }

    @Test
    fun homeFallsBackToCacheWhenDownAndReplacesCacheOnlyWhenNewestChanges() {
        // s1 to s30 make a full page of 30, which is why the random feed stays open for more.
        val staleIds = (1..30).map { "s$it" }.toTypedArray()
        Hawk.put("cacheRandomWalls", stale(*staleIds))
        Hawk.put("cacheLatestWalls", stale(*staleIds))
        // The stub is stopped before the activity opens, so every first fetch fails.
        Backend.stub.stop()
        val activity = main()
        val home = activity.recyclerOf<FragmentHome>()
        // Random: the cached random list instead of a reload row, still open for more.
        waitFor { ids(home).isNotEmpty() }
        assertTrue(shown(home).first() is ObjectAutoWallpaper)
        assertEquals(staleIds.toList(), ids(home))
        assertTrue(shown(home).last() is ObjectLoading)

        // Latest: its cached list is shown first, and the failed fetch leaves a reload row.
        val menu = activity.findViewById<MaterialSearchBar>(R.id.search_bar).menu.menu
        activity.onMenuItemClick(menu.findItem(R.id.search_menu_latest))
        waitFor { shown(home).last() is ObjectReload }
        assertEquals(staleIds.toList(), ids(home))

        // Retry with the server back: the newest wallpaper differs, so list and cache are replaced.
        Backend.stub.restart()
        retry(home)
        // w45 is the backend's newest wallpaper and the cache began with s1, so the two lists
        // differ at their head.
        waitFor { ids(home).firstOrNull() == "w45" }
        // The cache now holds exactly the fresh first page: 30 entries, w45 down to w16, with none
        // of the stale ones.
        assertEquals(walls(45 downTo 16), Hawk.get<List<ObjectImage>>("cacheLatestWalls").map { it._id })

        // Same newest wallpaper: the cache keeps its extra entries.
        Hawk.put("cacheLatestWalls", Hawk.get<List<ObjectImage>>("cacheLatestWalls") + stale("s1"))
        // Name sort shows w06 first; switching back to latest makes the feed fetch latest again.
        activity.onMenuItemClick(menu.findItem(R.id.search_menu_name))
        waitFor { ids(home).firstOrNull() == "w06" }
        activity.onMenuItemClick(menu.findItem(R.id.search_menu_latest))
        waitFor { ids(home).size == 30 && ids(home).first() == "w45" }
        // 30 + 1 = 31: the newest entry matched, so the cache kept its appended entry.
        assertEquals(31, Hawk.get<List<ObjectImage>>("cacheLatestWalls").size)
        // The short cache ended paging before this full first page came; its loading row pages on.
        scrollToEnd(home)
        // The second page adds w15 down to w01: 30 + 15 = 45.
        waitFor { ids(home).size == 45 }
        // The second page takes the place of the cached entries after the first page.
        assertEquals(walls(45 downTo 1), Hawk.get<List<ObjectImage>>("cacheLatestWalls").map { it._id })
    }

    @Test
    fun cachedListsWithoutLoadingRowKeepEveryEntryWhenTheServerIsDown() {
        // Three entries, fewer than a full page.
        Hawk.put("cacheLatestCatWalls_c1", stale("s1", "s2", "s3"))
        Hawk.put("cacheCategories", arrayListOf(ObjectCategoryWallpaper("c9", "old", "Old", null), ObjectCategoryWallpaper("c8", "older", "Older", null)))
        Backend.stub.stop()
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityCategory::class.java).putExtra("id", "c1").putExtra("title", "Abstract")
        val list = Robolectric.buildActivity(ActivityCategory::class.java, intent).also { opened += it }.setup().get()
            .findViewById<RecyclerView>(R.id.activity_generic_recycler)
        waitFor { shown(list).last() is ObjectReload }
        assertEquals(listOf("s1", "s2", "s3"), ids(list))

        val categories = main().recyclerOf<FragmentCategory>()
        waitFor { shown(categories).last() is ObjectReload }
        // dropLast(1) removes the reload row; both cached categories remain, in cache order.
        assertEquals(listOf("Old", "Older"), shown(categories).dropLast(1).map { (it as ObjectCategoryWallpaper).name })
    }

    @Test
    fun categoriesMergeWithCacheWithoutDuplicatesAndDropPremiumWhenOff() {
        // Set before the main screen is built. With premium off, no Premium tile heads the list.
        Firebase.remoteConfig.setDefaultsAsync(mapOf("premium" to false))
        // Category c2, named Nature, also comes from the backend, so the merge must show it once.
        Hawk.put("cacheCategories", arrayListOf(ObjectCategoryWallpaper("c9", "old", "Old", null), ObjectCategoryWallpaper("c2", "x", "Nature", null)))
        val activity = main()
        val categories = activity.recyclerOf<FragmentCategory>()
        // Taking turns: cached Old, fresh Abstract, cached Nature, then fresh Nature dropped as a
        // duplicate, then the rest of the fresh list.
        val merged = listOf("Old", "Abstract", "Nature", "Space", "Cars", "Minimal")
        // Rows that are not categories map to null, so a trailing loading or reload row would
        // break the match.
        val names = { shown(categories).map { (it as? ObjectCategoryWallpaper)?.name } }
        waitFor { names() == merged }
        // The merged list is written back as the new cache.
        assertEquals(merged, Hawk.get<List<ObjectCategoryWallpaper>>("cacheCategories").map { it.name })
        // A refresh merges again, fresh and cached entries taking turns.
        Hawk.put("cacheCategories", arrayListOf(ObjectCategoryWallpaper("c9", "old", "Old", null), ObjectCategoryWallpaper("c8", "older", "Older", null)))
        (activity.supportFragmentManager.fragments.first { it is FragmentCategory } as FragmentCategory).onRefresh()
        // Cached and fresh entries alternate as Old, Abstract, Older, Nature; once the cache runs
        // out, the remaining fresh entries follow.
        waitFor { names() == listOf("Old", "Abstract", "Older", "Nature", "Space", "Cars", "Minimal") }
    }
}
