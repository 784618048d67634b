/*
 * Applies bitmaps as the system wallpaper through WallpaperManager, choosing home, lock or both by
 * flag, and can instead hand an image to another app through the system chooser. autoWallpaper
 * runs in the caller's coroutine scope. It first cancels the previously scheduled periodic
 * AutoWallpaper work by the id kept in Hawk, then enqueues a new request built from the current
 * prefs. Finally it records the new id and marks the status on, both in prefs and in
 * AUTO_WALL_STATUS.
 */
package com.pelnetix.blackwallpapers.utils.handlers

import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.orhanobut.hawk.Hawk
import com.pelnetix.blackwallpapers.ui.App
import com.pelnetix.blackwallpapers.utils.reusables.AUTO_WALL
import com.pelnetix.blackwallpapers.utils.reusables.AUTO_WALLPAPER
import com.pelnetix.blackwallpapers.utils.reusables.AUTO_WALL_STATUS
import com.pelnetix.blackwallpapers.utils.reusables.prefs
import com.pelnetix.blackwallpapers.utils.reusables.putAny
import com.pelnetix.blackwallpapers.workers.AutoWallpaper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.TimeUnit

object HandlerWallpaper {

    fun setHomescreen(bitmap: Bitmap, toast: Boolean = true, context: Context = App.context) =
        set(bitmap, WallpaperManager.FLAG_SYSTEM, "homescreen", toast, context)

    fun setLockscreen(bitmap: Bitmap, toast: Boolean = true, context: Context = App.context) =
        set(bitmap, WallpaperManager.FLAG_LOCK, "lockscreen", toast, context)

    fun setLockAndHomescreen(bitmap: Bitmap, toast: Boolean = true, context: Context = App.context) =
        set(bitmap, WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK, "homescreen & lockscreen", toast, context)

    private fun set(bitmap: Bitmap, which: Int, name: String, toast: Boolean, context: Context) {
        // A null crop hint uses the whole bitmap. setBitmap can throw, and the exception reaches
        // the caller before any toast is shown.
        WallpaperManager.getInstance(context).setBitmap(bitmap, null, true, which)
        if (toast) HandlerToast.success("Wallpaper set on $name")
    }

    /**
     * Hands the image to the system's own "set as" choice.
     */
    fun system(activity: AppCompatActivity, bitmap: Bitmap, name: String, format: String) {
        @Suppress("DEPRECATION")
        val uri = Uri.parse(MediaStore.Images.Media.insertImage(activity.contentResolver, bitmap, name, null))
        val intent = Intent(Intent.ACTION_ATTACH_DATA).setDataAndType(uri, "image/$format").putExtra("mimeType", "image/$format")
        // Without the read grant, the app picked in the chooser could not open the MediaStore
        // entry.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(intent, "Set as"))
    }

    /**
     * Replaces the periodic auto-wallpaper work with one built from the auto-wallpaper prefs; its
     * first run changes the wallpaper at once. The work id is kept under "autoWallpaper".
     */
    fun autoWallpaper(context: Context, scope: CoroutineScope) {
        scope.launch {
            val workManager = WorkManager.getInstance(context)
            // The old work is cancelled before the new request is enqueued, so at most one
            // schedule stays active. With nothing stored, there is nothing to cancel.
            Hawk.get<String?>(AUTO_WALLPAPER, null)?.let { workManager.cancelWorkById(UUID.fromString(it)) }
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(if (prefs.getBoolean(AUTO_WALL.autoWifi, false)) NetworkType.UNMETERED else NetworkType.CONNECTED)
                .setRequiresDeviceIdle(prefs.getBoolean(AUTO_WALL.autoIdle, false))
                .build()
            // autoFreq is stored as a string of minutes. For example, "60" gives a 60-minute
            // period. A value that does not parse as a number throws inside the launched
            // coroutine.
            val request = PeriodicWorkRequestBuilder<AutoWallpaper>(prefs.getString(AUTO_WALL.autoFreq, "1440")!!.toLong(), TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
            workManager.enqueue(request)
            // A new request always has a new id, so this overwrites the cancelled one. Tests
            // compare the old and new ids to see that rescheduling happened.
            Hawk.put(AUTO_WALLPAPER, request.id.toString())
            putAny(prefs, AUTO_WALL.autoStatus, true)
            // Screens observing AUTO_WALL_STATUS see the schedule as on without rereading prefs.
            AUTO_WALL_STATUS.value = true
        }
    }
}
