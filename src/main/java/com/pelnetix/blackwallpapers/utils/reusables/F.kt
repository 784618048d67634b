/*
 * Gathers app-wide helpers around the Hawk store: the token and user fields, per-image like keys,
 * and two comma-joined id lists of likes and dislikes still to be sent to the server. addSyncLike
 * and addSyncDislike keep those pending lists disjoint, and keep ALL_LIKES and the cached image
 * data in step. bgLikeSync later clears only what was pending when it started. contentMapLikes and
 * contentMapAds shape feed lists for adapters. The remaining helpers build backend image
 * addresses, turn exceptions into ObjectIssue, and wrap theme, install-source, cache and display
 * queries.
 */
package com.pelnetix.blackwallpapers.utils.reusables

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Build
import android.text.format.Formatter
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk
import com.pelnetix.blackwallpapers.auth.AuthSheet
import com.pelnetix.blackwallpapers.network.controller.CtrlUser
import com.pelnetix.blackwallpapers.objects.ObjectAd
import com.pelnetix.blackwallpapers.objects.ObjectError
import com.pelnetix.blackwallpapers.objects.ObjectImage
import com.pelnetix.blackwallpapers.objects.ObjectIssue
import com.pelnetix.blackwallpapers.ui.App
import com.pelnetix.blackwallpapers.utils.handlers.HandlerAd
import com.pelnetix.blackwallpapers.utils.handlers.HandlerBilling
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

/**
 * App-wide functions: stored keys, image addresses, likes, theme and device helpers.
 */
object F {

    /**
     * With no stored token this returns an empty string, not null.
     */
    fun token(): String = Hawk.get(TOKEN, "")

    /**
     * Key of the stored like flag of an image.
     */
    fun fav(id: String) = "fav_$id"

    /**
     * Key of the cached image data of a liked image.
     */
    fun data(id: String) = "data_$id"

    /**
     * Both flags are always written into the query, for example "?thumbnail=true&original=false".
     */
    fun imageUrl(pathImg: String, thumbnail: Boolean = false, original: Boolean = false) =
        "$BACKEND_URL/images/$pathImg?thumbnail=$thumbnail&original=$original"

    fun largeUrl(path: String) = "$BACKEND_URL/images/$path?w=1080"

    fun thumbnailUrl(path: String) = "$BACKEND_URL/images/$path?w=400"

    /**
     * A server error travels as ObjectError JSON in the message; anything else keeps its own
     * message.
     */
    fun handleException(exception: Exception, route: Int, logs: Boolean = true): ObjectIssue {
        // The route number is logged first, so a failure can be traced to its call site even when
        // the message is replaced.
        if (logs) loge("$route: $exception")
        val message = try {
            // If the message is not JSON, Gson throws. If the message is null, fromJson gives null
            // and reading .message throws. Either way the catch below takes over.
            Gson().fromJson(exception.message, ObjectError::class.java).message
        } catch (e: Exception) {
            // A message such as "timeout" is kept as it is. A null message falls back to the
            // exception's toString.
            exception.message ?: exception.toString()
        }
        // The returned issue always carries false, whatever the failure.
        return ObjectIssue(false, route, message)
    }

    /**
     * Order and count are kept. The like flag depends only on whether the fav key exists, not on
     * its stored value.
     */
    fun contentMapLikes(list: List<ObjectImage>): List<ObjectImage> =
        list.map { it.copy(like = Hawk.contains(fav(it._id))) }

    /**
     * Puts a native ad slot after every tenth image, unless ads are off or the user is Pro.
     */
    fun contentMapAds(list: List<ObjectImage>): List<Any> {
        // Any one of the three conditions returns the input list unchanged, so no ad objects are
        // added.
        if (!Firebase.remoteConfig.getBoolean(REMOTE.showAds) || !Firebase.remoteConfig.getBoolean(REMOTE.showAdNative) || HandlerBilling.purchased()) return list
        val mapped = mutableListOf<Any>()
        list.forEachIndexed { i, image ->
            mapped.add(image)
            // i % 10 == 9 places an ad after images 9, 19, 29 and so on. For 25 images, the result
            // holds 27 items, with ads at positions 10 and 21.
            if (i % 10 == 9) mapped.add(ObjectAd(HandlerAd.getAd()))
        }
        return mapped
    }

    fun addSyncLike(id: String, image: ObjectImage) {
        // Adding to one pending list and removing from the other keeps an id in at most one of
        // them. The last action before a sync wins.
        Hawk.put(SYNC_LIKE, plusId(Hawk.get(SYNC_LIKE, ""), id))
        Hawk.put(SYNC_DISLIKE, minusIds(Hawk.get(SYNC_DISLIKE, ""), id))
        Hawk.put(ALL_LIKES, plusId(Hawk.get(ALL_LIKES, ""), id))
        // The image is cached under data(id) with its like set, so the liked list can be shown
        // without fetching it.
        Hawk.put(data(id), image.copy(like = true))
    }

