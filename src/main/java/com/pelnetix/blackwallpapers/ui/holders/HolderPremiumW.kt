/*
 * Binds one ObjectImage into a large, centered card. bind sizes the card from the screen, toggles
 * the 4K badge, loads the large image URL through HandlerImage and picks the filled or outline
 * heart from objImage.like. The like and card listeners follow the same path as the grid holder. A
 * stored token lets a like be saved in Hawk and announced on rxBusType, and a card tap opens
 * ActivityWallpaper with the image serialized by Gson. Each bind replaces both listeners, so a
 * recycled holder only acts on its latest item.
 */
package com.pelnetix.blackwallpapers.ui.holders

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.objects.ObjectImage
import com.pelnetix.blackwallpapers.ui.activities.ActivityWallpaper
import com.pelnetix.blackwallpapers.utils.handlers.HandlerImage
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.RxType
import com.pelnetix.blackwallpapers.utils.reusables.gone
import com.pelnetix.blackwallpapers.utils.reusables.openActivity
import com.pelnetix.blackwallpapers.utils.reusables.rxBusType
import com.pelnetix.blackwallpapers.utils.reusables.show
import com.google.android.material.card.MaterialCardView
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk

@Suppress("DEPRECATION")
class HolderPremiumW(view: View): RecyclerView.ViewHolder(view) {

    private val card = view.findViewById<MaterialCardView>(R.id.holder_premium_w_layout)
    private val image = view.findViewById<AppCompatImageView>(R.id.holder_premium_w_image)
    private val likeL = view.findViewById<FrameLayout>(R.id.holder_premium_w_like)
    private val likeVd = view.findViewById<AppCompatImageView>(R.id.holder_premium_w_like_vd)
    private val fourK = view.findViewById<AppCompatImageView>(R.id.holder_image_premium_4k)

    private val context = view.context

    fun bind(objImage: ObjectImage){
        val favId = F.fav(objImage._id)

        setParams()

        // The 4K badge appears for widths of 2160 and up, so 2160 shows it and 2159 hides it.
        if (objImage.width >= 2160) {
            show(fourK)
        } else {
            gone(fourK)
        }

        HandlerImage.fetchAndSetImage(F.largeUrl(objImage.path), image)

        if (objImage.like) {
            likeVd.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vd_heart))
        } else {
            likeVd.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vd_heart_outline))
        }

        likeL.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Whether this is a like or an unlike is read from objImage.like when tapped.
                // Without a token F.authSheet is called and nothing is stored.
                if (Hawk.contains("token")) {
                    if (objImage.like) {
                        Hawk.delete(favId)
                        F.addSyncDislike(objImage._id, objImage)
                        rxBusType.accept(RxType("imageDisliked", objImage._id))
                    } else {
                        Hawk.put(favId, true)
                        F.addSyncLike(objImage._id, objImage)
                        rxBusType.accept(RxType("imageLiked", objImage._id))
                    }
                } else {
                    F.authSheet(context)
                }
            }
        })

        card.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                openActivity(context, ActivityWallpaper::class.java) {
                    putString("wallpaper", Gson().toJson(objImage))
                }
            }
        })

    }

    // Card takes three quarters of the screen in both dimensions, centered
    private fun setParams() {
        val dimens = F.displayDimensions()
        // Each side is 75% of the display, truncated: 1080 x 2400 gives 810 x 1800, and 1081 gives
        // 810 because toInt drops the .75.
        val height = (dimens.y * 0.75).toInt()
        val width = (dimens.x * 0.75).toInt()
        val params = FrameLayout.LayoutParams(width, height)
        params.gravity = Gravity.CENTER
        card.layoutParams = params
    }
}
