/*
 * Checks the rules for liked wallpapers kept in Hawk under syncLike, syncDislike and allLikes, how
 * F.bgLikeSync sends those pending strings to the backend at Backend.stub, and how the likes
 * screen and the home feed read them. Each test first calls acceptedStoreInstall(), then writes
 * Hawk keys directly or through F. It drives ActivityLikes or ActivityMain under Robolectric and
 * reads back Hawk, adapter view types or the JSON handed to the wallpaper screen. Where a test
 * stops Backend.stub to force failures, it restarts it in a finally block so that later tests find
 * it running.
 */
package com.pelnetix.blackwallpapers

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mancj.materialsearchbar.MaterialSearchBar
import com.orhanobut.hawk.Hawk
import com.pelnetix.blackwallpapers.objects.ObjectImage
import com.pelnetix.blackwallpapers.ui.activities.ActivityLikes
import com.pelnetix.blackwallpapers.utils.reusables.F
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LikeRulesTest {
    @Before
    fun setUp() {
        acceptedStoreInstall()
    }

    /**
     * An ObjectImage keyed by id, with "$id.jpg" as its file and a size of 1080 by 1920; the tests
     * compare only its id and its like flag.
     */
    private fun image(id: String) = ObjectImage(false, id, "$id.jpg", id, "jpg", null, 1080, 1920, 1, false, listOf(), listOf())

    /**
     * Builds a new ActivityLikes through create, start and resume on every call and returns its
     * list.
     */
    private fun likesList(): RecyclerView =
        Robolectric.buildActivity(ActivityLikes::class.java).setup().get().findViewById(R.id.activity_generic_recycler)

    /**
     * The adapter's view type at each position, in order; here 0 is an image cell and 2 the cell
     * with the reload button.
     */
    private fun types(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { list.adapter!!.getItemViewType(it) }

    @Test
    fun syncStringsKeepLikesAndDislikesApart() {
        // Liking w1 and then w11 gives "w11,w1", with the newer id first; a second like of w1
        // neither repeats nor moves it, and w11 is not mistaken for w1.
        F.addSyncLike("w1", image("w1"))
        F.addSyncLike("w11", image("w11"))
        F.addSyncLike("w1", image("w1"))
        assertEquals("w11,w1", Hawk.get("syncLike", ""))
        assertEquals("", Hawk.get("syncDislike", ""))
        assertEquals("w11,w1", Hawk.get("allLikes", ""))
        assertTrue(Hawk.get<ObjectImage>(F.data("w1")).like)

        // Disliking takes the id out of syncLike and allLikes, records it in syncDislike and drops
        // its cached image.
        F.addSyncDislike("w1", image("w1"))
        assertEquals("w11", Hawk.get("syncLike", ""))
        assertEquals("w1", Hawk.get("syncDislike", ""))
        assertEquals("w11", Hawk.get("allLikes", ""))
        assertFalse(Hawk.contains(F.data("w1")))

        F.addSyncLike("w1", image("w1"))
        F.addSyncDislike("w11", image("w11"))
        F.addSyncDislike("w1", image("w1"))
        // Once the last like is gone, syncLike is left as an empty string but the allLikes key is
        // deleted.
        assertEquals("", Hawk.get("syncLike", ""))
        assertEquals("w11,w1", Hawk.get("syncDislike", ""))
        assertFalse(Hawk.contains("allLikes"))
    }

    @Test
    fun pendingLikesWaitForTokenAndServerThenClear() {
        // The server starts with w06 liked for g-sync, while Hawk holds the opposite pending
        // change: like w05, unlike w06.
        val token = standInSignIn("g-sync")["token"].asString
        standInPost("/users/sync/likes", "likes=w06&dislikes=", token)
        Hawk.put("syncLike", "w05")
        Hawk.put("syncDislike", "w06")
        // With no token in Hawk, the server must still hold w06 after this call.
        F.bgLikeSync(GlobalScope)
        assertEquals(listOf("w06"), standInLikes("g-sync"))

        Hawk.put("token", token)
        // With the server stopped the upload fails; after a log message starting with "202:", both
        // pending strings must still be there for a later try.
        Backend.stub.stop()
        try {
            F.bgLikeSync(GlobalScope)
            waitFor { ShadowLog.getLogs().any { it.msg.startsWith("202:") } }
        } finally {
            Backend.stub.restart()
        }
        assertEquals("w05", Hawk.get("syncLike"))
        assertEquals("w06", Hawk.get("syncDislike"))

        F.bgLikeSync(GlobalScope)
        // Once the server answers, both strings are emptied and the server holds w05 alone: the
        // like was added and w06 removed.
        waitFor { Hawk.get("syncLike", "x").isEmpty() && Hawk.get("syncDislike", "x").isEmpty() }
        assertEquals(listOf("w05"), standInLikes("g-sync"))
    }

    @Test
    fun likesPagingEndsAfterExactlyFullPage() {
        // Exactly 30 likes fill the first page, so a trailing item follows them (31 in all);
        // loading past it finds nothing, and the trailing item goes away, leaving 30 image cells.
        Hawk.put("allLikes", (1..30).joinToString(",") { "w%02d".format(it) })
        val list = likesList()
        waitFor { list.adapter?.itemCount == 31 }
        list.smoothScrollToPosition(30)
        waitFor { list.adapter!!.itemCount == 30 }
        assertEquals(List(30) { 0 }, types(list))
    }

    @Test
    fun likesUseCachedDataLeaveOutUnknownIdsAndReloadAfterFailure() {
        // w01 is cached, w99 is unknown to the server and w02 is neither; with the server down,
        // the list shows only the reload cell, not the cached w01 alone.
        Hawk.put("allLikes", "w01,w99,w02")
        Hawk.put(F.data("w01"), image("w01"))
        Backend.stub.stop()
        val list = try {
            likesList().also { list -> waitFor { list.adapter?.let { types(list) } == listOf(2) } }
        } finally {
            Backend.stub.restart()
        }

        // After the restart, reload shows two images: w99 is left out and never cached, while w02
        // is fetched and cached.
        cell(list, 0).itemView.findViewById<View>(R.id.holder_reload_button).performClick()
        waitFor { list.adapter!!.itemCount == 2 && types(list) == listOf(0, 0) }
        assertTrue(Hawk.contains(F.data("w02")) && !Hawk.contains(F.data("w99")))
        // Cached images are shown as liked and in the stored order, newest first.
        cell(list, 1).itemView.findViewById<View>(R.id.holder_image_card).performClick()
        val opened = shadowOf(list.context as ActivityLikes).nextStartedActivity.getStringExtra("wallpaper")!!
        assertTrue(opened, opened.contains("\"_id\":\"w01\"") && opened.contains("\"like\":true"))
    }

    @Test
    fun feedsMarkStoredLikes() {
        Hawk.put(F.fav("w45"), true)
        val main = mainScreen()
        main.onMenuItemClick(main.findViewById<MaterialSearchBar>(R.id.search_bar).menu.menu.findItem(R.id.search_menu_latest))
        val feed = homeFeed(main)
        // Taps the card at position and returns the wallpaper JSON of the activity it started, or
        // an empty string if none started.
        fun opened(position: Int): String {
            cell(feed, position).itemView.findViewById<View>(R.id.holder_image_card)?.performClick()
            return shadowOf(main).nextStartedActivity?.getStringExtra("wallpaper").orEmpty()
        }
        // Retries until position 1 holds w45, since the feed may still show its earlier contents;
        // each try taps the card again.
        waitFor { opened(1).contains("\"_id\":\"w45\"") }
        assertEquals(R.drawable.vd_heart, heart(cell(feed, 1), R.id.holder_image_like_vd))
        // w44 has no fav key, so it gets the outline heart and its JSON says like is false.
        assertEquals(R.drawable.vd_heart_outline, heart(cell(feed, 2), R.id.holder_image_like_vd))
        assertTrue(opened(2).contains("\"_id\":\"w44\"") && opened(2).contains("\"like\":false"))
    }
}