    fun addSyncDislike(id: String, image: ObjectImage) {
        Hawk.put(SYNC_DISLIKE, plusId(Hawk.get(SYNC_DISLIKE, ""), id))
        Hawk.put(SYNC_LIKE, minusIds(Hawk.get(SYNC_LIKE, ""), id))
        val likes = minusIds(Hawk.get(ALL_LIKES, ""), id)
        // The key is deleted rather than stored as an empty string once the last like goes.
        if (likes.isEmpty()) Hawk.delete(ALL_LIKES) else Hawk.put(ALL_LIKES, likes)
        Hawk.delete(data(id))
    }

    /**
     * The id is removed before it is appended, so it never appears twice and moves to the end. For
     * example, "a,b" plus "a" gives "b,a", and "" plus "x" gives "x".
     */
    private fun plusId(ids: String, id: String) = (minusIds(ids, id).split(",") + id).filter { it.isNotEmpty() }.joinToString(",")

    private fun minusIds(ids: String, remove: String) =
        ids.split(",").filter { it.isNotEmpty() && it !in remove.split(",") }.joinToString(",")

    /**
     * Sends the pending likes and dislikes; once the server has them, only the ids sent are
     * cleared.
     */
    fun bgLikeSync(scope: CoroutineScope) {
        // Both lists are read before the coroutine starts. They are the snapshot that is cleared
        // after a successful sync.
        val like = Hawk.get(SYNC_LIKE, "")
        val dislike = Hawk.get(SYNC_DISLIKE, "")
        // Nothing is launched without a token or when both lists are empty.
        if (!Hawk.contains(TOKEN) || (like.isEmpty() && dislike.isEmpty())) return
        scope.launch {
            try {
                CtrlUser.syncLikes()
                // Only the snapshot's ids are removed. An id liked while the request was running
                // stays pending, for example a snapshot of "a" and a current list of "a,b" leaves
                // "b".
                Hawk.put(SYNC_LIKE, minusIds(Hawk.get(SYNC_LIKE, ""), like))
                Hawk.put(SYNC_DISLIKE, minusIds(Hawk.get(SYNC_DISLIKE, ""), dislike))
            } catch (e: Exception) {
                // On failure both lists stay as they were, so the next call retries them.
                handleException(e, ERROR.SYNC_LIKES)
            }
        }
    }

    /**
     * The theme pref defaults to "system". Any value other than "light" or "dark" follows the
     * system setting.
     */
    fun nightMode() = nightMode(prefs.getString("prefsTheme", "system")!!)

    fun nightMode(value: String) = AppCompatDelegate.setDefaultNightMode(
        when (value) {
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
    )

    /**
     * True only for a copy installed by the Play store.
     */
    fun verifyInstallerId(context: Context): Boolean {
        val installer = try {
            // From Android R on, the install source API is used. Older versions use the deprecated
            // installer query.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            else @Suppress("DEPRECATION") context.packageManager.getInstallerPackageName(context.packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            // An unknown package counts as no installer, so the check returns false.
            null
        }
        return installer == "com.android.vending"
    }

    /**
     * The drawer header's title and subtitle.
     */
    fun header(): Pair<String, String> =
        if (Hawk.contains(TOKEN)) Pair(Hawk.get(USER_NAME, ""), Hawk.get(USER_EMAIL, ""))
        else Pair("Nightframe", "Login to keep your favourites")

    fun authSheet(context: Context) {
        // The context must be an AppCompatActivity, or the cast throws.
        AuthSheet().show((context as AppCompatActivity).supportFragmentManager, "auth")
    }

    fun shareApp(activity: AppCompatActivity) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, "Nightframe: https://play.google.com/store/apps/details?id=${activity.packageName}")
        activity.startActivity(Intent.createChooser(intent, "Share Nightframe"))
    }

    fun appCache(context: Context, callback: (String?) -> Unit) {
        // Files are summed recursively in the internal cache and, when present, the external
        // cache. The callback runs synchronously on the calling thread.
        val size = listOfNotNull(context.cacheDir, context.externalCacheDir).sumOf { dir -> dir.walk().filter(File::isFile).sumOf { it.length() } }
        callback(Formatter.formatShortFileSize(context, size))
    }

    fun deleteCache(context: Context) {
        // The contents of each cache directory are deleted recursively, but the directories
        // themselves stay.
        listOfNotNull(context.cacheDir, context.externalCacheDir).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    }

    /**
     * Case is folded first, so "JPEG" becomes "jpg" and "PNG" becomes "png".
     */
    fun formatNormalize(format: String) = if (format.lowercase() == "jpeg") "jpg" else format.lowercase()

    fun displayDimensions(): Point = App.context.resources.displayMetrics.let { Point(it.widthPixels, it.heightPixels) }

    fun getStatusBarHeight(context: Context): Int {
        // A lookup that finds no resource returns 0, and so does this method.
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /**
     * Counts applies and downloads; the wallpaper screen spaces its interstitial by this count.
     */
    fun increaseApplyDownload() {
        // The counter starts from 0, so the first call stores 1.
        Hawk.put(APPLY_DOWNLOAD, Hawk.get(APPLY_DOWNLOAD, 0) + 1)
    }
}
