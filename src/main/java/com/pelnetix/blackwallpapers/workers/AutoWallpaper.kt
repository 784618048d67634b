/*
 * Background work that downloads one image and applies it as wallpaper according to the autoApply
 * preference. startWork wraps the callback-based fetch in a ListenableFuture: wallpaperUrl picks
 * the source from prefs and Hawk, and fetchImageBitmapNew delivers a bitmap or null. The completer
 * then finishes with success once the image is applied, or with retry when no bitmap arrives.
 */
package com.pelnetix.blackwallpapers.workers

import android.app.WallpaperManager
import android.content.Context

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

import com.pelnetix.blackwallpapers.utils.handlers.HandlerImage
import com.pelnetix.blackwallpapers.utils.handlers.HandlerToast
import com.pelnetix.blackwallpapers.utils.handlers.HandlerWallpaper
import com.pelnetix.blackwallpapers.utils.reusables.BACKEND_URL
import com.pelnetix.blackwallpapers.utils.reusables.onMain
import com.pelnetix.blackwallpapers.utils.reusables.prefs
import com.google.common.util.concurrent.ListenableFuture
import com.orhanobut.hawk.Hawk

class AutoWallpaper(private val appContext: Context, workerParams: WorkerParameters) :
    ListenableWorker(appContext, workerParams) {
    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer ->
            HandlerImage.fetchImageBitmapNew(appContext, wallpaperUrl()) {
                // A null bitmap skips both applying the image and the toast, and returns retry so
                // that WorkManager can run the job again.
                it?.let { image ->
                    when (prefs.getString("autoApply", "homescreen")) {
                        "homescreen" -> {
                            HandlerWallpaper.setHomescreen(image, false, appContext)
                        }
                        "lockscreen" -> {
                            HandlerWallpaper.setLockscreen(image, false,appContext)
                        }
                        "both" -> {
                            WallpaperManager.getInstance(appContext).setBitmap(image)
                            HandlerWallpaper.setLockscreen(image, false,appContext)
                        }
                    }
                    onMain { HandlerToast.success("Wallpaper Changed") }
                    completer.set(Result.success())
                } ?: completer.set(Result.retry())
            }
        }
    }

    private fun wallpaperUrl(): String {
        // Priority order: the stored userId's liked images when autoFav is on, otherwise the saved
        // autoCats categories, otherwise a random image.
        return if (prefs.getBoolean("autoFav", false)) {
            "$BACKEND_URL/assets/image/likes/user/" + Hawk.get<Any>("userId")
        } else if (Hawk.contains("autoCats")) {
            "$BACKEND_URL/assets/image/category?categories=" + (Hawk.get<Any>("autoCats"))
        } else "$BACKEND_URL/assets/image/random"
    }
}
