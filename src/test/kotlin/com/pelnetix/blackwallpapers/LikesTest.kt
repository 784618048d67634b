/*
 * Exercises liking and unliking from each place these tests reach that shows a heart: the home
 * feed, the similar row of the wallpaper screen, the premium pager and both favourites screens.
 * The top-level helpers are shared with LikeRulesTest: wallpaperJson fetches a wallpaper's JSON
 * from Backend.stub, heart reads the drawable resource behind an ImageView, and cell waits for a
 * bound view holder. Most tests sign a Google id in at the server with standInSignIn and store its
 * token in Hawk. They then tap a like control and check the Hawk keys, the drawn heart and the
 * likes the server holds, read through standInLikes.
 */
package com.pelnetix.blackwallpapers

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.orhanobut.hawk.Hawk
import com.pelnetix.blackwallpapers.objects.ObjectImage
import com.pelnetix.blackwallpapers.ui.activities.ActivityLikes
import com.pelnetix.blackwallpapers.ui.activities.ActivityLikesCopy
import com.pelnetix.blackwallpapers.ui.activities.ActivityMain
import com.pelnetix.blackwallpapers.ui.activities.ActivityWallpaper
import com.pelnetix.blackwallpapers.ui.fragments.FragmentHome
import com.pelnetix.blackwallpapers.ui.fragments.FragmentPremium
import com.pelnetix.blackwallpapers.utils.reusables.F
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** The stand-in's JSON of one wallpaper, as the feeds hand it to the wallpaper screen. */
fun wallpaperJson(id: String): String =
    com.google.gson.JsonParser.parseString(URL(Backend.stub.url() + "/wallpapers/list?ids=$id").readText()).asJsonArray[0].toString()

/** The resource the heart of a cell was drawn from. */
fun heart(cell: RecyclerView.ViewHolder, id: Int) = shadowOf(cell.itemView.findViewById<ImageView>(id).drawable).createdFromResId

fun mainScreen(): ActivityMain = Robolectric.buildActivity(ActivityMain::class.java).setup().get()

fun homeFeed(main: ActivityMain): RecyclerView = main.recyclerOf<FragmentHome>()

/**
 * Waits until the list has bound a holder at position; if the holder is gone again at the lookup,
 * it calls itself and waits once more, so it never returns null.
 */
fun cell(list: RecyclerView, position: Int): RecyclerView.ViewHolder {
    waitFor { list.findViewHolderForAdapterPosition(position) != null }
    return list.findViewHolderForAdapterPosition(position) ?: cell(list, position)
}

@RunWith(RobolectricTestRunner::class)
class LikesTest {
    @Before
    fun setUp() {
        acceptedStoreInstall()
    }

    @Test
    fun likeAndUnlikeFromFeedCellReachTheServer() {
        val main = mainScreen()
        val feed = homeFeed(main)
        // Without a token, tapping like opens the sign-in sheet tagged "auth" and leaves no
        // pending like in syncLike.
        cell(feed, 1).itemView.findViewById<View>(R.id.holder_image_like).performClick()
        // The sheet is added through a fragment transaction, which runs only once the main looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(main.supportFragmentManager.findFragmentByTag("auth"))
        assertFalse(Hawk.contains("syncLike"))

        Hawk.put("token", standInSignIn("g-feed")["token"].asString)
        cell(feed, 1).itemView.findViewById<View>(R.id.holder_image_like).performClick()
        // allLikes now holds only the one liked id, so its whole value is that id.
        val id = Hawk.get<String>("allLikes")
        assertTrue(Hawk.get(F.fav(id), false))
        waitFor { heart(cell(feed, 1), R.id.holder_image_like_vd) == R.drawable.vd_heart }
        // An emptied syncLike means the background sync has uploaded the like; the default "x"
        // keeps a missing key from passing the check.
        waitFor { Hawk.get("syncLike", "x").isEmpty() }
        assertEquals(listOf(id), standInLikes("g-feed"))

        // A second tap unlikes: the fav key goes at once, and the server loses the id once
        // syncDislike has been emptied.
        cell(feed, 1).itemView.findViewById<View>(R.id.holder_image_like).performClick()
        assertFalse(Hawk.contains(F.fav(id)))
        waitFor { heart(cell(feed, 1), R.id.holder_image_like_vd) == R.drawable.vd_heart_outline }
        waitFor { Hawk.get("syncDislike", "x").isEmpty() }
        assertEquals(emptyList<String>(), standInLikes("g-feed"))
    }

    @Test
    fun unlikeFromSimilarRow() {
        Hawk.put("token", standInSignIn("g-similar")["token"].asString)
        Hawk.put(F.fav("w01"), true)
        Hawk.put("allLikes", "w01")
        // Opens the wallpaper screen for w04; the first cell of its similar row is expected to be
        // w01, which the fav key and allLikes mark as liked.
        val screen = Robolectric.buildActivity(ActivityWallpaper::class.java, Intent().putExtra("wallpaper", wallpaperJson("w04"))).setup().get()
        val row = cell(screen.findViewById(R.id.bottom_sheet_wallpaper_recycler_similar), 0)
        assertEquals(R.drawable.vd_heart, heart(row, R.id.holder_image_like_vd))

        row.itemView.findViewById<View>(R.id.holder_image_like).performClick()
        // The heart flips at once, and because w01 was the only like, both its fav key and the
        // allLikes key are removed.
        assertEquals(R.drawable.vd_heart_outline, heart(row, R.id.holder_image_like_vd))
        assertFalse(Hawk.contains(F.fav("w01")) || Hawk.contains("allLikes"))
        // A second tap likes it again.
        row.itemView.findViewById<View>(R.id.holder_image_like).performClick()
        assertEquals(R.drawable.vd_heart, heart(row, R.id.holder_image_like_vd))
        assertEquals("w01", Hawk.get("allLikes"))
    }

