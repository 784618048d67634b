/*
 * Top-level string constants that can be used without a qualifier. The first block holds camelCase
 * keys and the second holds short lowercase words. No two constants share a value, so comparing
 * values always tells them apart.
 */
package com.pelnetix.blackwallpapers.utils.reusables

const val APP_OPENED = "appOpened"
const val PRIVACY_ACCEPTED = "privacyAccepted"
const val APPLY_DOWNLOAD = "applyDownload"
const val ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID"
const val POPUP_HD = "popupHd"
const val LOCKSCREEN = "lockscreen"
const val SYSTEM_WALL = "systemWall"
const val HOMESCREEN = "homescreen"
const val HOME_LOCK_SCREEN = "homeLockScreen"
const val SKIP = "skip"
const val SHOW_INFO = "showInfo"
const val CATEGORY_NOTIFICATION = "categoryNotification"
const val RATING_SHOWN = "ratingShown"
/**
 * ALL_LIKES and ALL_LIKES_DATA are separate keys despite the shared prefix, as are NIGHT_MODE and
 * NIGHT_MODE_SYSTEM.
 */
const val ALL_LIKES = "allLikes"
const val NIGHT_MODE_SYSTEM = "nightModeSystem"
const val NIGHT_MODE = "nightMode"
const val ALL_LIKES_DATA = "allLikesData"
const val SYNC_LIKE = "syncLike"
const val SYNC_DISLIKE = "syncDislike"
const val UNSYNC = "unsync"
const val USER_ID = "userId"
const val USER_GID = "userGid"
const val USER_NAME = "userName"
const val USER_EMAIL = "userEmail"
/**
 * A separate key from every value in the AUTO_WALL object.
 */
const val AUTO_WALLPAPER = "autoWallpaper"
const val WALL_SCREEN = "wallScreen"

const val WALLPAPER = "wallpaper"
const val LIMIT = "limit"
const val ID = "id"
const val TITLE = "title"
const val RANDOM = "random"
const val LATEST = "latest"
const val TOKEN = "token"
const val NAME = "name"
const val TAG = "tag"
