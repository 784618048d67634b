/*
 * Binds one ObjectImage into a grid card. bind sizes the card, toggles the 4K and premium badges,
 * loads the thumbnail through HandlerImage and shows the filled or outline heart from
 * objImage.like. It then installs two click listeners. One records a like or unlike in Hawk and
 * announces it on rxBusType, and the other opens ActivityWallpaper with the image as JSON. Every
 * bind replaces both listeners, so a recycled holder always acts on the item it last bound.
 */
package com.pelnetix.blackwallpapers.ui.holders

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.objects.ObjectImage
import com.pelnetix.blackwallpapers.ui.activities.ActivityWallpaper
import com.pelnetix.blackwallpapers.utils.handlers.HandlerImage
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.RxType
import com.pelnetix.blackwallpapers.utils.reusables.dpToPx
import com.pelnetix.blackwallpapers.utils.reusables.gone
import com.pelnetix.blackwallpapers.utils.reusables.openActivity
import com.pelnetix.blackwallpapers.utils.reusables.rxBusType
import com.pelnetix.blackwallpapers.utils.reusables.show
import com.google.android.material.card.MaterialCardView
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk

class HolderImage(view: View): RecyclerView.ViewHolder(view) {
    private val card = view.findViewById<MaterialCardView>(R.id.holder_image_card)
    private val image = view.findViewById<ImageView>(R.id.holder_image_value)
    private val likeL = view.findViewById<FrameLayout>(R.id.holder_image_like)
    private val likeVd = view.findViewById<AppCompatImageView>(R.id.holder_image_like_vd)
    private val premium = view.findViewById<AppCompatImageView>(R.id.holder_image_premium)
    private val fourK = view.findViewById<AppCompatImageView>(R.id.holder_image_4k)

    private val context = view.context


    fun bind(objImage: ObjectImage){
        // The same key is deleted from Hawk on unlike and stored as true on like.
        val favId = F.fav(objImage._id)

        setParams()


        // A width of 2160 or more shows the 4K badge, so 3840 shows it and 1920 hides it.
        if (objImage.width >= 2160) {
            show(fourK)
        } else {
            gone(fourK)
        }

        HandlerImage.fetchAndSetImage(F.thumbnailUrl(objImage.path), image)

        // When the remote flag is false the premium badge is left untouched and keeps whatever
        // visibility the layout or an earlier bind gave it.
        if (Firebase.remoteConfig.getBoolean("premium")) {
            if (objImage.premium) show(premium) else gone(premium)
        }

        if (objImage.like) {
            likeVd.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vd_heart))
        } else {
            likeVd.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vd_heart_outline))
        }

        likeL.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Without a stored token nothing is saved or published and F.authSheet is called
                // instead. The listener reads objImage.like at tap time and changes neither that
                // field nor the heart icon.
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

    // Card spans half the screen width with a 2:3 aspect ratio
    private fun setParams() {
        val width = F.displayDimensions().x / 2
        // Dividing before multiplying truncates: a 1080 px screen gives width 540 and height 810,
        // while a width of 541 also gives 810 rather than 811.
        val height = width / 2 * 3
        val layoutParams = FrameLayout.LayoutParams(width, height)
        layoutParams.setMargins(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))

        card.layoutParams = layoutParams
    }

}
