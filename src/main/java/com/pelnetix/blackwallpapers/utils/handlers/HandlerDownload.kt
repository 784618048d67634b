/*
 * Saves a remote image to device storage in one of three ways, each using the image URL built with
 * thumbnail = true. downloadManager hands the URL to the system DownloadManager and records the
 * returned id in DOWNLOADS. downloadQ fetches the bitmap itself and writes it through MediaStore
 * as a pending entry, then publishes that entry. wallpaper writes the bitmap as JPEG into the
 * public Pictures directory and passes the file to its callback. The first two run on GlobalScope
 * and show their toasts on the main thread through onMain.
 */
package com.pelnetix.blackwallpapers.utils.handlers

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import com.pelnetix.blackwallpapers.ui.App
import com.pelnetix.blackwallpapers.utils.reusables.DOWNLOADS
import com.pelnetix.blackwallpapers.utils.reusables.DOWNLOAD_PATH
import com.pelnetix.blackwallpapers.utils.reusables.ERROR
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.onMain
import com.pelnetix.blackwallpapers.utils.reusables.toFileUri
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object HandlerDownload {

    fun downloadManager(path: String, name: String) {
        val downloadManager = App.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val url = Uri.parse(F.imageUrl(pathImg = path, thumbnail = true))
        val request: DownloadManager.Request = DownloadManager.Request(url)
        // The name is appended as given, so it must already carry its file extension.
        val destination = (DOWNLOAD_PATH + "/$name").toFileUri()

        // The function returns before enqueue runs, so the caller never learns the id or whether
        // the request failed.
        GlobalScope.launch {
            request
                .setTitle(name)
                .setDescription("Downloading image from WallUp")
                .setDestinationUri(destination)
                .setVisibleInDownloadsUi(true)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .allowScanningByMediaScanner()
            try {
                val id =downloadManager.enqueue(request)
                // An id is added only after enqueue succeeds, so DOWNLOADS holds only requests the
                // DownloadManager accepted.
                DOWNLOADS.add(id)
                onMain {
                    HandlerToast.info("downloading image")
                }
            }catch (e: Exception){
                // A failure here goes to F.handleException as well as a toast, unlike downloadQ,
                // which only prints it.
                F.handleException(e, ERROR.DOWNLOADING)
                onMain {
                    HandlerToast.error( "issue downloading image")
                }
            }
        }

    }

    fun downloadQ(path: String, name: String, format: String){

        GlobalScope.launch {
            // RELATIVE_PATH, IS_PENDING and VOLUME_EXTERNAL_PRIMARY exist only from API 29, so
            // this path needs that level.
            HandlerImage.fetchImageBitmapWallpaper(App.context,F.imageUrl(pathImg = path, thumbnail = true)) {bitmap ->
                if (bitmap!=null){
                    try {
                        val values = ContentValues()
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, name)
                        // "png" gives image/png and PNG bytes, and any other value, even an
                        // empty one, gives image/jpeg and JPEG bytes.
                        if (format == "png"){
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                        }else{
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                        }
                        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/SampleStudio/")
                        // While IS_PENDING is 1, other apps cannot see the half-written entry.
                        values.put(MediaStore.Images.Media.IS_PENDING, 1)

                        val uri = App.context.contentResolver.insert(
                            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                            values
                        )
                        // A null result from insert throws at uri!! and lands in the catch, which
                        // shows the save error toast.
                        App.context.contentResolver.openOutputStream(uri!!).use { stream ->
                            bitmap.compress(if (format == "png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, stream)
                        }

                        // Clearing first makes the update change only IS_PENDING instead of
                        // writing the name, type and path again.
                        values.clear()
                        values.put(MediaStore.Images.Media.IS_PENDING, 0)
                        // Setting IS_PENDING back to 0 publishes the finished image.
                        App.context.contentResolver.update(uri, values, null, null)

                        onMain {
                            HandlerToast.success("Wallpaper downloaded", Toast.LENGTH_SHORT)
                        }
                    }catch (e: Exception){
                        e.printStackTrace()
                        onMain {
                            HandlerToast.error( "error saving wallpaper")
                        }
                    }
                }else{
                    onMain {
                        HandlerToast.error( "error downloading wallpaper")
                    }
                }
            }
        }


    }

    /**
     * Runs on the caller's thread and always writes JPEG bytes, whatever extension the name has.
     */
    fun wallpaper(path: String, name: String, callback: (file: File) -> Unit){
        // Stores the image in the public Pictures directory
        // and hands the written file to the callback
        fun storeImage(data: Bitmap?, filename: String) {
            val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()
            val file = File(root, filename)
            // An existing file with the same name is overwritten.
            val fOut = FileOutputStream(file)
            data?.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
            fOut.close()
            // The stream is closed before the callback, so it receives a fully written file.
            callback(file)
        }

        // A null bitmap is dropped silently, and the callback never runs.
        HandlerImage.fetchImageBitmap(App.context, F.imageUrl(pathImg = path, thumbnail = true)){ bitmap ->
            if (bitmap!=null) storeImage(bitmap,name)
        }

    }

}