    @Test
    fun likeFromPremiumPager() {
        // Turns the premium tab on the main screen on through a Remote Config default.
        Firebase.remoteConfig.setDefaultsAsync(mapOf("premium_home_tab" to true))
        Hawk.put("token", standInSignIn("g-premium")["token"].asString)
        val main = mainScreen()
        // ViewPager2 keeps its pages in an inner RecyclerView, its first child, so the pager is
        // read as a list.
        val pager = main.supportFragmentManager.fragments.first { it is FragmentPremium }.requireView()
            .findViewById<ViewPager2>(R.id.fragment_premium_vp).getChildAt(0) as RecyclerView
        cell(pager, 0).itemView.findViewById<View>(R.id.holder_premium_w_like).performClick()

        val id = Hawk.get<String>("allLikes")
        waitFor { heart(cell(pager, 0), R.id.holder_premium_w_like_vd) == R.drawable.vd_heart }
        waitFor { Hawk.get("syncLike", "x").isEmpty() }
        assertEquals(listOf(id), standInLikes("g-premium"))
    }

    @Test
    fun favouritesShowLikesInPagesOf30AndUnlikeRemoves() {
        Hawk.put("token", standInSignIn("g-favourites")["token"].asString)
        // 35 likes, w01 to w35: the first page holds 30 images plus a loading item of type 1 at
        // position 30.
        Hawk.put("allLikes", (1..35).joinToString(",") { "w%02d".format(it) })
        val main = mainScreen()
        main.onNavigationItemSelected(drawer(main).findItem(R.id.drawer_favourites))
        val likes = Robolectric.buildActivity(ActivityLikes::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = likes.findViewById<RecyclerView>(R.id.activity_generic_recycler)
        waitFor { list.adapter?.itemCount == 31 }
        assertEquals(1, list.adapter!!.getItemViewType(30))
        // The first page is the 30 newest, w35 down to w06, so w35 is cached and w05 is not yet.
        assertTrue(Hawk.contains(F.data("w35")) && !Hawk.contains(F.data("w05")))

        list.smoothScrollToPosition(30)
        // Reaching the loading item fetches the remaining 5, which gives 35 images and no loading
        // item.
        waitFor { list.adapter!!.itemCount == 35 }
        assertTrue(Hawk.contains(F.data("w01")))

        list.scrollToPosition(0)
        // Position 0 is w35; unliking it there removes it from allLikes, from the list and from
        // the cache.
        cell(list, 0).itemView.findViewById<View>(R.id.holder_image_like).performClick()
        assertFalse(Hawk.get<String>("allLikes").split(",").contains("w35"))
        waitFor { list.adapter!!.itemCount == 34 }
        assertFalse(Hawk.contains(F.data("w35")))
    }

    @Test
    fun favouritesPageOnAfterAFullLaterPageAndAfterAReload() {
        Hawk.put("token", standInSignIn("g-pages")["token"].asString)
        Hawk.put("allLikes", "w01")
        val likes = Robolectric.buildActivity(ActivityLikes::class.java).setup().get()
        val list = likes.findViewById<RecyclerView>(R.id.activity_generic_recycler)
        // A single like fills less than a page, so no loading item follows it.
        waitFor { list.adapter?.itemCount == 1 }

        // 61 likes since: the 45 served wallpapers and 16 kept ones, so the second page is full too.
        val kept = (1..16).map { "x%02d".format(it) }
        kept.forEach { Hawk.put(F.data(it), WallpaperScreens.served("w01").copy(_id = it)) }
        Hawk.put("allLikes", (walls(1..45) + kept).joinToString(","))
        likes.onRefresh()
        // The refresh starts over: 61 likes give 30 images plus a loading item, then 60 plus a
        // loading item because the second page is full too, and a third fetch of 1 ends with 61
        // images and no loading item.
        waitFor { list.adapter!!.itemCount == 31 }
        scrollToEnd(list)
        waitFor { list.adapter!!.itemCount == 61 }
        scrollToEnd(list)
        waitFor { list.adapter!!.itemCount == 61 && list.adapter!!.getItemViewType(60) == 0 }
        // Each of the 61 shown ids is different, so no id is shown twice and none is missing.
        assertEquals(61, shown(list).filterIsInstance<ObjectImage>().map { it._id }.distinct().size)
    }

    @Test
    fun favouritesCopyShowsEmptyStateOnceLastUnliked() {
        Hawk.put("token", standInSignIn("g-copy")["token"].asString)
        Hawk.put("allLikes", "w02")
        Hawk.put(F.fav("w02"), true)
        val likes = Robolectric.buildActivity(ActivityLikesCopy::class.java).setup().get()
        val list = likes.findViewById<RecyclerView>(R.id.activity_scrolling_recycler)
        // ActivityLikesCopy uses its own list id; its one liked image shows as type 0.
        waitFor { list.adapter?.itemCount == 1 && list.adapter!!.getItemViewType(0) == 0 }

        cell(list, 0).itemView.findViewById<View>(R.id.holder_image_like).performClick()
        // Unliking the last image replaces it with a single item of type 3 rather than leaving the
        // list empty.
        waitFor { list.adapter!!.getItemViewType(0) == 3 }
        assertEquals(1, list.adapter!!.itemCount)
    }
}
