/*
 * Shows one wallpaper, parsed from the JSON in the intent extra "wallpaper". It loads the image as
 * the screen background and fills a draggable bottom sheet with the size, format and author, the
 * category and tag lists, and a similar-wallpapers list that is fetched once and then cached in
 * Hawk. The sheet has three actions. HD preview loads the full-size image. Download and apply both
 * pass premium and free-user checks, and may first show an interstitial ad; the ad's dismiss
 * callback uses adContinue to resume the action that was interrupted. Apply records its target in
 * setWallpaperType, and wallpaperStart later fills bitmap for applyWallpaper to use. On the first
 * visit a tap-target tour runs, followed by an HD hint popup; the Hawk keys "showInfo" and
 * "popupHd" make these appear only until they are completed.
 */
package com.pelnetix.blackwallpapers.ui.activities

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.format.Formatter
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.network.controller.CtrlActions
import com.pelnetix.blackwallpapers.network.controller.CtrlImage
import com.pelnetix.blackwallpapers.objects.ObjectImage
import com.pelnetix.blackwallpapers.objects.ObjectScreen
import com.pelnetix.blackwallpapers.objects.ObjectTags
import com.pelnetix.blackwallpapers.ui.adapters.AdapterCategorySmall
import com.pelnetix.blackwallpapers.ui.adapters.AdapterSimilar
import com.pelnetix.blackwallpapers.ui.adapters.AdapterTags
import com.pelnetix.blackwallpapers.utils.handlers.HandlerBilling
import com.pelnetix.blackwallpapers.utils.handlers.HandlerDialog
import com.pelnetix.blackwallpapers.utils.handlers.HandlerDownload
import com.pelnetix.blackwallpapers.utils.handlers.HandlerImage
import com.pelnetix.blackwallpapers.utils.handlers.HandlerToast
import com.pelnetix.blackwallpapers.utils.handlers.HandlerWallpaper
import com.pelnetix.blackwallpapers.utils.reusables.Colors
import com.pelnetix.blackwallpapers.utils.reusables.DISMISS_PROGRESS_DIALOG
import com.pelnetix.blackwallpapers.utils.reusables.ERROR
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.OPENED_WALLPAPER_SCREEN
import com.pelnetix.blackwallpapers.utils.reusables.color
import com.pelnetix.blackwallpapers.utils.reusables.dpToPx
import com.pelnetix.blackwallpapers.utils.reusables.gone
import com.pelnetix.blackwallpapers.utils.reusables.hide
import com.pelnetix.blackwallpapers.utils.reusables.logd
import com.pelnetix.blackwallpapers.utils.reusables.onMain
import com.pelnetix.blackwallpapers.utils.reusables.prefs
import com.pelnetix.blackwallpapers.utils.reusables.show
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetSequence
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk

import io.reactivex.disposables.CompositeDisposable

import java.util.Locale

import kotlinx.android.synthetic.main.activity_wallpaper.*
import kotlinx.android.synthetic.main.bottom_sheet_wallpaper.*
import kotlinx.android.synthetic.main.popup_hd.view.*
import kotlinx.coroutines.launch

import org.sourcei.android.permissions.Permissions

