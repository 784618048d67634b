/*
 * Process-wide state shared across the app: plain flags, shared lists for downloads and billing
 * results, and Live holders seeded with default values. The values live in static fields, so they
 * last only as long as the process and start from these defaults on each launch. Every property
 * except BACKEND_URL is set once; BACKEND_URL is a getter that reads the system property again on
 * each access.
 */
package com.pelnetix.blackwallpapers.utils.reusables

import android.graphics.Bitmap
import android.os.Environment

import com.android.billingclient.api.SkuDetails
import com.pelnetix.blackwallpapers.objects.ObjectCategoryWallpaper

import java.util.ArrayList

var ADMOB_READY = false
var OPENED_WALLPAPER_SCREEN = false
val PLAY_BASE_64 = "YOUR_PLAY_BASE64_PUBLIC_KEY"
val WALLPAPER_THUMBNAIL: Bitmap? = null
/**
 * Computed once, when this file's properties are first used: the external storage root plus
 * "/Pelnetix".
 */
val DOWNLOAD_PATH: String = Environment.getExternalStorageDirectory().path + "/Pelnetix"
/**
 * Each of these lists is a single shared instance, so a change made by one caller is seen by all
 * the others.
 */
val DOWNLOADS: MutableList<Long> = ArrayList()
val SKU_INAPP_RESULT: MutableList<SkuDetails> = ArrayList()
val SKU_SUBS_RESULT: MutableList<SkuDetails> = ArrayList()
var BILLING_UNAVAILABLE = false
val AUTO_WALL_STATUS: Live<Boolean> = Live(false)
val DISMISS_PROGRESS_DIALOG: Live<Boolean> = Live(false)
/**
 * HIDE_PRO_DRAWER and SHOW_PRO are var, so the holder itself can be replaced, and code still
 * holding the old Live object will not see the new one.
 */
var HIDE_PRO_DRAWER: Live<Boolean> = Live(false)
var SHOW_PRO: Live<Boolean> = Live(false)
var DEBUG_NETWORK_DELAY: Long = 0
val CATEGORIES: MutableList<ObjectCategoryWallpaper> = ArrayList<ObjectCategoryWallpaper>()
val AUTO_WIFI: Live<Boolean> = Live(false)
val AUTO_IDLE: Live<Boolean> = Live(false)
/**
 * The frequency is held as a string rather than a number, so readers must parse it before using
 * it.
 */
val AUTO_FREQ: Live<String> = Live("1440")
val AUTO_STATUS: Live<Boolean> = Live(false)
/**
 * The backend's base address; the "nightframe.backend" system property points it elsewhere.
 */
val BACKEND_URL: String get() = System.getProperty("nightframe.backend") ?: "https://backend.example"
