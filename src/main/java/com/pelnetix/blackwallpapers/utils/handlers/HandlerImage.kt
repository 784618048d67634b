package com.pelnetix.blackwallpapers.utils.handlers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.pelnetix.blackwallpapers.utils.reusables.onMain
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

object HandlerImage {
    private val client = OkHttpClient()

    /**
     * Loads the image into the view; a view rebound to another address meanwhile keeps its new
     * image.
     */
    fun fetchAndSetImage(url: String, imageView: ImageView) {
        imageView.tag = url
        fetchImageBitmap(imageView.context, url) { bitmap ->
            onMain { if (bitmap != null && imageView.tag == url) imageView.setImageBitmap(bitmap) }
        }
    }

    /**
     * Downloads and decodes the image off the main thread; the callback gets null on any failure
     * and runs on that background thread.
     */
    fun fetchImageBitmap(context: Context, url: String, callback: (Bitmap?) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            val bitmap = try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (response.isSuccessful) response.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } else null
                }
            } catch (e: Exception) {
                null
            }
            callback(bitmap)
        }
    }

    fun fetchImageBitmapNew(context: Context, url: String, callback: (Bitmap?) -> Unit) = fetchImageBitmap(context, url, callback)

    fun fetchImageBitmapWallpaper(context: Context, url: String, callback: (Bitmap?) -> Unit) = fetchImageBitmap(context, url, callback)
}