class ActivityWallpaper : AppCompatActivity(R.layout.activity_wallpaper),
    View.OnClickListener {

    /**
     * The HD hint popup. popupShow dismisses any earlier one before making a new one, so at most
     * one is tracked; expanding the sheet and onDestroy also dismiss it.
     */
    internal var popupMessage: PopupWindow? = null

    /**
     * Read once in onCreate from the remote config key "premium". When it is false, the premium
     * badge stays hidden and both download and apply skip every purchase and limit check.
     */
    private var premiumFeature: Boolean = false
    /**
     * Non-null only between a successful load and the moment the ad is shown, so this activity
     * shows at most one interstitial.
     */
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Tells the ad's dismiss callback what to resume: 0 resumes downloadStart, any other value
     * (wallpaper() sets 1) resumes wallpaperStart. It is set right after show(), and the callback
     * reads it once the user closes the ad.
     */
    private var adContinue: Int = 0

    private val disposable = CompositeDisposable()

    /**
     * Assigned in onCreate before bottomSheetInit, because info() and every later action read it.
     */
    private lateinit var objectImage: ObjectImage
    private lateinit var adapterCategorySmall: AdapterCategorySmall
    /**
     * Only initialised when the wallpaper arrives with tags, which is why screen() checks
     * isInitialized before using it.
     */
    private lateinit var adapterTags: AdapterTags

    /**
     * Filled by preview() and by wallpaperStart(); applyWallpaper reads it only after
     * wallpaperStart has assigned it.
     */
    lateinit var bitmap: Bitmap

    /**
     * Holds the target chosen in the apply dialog. It stays empty until wallpaper() runs, and any
     * value other than the four strings handled in applyWallpaper applies nothing.
     */
    private var setWallpaperType: String = ""

    /**
     * Assigned in bottomSheetInit. onBackPressed, popupShow and the tap-target listener all read
     * it, so they depend on onCreate having run first.
     */
    internal lateinit var bottomSheetBehavior: BottomSheetBehavior<RelativeLayout>


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pushes the top controls down by the status bar height, because onResume makes the layout
        // draw under the status bar.
        val params = activity_wallpaper_layout_2.layoutParams as RelativeLayout.LayoutParams
        params.setMargins(0, F.getStatusBarHeight(this), 0, 0)
        activity_wallpaper_layout_2.layoutParams = params

        F.nightMode()
        // The ad request starts before any action can be tapped, so an ad may already be loaded
        // when download or apply is pressed.
        interstitialAd()
        bannerAd()
        premiumFeature = Firebase.remoteConfig.getBoolean("premium")
        objectImage = Gson().fromJson(intent.extras?.getString("wallpaper"), ObjectImage::class.java)
        // Has to come after objectImage is parsed, since info() inside it reads the image fields.
        bottomSheetInit() //setup bottom sheet
        // With the preference missing or set to "low", F.largeUrl is used; any other stored value
        // uses the full F.imageUrl.
        val finalUrl =
            if (prefs.getString("prefsQuality", "low") == "low") F.largeUrl(objectImage.path) else F.imageUrl(objectImage.path)
        show(bottom_sheet_wallpaper_progress)
        // The result is handled inside onMain because it touches views; a null bitmap leaves the
        // background unset and only shows an error toast.
        HandlerImage.fetchImageBitmap(this, finalUrl) { _bitmap ->
            onMain {
                gone(bottom_sheet_wallpaper_progress)
                if (_bitmap != null) {
                    activity_wallpaper_image.setImageBitmap(_bitmap) //setting wallpaper as background
                } else {
                    HandlerToast.error("fetching image failed")
                }
            }
        }

        //category and tags section
        adapterCategorySmall = AdapterCategorySmall(objectImage.category)
        bottom_sheet_wallpaper_recycler_category.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        bottom_sheet_wallpaper_recycler_category.adapter = adapterCategorySmall
        //tags
        if (objectImage.tags.isNotEmpty()) {
            adapterTags = AdapterTags(objectImage.tags.map {
                ObjectTags(it)
            })
            bottom_sheet_wallpaper_recycler_tags.layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            bottom_sheet_wallpaper_recycler_tags.adapter = adapterTags
        } else {
            gone(bottom_sheet_wallpaper_tags)
        }
        //screen calls
        screen()

        // The premium badge needs both the remote flag and the image's own premium field.
        if (premiumFeature) if (objectImage.premium) show(activity_wallpaper_premium)

        bottom_sheet_wallpaper_hd.setOnClickListener(this)
        bottom_sheet_wallpaper_download.setOnClickListener(this)
        bottom_sheet_wallpaper_apply.setOnClickListener(this)
        activity_wallpaper_back.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // In night mode the flags are reset to VISIBLE, which clears any light-status-bar flag. On
        // API 23 and up in day mode, LIGHT_STATUS_BAR gives dark status icons. Below API 23 that
        // flag does not exist, so the status bar is painted black instead.
        when {
            AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES -> window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_VISIBLE //dark theme
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> window?.statusBarColor = Colors.BLACK
        }
        // ORed in after the when, so the layout flags are added on top of whichever branch ran
        // rather than replacing it.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN //full screen
        // Runs on every resume; the "showInfo" key inside decides whether the tour or only the
        // popup hook is set up.
        tapTarget()
        OPENED_WALLPAPER_SCREEN = true
    }

    override fun onDestroy() {
        disposable.clear()
        popupMessage?.dismiss()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // A fully expanded sheet collapses first. Any other state, collapsed or half-expanded,
        // closes the screen.
        when (bottomSheetBehavior.state) {
            BottomSheetBehavior.STATE_EXPANDED -> {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
            else -> finish()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    @Suppress("NAME_SHADOWING")
    override fun onClick(v: View?) {
        when (v?.id) {
            bottom_sheet_wallpaper_hd.id -> preview()
            bottom_sheet_wallpaper_download.id -> download()
            // The Pro dialog blocks apply only when three things hold: the remote flag is on, the
            // image is premium and nothing has been purchased. In every other case the apply
            // dialog opens.
            bottom_sheet_wallpaper_apply.id -> {
                // If a Premium Wallpaper is selected and user is free, then inform user that the wallpaper is Premium
                if (premiumFeature) {
                    if (objectImage.premium) {
                        if (!HandlerBilling.purchased()) {
                            HandlerDialog.pro(this, "This is a Premium Wallpaper available only to Pro users")
                            return
                        }
                    }
                }
                // The dialog hands the chosen target string to wallpaper(), which stores it before
                // any ad or fetch starts.
                HandlerDialog.wallpaper(this){ wallpaper(it) }
            }
            activity_wallpaper_back.id -> finish()
        }
    }


    private fun bottomSheetInit() {
        bottomCollapseColor()
        info() //adding info data to bottom sheet
        // Makes onSlide's styling switch run once per drag instead of on every slide frame;
        // onStateChanged clears it when the sheet settles expanded or collapsed.
        var done = false
        bottomSheetBehavior = BottomSheetBehavior.from(bottom_sheet_wallpaper_layout)
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // A drag that begins while view_2 is INVISIBLE switches to expanded styling: black
                // status bar, dark icon tints, a colorPrimary background, and the HD popup closed
                // so it does not float over the sheet.
                if (bottom_sheet_wallpaper_view_2.visibility == View.INVISIBLE && !done) {
                    window.statusBarColor = Colors.BLACK
                    gone(bottom_sheet_wallpaper_view)
                    bottomExpandedColor()
                    done = true
                    bottom_sheet_wallpaper_layout.setBackgroundColor(ContextCompat.getColor(this@ActivityWallpaper, R.color.colorPrimary))
                    bottomSheetBehavior.isDraggable = true
                    if (popupMessage != null && popupMessage!!.isShowing) popupMessage!!.dismiss() //message popup
                } else if (bottom_sheet_wallpaper_view_2.visibility == View.VISIBLE && !done) {
                    window.statusBarColor = Color.TRANSPARENT
                    done = true
                }
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Settling expanded shows view_2, which selects the second branch of onSlide on
                // the next drag.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    done = false
                    show(bottom_sheet_wallpaper_view_2)
                    window.statusBarColor = Colors.BLACK
                }
                // Settling collapsed reverses the expanded styling: view_2 hidden, the first view
                // back, a transparent background and white tints over the image.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    done = false
                    hide(bottom_sheet_wallpaper_view_2)
                    show(bottom_sheet_wallpaper_view)
                    bottom_sheet_wallpaper_layout.setBackgroundColor(ContextCompat.getColor(this@ActivityWallpaper, android.R.color.transparent))
                    bottomCollapseColor()
                }
            }
        })
    }

    /**
     * White tints are used while the sheet sits transparently over the image. bottomExpandedColor
     * covers the same eight views, so switching between the two leaves none in the wrong colour.
     */
    internal fun bottomCollapseColor() {
        bottom_sheet_wallpaper_hd_vd.setColorFilter(color(this, R.color.white))
        bottom_sheet_wallpaper_download_vd.setColorFilter(color(this, R.color.white))
        bottom_sheet_wallpaper_apply_vd.setColorFilter(color(this, R.color.white))
        bottom_sheet_wallpaper_dimen.setTextColor(color(this, R.color.white))
        bottom_sheet_wallpaper_dimen_vd.setColorFilter(color(this, R.color.white))
        bottom_sheet_wallpaper_size.setTextColor(color(this, R.color.white))
        bottom_sheet_wallpaper_size_vd.setColorFilter(color(this, R.color.white))
        bottom_sheet_wallpaper_kink.backgroundTintList = ContextCompat.getColorStateList(this, R.color.white)
    }

    /**
     * Counterpart for the expanded sheet, drawn on colorPrimary, using colorTextPrimary on the
     * same eight views.
     */
    internal fun bottomExpandedColor() {
        bottom_sheet_wallpaper_hd_vd.setColorFilter(color(this, R.color.colorTextPrimary))
        bottom_sheet_wallpaper_download_vd.setColorFilter(color(this, R.color.colorTextPrimary))
        bottom_sheet_wallpaper_apply_vd.setColorFilter(color(this, R.color.colorTextPrimary))
        bottom_sheet_wallpaper_dimen.setTextColor(color(this, R.color.colorTextPrimary))
        bottom_sheet_wallpaper_dimen_vd.setColorFilter(color(this, R.color.colorTextPrimary))
        bottom_sheet_wallpaper_size.setTextColor(color(this, R.color.colorTextPrimary))
        bottom_sheet_wallpaper_size_vd.setColorFilter(color(this, R.color.colorTextPrimary))
        bottom_sheet_wallpaper_kink.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorTextPrimary)
    }

    private fun screen() {
        // lifecycleScope cancels the request when the activity is destroyed, so the views are not
        // touched after that point.
        lifecycleScope.launch {
            try {
                // Cached under "wallScreen_<id>". The first visit fetches from the server and
                // stores the result; later visits reuse the stored object without any network
                // call.
                val screen: ObjectScreen = if (Hawk.contains("wallScreen_${objectImage._id}")) {
                    Hawk.get("wallScreen_${objectImage._id}")
                } else {
                    CtrlImage.screen(objectImage._id).apply {
                        Hawk.put("wallScreen_${objectImage._id}", this)
                    }
                }
                // Replaces the intent's category list with the server's list.
                adapterCategorySmall.setNewData(screen.category)
                // the tags adapter only exists when the wallpaper came with tags
                if (::adapterTags.isInitialized) adapterTags.setNewData(screen.tags)

                // The first similar entry is dropped. With 3 entries, 2 are shown; with 1 entry,
                // nothing is left and the similar section stays as it was.
                if (screen.similar.isNotEmpty()) screen.similar.toMutableList().apply {
                    removeFirst()
                    if (isNotEmpty()) {
                        show(bottom_sheet_wallpaper_similar)
                        bottom_sheet_wallpaper_recycler_similar.layoutManager =
                            LinearLayoutManager(this@ActivityWallpaper, LinearLayoutManager.HORIZONTAL, false)
                        bottom_sheet_wallpaper_recycler_similar.adapter = AdapterSimilar(map { image ->
                            if (Hawk.contains(F.fav(image._id))) image.like = true
                            image
                        })
                    }
                }
            } catch (e: Exception) {
                // Any failure, from Hawk or the network, goes to F.handleException, and the
                // category and tag lists from the intent stay on screen.
                F.handleException(e, ERROR.WALLPAPER_SCREEN)
            }
        }

    }


    private fun popupShow() {
        val popupView = layoutInflater.inflate(R.layout.popup_hd, null)
        popupMessage?.dismiss()
        // 300dp wide, anchored to the bottom and raised by peekHeight so it sits just above the
        // collapsed sheet.
        popupMessage = PopupWindow(popupView, dpToPx(300), RelativeLayout.LayoutParams.WRAP_CONTENT)
        popupMessage!!.showAtLocation(activity_wallpaper_layout, Gravity.BOTTOM, 0, bottomSheetBehavior.peekHeight)
        popupView.popup_hd_ok.setOnClickListener {
            val checkbox: CheckBox = popupView.popup_hd_checkbox
            // Only a checked box stores "popupHd", which stops popupInit from registering again;
            // unchecked, OK just closes the popup.
            if (checkbox.isChecked) Hawk.put("popupHd", true)
            popupMessage?.dismiss()
        }
    }
    private fun popupInit() {
        if (!Hawk.contains("popupHd")) {
            // Fires whenever system UI visibility becomes 0, meaning all flags are cleared, and
            // the popup can therefore appear more than once.
            activity_wallpaper_layout.setOnSystemUiVisibilityChangeListener {
                if (it == 0) popupShow()
            }
        }
    }


    internal fun downloadStart() {
        // Counts the action before the download, like wallpaperStart does.
        F.increaseApplyDownload()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            HandlerToast.info("downloading wallpaper, please wait", Toast.LENGTH_SHORT)
            // From Android Q on, no permission prompt is needed. The file name is
            // "<wid>.<normalised format>", and the raw format is passed along too.
            HandlerDownload.downloadQ(objectImage.path, "${objectImage.wid}.${F.formatNormalize(objectImage.format)}", objectImage.format)
        } else {
            // Older versions must ask for storage permission first. This path always saves as
            // "<wid>.jpg" whatever the format, and the denied and granted results are checked
            // separately.
            Permissions.askWriteExternalStoragePermission(this) { denied, granted ->
                if (denied != null) HandlerToast.error("kindly provide storage permission")
                if (granted != null) HandlerDownload.downloadManager(objectImage.path, "${objectImage.wid}.jpg")
            }
        }
    }

    private fun download() {
        // When premiumFeature is off, or the user has purchased, the download starts straight
        // away. Free users are blocked from premium images, and for other images they are checked
        // against the server's download count.
        if (premiumFeature) {
            if (HandlerBilling.purchased()) {
                downloadStart()
            } else {
                when {
                    // Don't let unpaid users download premium wallpapers
                    objectImage.premium -> HandlerDialog.pro(this, "This is a Premium Wallpaper available only to Pro users")
                    else -> {
                        // A progress dialog covers the server call; DISMISS_PROGRESS_DIALOG closes
                        // it on both success and failure.
                        HandlerDialog.progress(this)
                        lifecycleScope.launch {
                            try {
                                val downloadLimit = CtrlActions.checkDownloadLimit()
                                DISMISS_PROGRESS_DIALOG.value = true
                                // The limit is 10: a count of 9 still downloads, while a count of
                                // 10 shows the Pro dialog.
                                if (downloadLimit.count < 10) {
                                    if (Firebase.remoteConfig.getBoolean("show_ads") && Firebase.remoteConfig.getBoolean("show_ad_wallpaper") && mInterstitialAd != null) {
                                        mInterstitialAd?.show(this@ActivityWallpaper)
                                        // Setting 0 makes the ad's dismiss callback continue with
                                        // downloadStart.
                                        adContinue = 0
                                    } else downloadStart()
                                } else {
                                    HandlerDialog.pro(
                                        this@ActivityWallpaper,
                                        "As a free user you can download upto 10 wallpapers in 24 hours. You can either wait or consider becoming a Pro user"
                                    )
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                DISMISS_PROGRESS_DIALOG.value = true
                                HandlerToast.error("fail to connect to server.. try again", Toast.LENGTH_LONG)
                            }
                        }
                    }
                }
            }
        } else downloadStart()
    }


    internal fun wallpaperStart() {
        F.increaseApplyDownload()

        show(bottom_sheet_wallpaper_progress)
        // Always fetches the full image through F.imageUrl(path, false, true), whatever the
        // quality preference.
        HandlerToast.info("Loading high quality image")
        lifecycleScope.launch {
            HandlerImage.fetchImageBitmapWallpaper(this@ActivityWallpaper, F.imageUrl(objectImage.path, false, true)) { bitmap ->
                onMain { gone(bottom_sheet_wallpaper_progress) }
                if (bitmap != null) {
                    this@ActivityWallpaper.bitmap = bitmap
                    applyWallpaper(this@ActivityWallpaper)
                } else {
                    HandlerToast.error("Failed to load high quality image")
                }
            }
        }
    }

    /**
     * Maps the stored target to a HandlerWallpaper call. "systemWall" also gets the same
     * "<wid>.<format>" file name that downloadQ uses.
     */
    private fun applyWallpaper(activity: ActivityWallpaper) {
        when (activity.setWallpaperType) {
            "lockscreen" -> HandlerWallpaper.setLockscreen(activity.bitmap)
            "homescreen" -> HandlerWallpaper.setHomescreen(activity.bitmap)
            "homeLockScreen" -> HandlerWallpaper.setLockAndHomescreen(activity.bitmap)
            "systemWall" -> HandlerWallpaper.system(activity, activity.bitmap, "${activity.objectImage.wid}.${F.formatNormalize(activity.objectImage.format)}", activity.objectImage.format)
        }
    }

    private fun wallpaper(type: String) {
        // Stored first, because after an ad the dismiss callback reaches applyWallpaper through
        // wallpaperStart, and that reads this value.
        setWallpaperType = type
        if (Firebase.remoteConfig.getBoolean("show_ads") && Firebase.remoteConfig.getBoolean("show_ad_wallpaper") && mInterstitialAd != null) {
            mInterstitialAd?.show(this)
            adContinue = 1
        } else {
            wallpaperStart()
        }
    }


    private fun preview() {
        show(bottom_sheet_wallpaper_progress)
        // Loads the full-size URL regardless of the quality preference, then shows it and keeps it
        // in bitmap.
        HandlerImage.fetchImageBitmap(this, F.imageUrl(objectImage.path)) { bitmap ->
            onMain {
                gone(bottom_sheet_wallpaper_progress)
                if (bitmap != null) { //Image Seen
                    this@ActivityWallpaper.bitmap = bitmap
                    activity_wallpaper_image.setImageBitmap(bitmap)
                } else HandlerToast.error("failed to load image")
            }
        }
    }


    private fun tapTarget() {
        // The tour runs only until "showInfo" is stored; the swipe-up anchor is made visible so it
        // can be a target. None of the targets can be cancelled by tapping outside.
        if (!Hawk.contains("showInfo")) {
            show(activity_wallpaper_swipe_up)
            TapTargetSequence(this)
                .targets(
                    TapTarget.forView(bottom_sheet_wallpaper_apply, "Apply Wallpaper", getString(R.string.tap_target_apply))
                        .outerCircleColor(R.color.colorAccent)
                        .titleTextColor(R.color.white)
                        .titleTextSize(20)
                        .descriptionTextColor(R.color.white)
                        .descriptionTextAlpha(0.8f)
                        .descriptionTextSize(16)
                        .cancelable(false),
                    TapTarget.forView(bottom_sheet_wallpaper_download, "Save wallpaper", getString(R.string.tap_target_download))
                        .outerCircleColor(R.color.colorAccent)
                        .titleTextColor(R.color.white)
                        .titleTextSize(20)
                        .descriptionTextColor(R.color.white)
                        .descriptionTextAlpha(0.8f)
                        .descriptionTextSize(16)
                        .cancelable(false),
                    TapTarget.forView(bottom_sheet_wallpaper_hd, "Wallpaper with original size", getString(R.string.tap_target_hd))
                        .outerCircleColor(R.color.colorAccent)
                        .titleTextColor(R.color.white)
                        .titleTextSize(20)
                        .descriptionTextColor(R.color.white)
                        .descriptionTextAlpha(0.8f)
                        .descriptionTextSize(16)
                        .cancelable(false),
                    TapTarget.forView(activity_wallpaper_swipe_up, "SWIPE UP to view more information", "swipe down the sheet to view wallpaper again")
                        .outerCircleColor(R.color.colorAccent)
                        .titleTextColor(R.color.white)
                        .titleTextSize(20)
                        .descriptionTextColor(R.color.white)
                        .descriptionTextAlpha(0.8f)
                        .descriptionTextSize(16)
                        .cancelable(false)
                )
                .listener(object : TapTargetSequence.Listener {
                    // Completing the tour stores "showInfo", shows the HD popup directly without
                    // checking "popupHd", hides the anchor and expands the sheet.
                    override fun onSequenceFinish() {
                        popupShow() //message popup
                        Hawk.put("showInfo", true)
                        gone(activity_wallpaper_swipe_up)
                        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
                        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                    }

                    override fun onSequenceStep(lastTarget: TapTarget?, targetClicked: Boolean) = Unit

                    // A cancelled tour stores nothing, so the tour starts again on the next
                    // resume; meanwhile only the popup hook is set.
                    override fun onSequenceCanceled(lastTarget: TapTarget) {
                        popupInit()
                    }
                })
                .start()
        } else {
            popupInit()
        }
    }


    /********* Ads ******************************************************/
    private fun interstitialAd() {
        // An ad loads only when both remote flags are on and the stored "applyDownload" count is a
        // multiple of "ad_wallpaper_gap". With a gap of 3, counts 0, 3 and 6 load an ad, while 1,
        // 2 and 4 do not. The check runs once, in onCreate.
        if (Firebase.remoteConfig.getBoolean("show_ads") && Firebase.remoteConfig.getBoolean("show_ad_wallpaper") && Hawk.get("applyDownload", 0) % Firebase.remoteConfig.getLong("ad_wallpaper_gap")
                .toInt() == 0
        ) { //ad integration
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(this, getString(R.string.admob_interstitial_0), adRequest, object : InterstitialAdLoadCallback() {
                // A failed load is only logged; mInterstitialAd stays null, so download and apply
                // proceed with no ad.
                override fun onAdFailedToLoad(adError: LoadAdError) = adError.message.logd()

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd

                    mInterstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                        // An ad that cannot be shown lets the interrupted action go on.
                        override fun onAdFailedToShowFullScreenContent(p0: AdError?) { p0?.message?.logd(); onAdDismissedFullScreenContent() }

                        // A shown ad is used up, so later downloads and applies go on without it.
                        override fun onAdShowedFullScreenContent() { mInterstitialAd = null }

                        // Resumes whichever action showed the ad, as recorded in adContinue.
                        override fun onAdDismissedFullScreenContent() {
                            if (adContinue == 0) downloadStart()
                            else wallpaperStart()
                        }
                    }
                }
            })
        }
    }

    private fun bannerAd() {
        // The banner loads only when both remote flags are on and the user has not purchased; in
        // every other case the ad view is removed with GONE.
        if (Firebase.remoteConfig.getBoolean("show_ads") && Firebase.remoteConfig.getBoolean("show_ad_banner")) {
            if (!HandlerBilling.purchased()) { //Load ad if user is free
                val adRequest = AdRequest.Builder().build()
                activity_wallpaper_ad.loadAd(adRequest)
            } else {
                activity_wallpaper_ad.visibility = View.GONE
            }
        } else {
            activity_wallpaper_ad.visibility = View.GONE
        }
    }

    private fun info() {
        // Shown as width x height, for example 1080x2340.
        bottom_sheet_wallpaper_dimen.text = "${objectImage.width}x${objectImage.height}"
        // The stored size is in bytes and is formatted into a short unit string for the current
        // locale.
        bottom_sheet_wallpaper_size.text = Formatter.formatShortFileSize(this, objectImage.size.toLong())
        // A null author leaves the layout's default text in place.
        if (objectImage.author != null) bottom_sheet_wallpaper_author.text = objectImage.author
        // The format is shown in upper case, so "jpg" becomes "JPG".
        bottom_sheet_wallpaper_type.text = objectImage.format.uppercase(Locale.getDefault())
    }
}
