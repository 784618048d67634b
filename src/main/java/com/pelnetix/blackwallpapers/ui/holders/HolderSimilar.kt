/*
 * Binds one wallpaper tile in a list of similar wallpapers. It sizes the card, loads the
 * thumbnail, shows the premium badge when remote config allows, and draws the like heart. A tap on
 * the heart does nothing but open F.authSheet unless a "token" is stored in Hawk. Otherwise it
 * flips objImage.like and updates the icon, the Hawk entry under favId, a sync call and an event
 * on rxBusType in one step. A tap on the card opens ActivityWallpaper with the whole object
 * serialized by Gson.
 */
package com.pelnetix.blackwallpapers.ui.holders

import android.content.Context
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
import com.pelnetix.blackwallpapers.utils.reusables.rxBusType
import com.pelnetix.blackwallpapers.utils.reusables.gone
import com.pelnetix.blackwallpapers.utils.reusables.openActivity
import com.pelnetix.blackwallpapers.utils.reusables.show
import com.google.android.material.card.MaterialCardView
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk

class HolderSimilar(view: View) : RecyclerView.ViewHolder(view) {

    private val context:Context = view.context
    private val card: MaterialCardView = view.findViewById(R.id.holder_image_card)
    private val image: ImageView = view.findViewById(R.id.holder_image_value)
    private val likeL: FrameLayout = view.findViewById(R.id.holder_image_like)
    private val likeVd: AppCompatImageView = view.findViewById(R.id.holder_image_like_vd)
    private val premium: AppCompatImageView = view.findViewById(R.id.holder_image_premium)

    fun bind(objImage: ObjectImage) {

        // Hawk key for this wallpaper's liked flag, computed once per bind and captured by the
        // heart listener below.
        val favId = F.fav(objImage._id)

        // Runs on every bind, so a recycled holder always ends up with the same fixed card size.
        setParams()

        // Both badge branches run only when the remote config value "premium" is true.
        if (Firebase.remoteConfig.getBoolean("premium")){
            if (objImage.premium){ premium.show() }
            else{ premium.gone() }
        }

        HandlerImage.fetchAndSetImage(F.thumbnailUrl(objImage.path),image)

        // The heart shows objImage.like, which each tap below keeps in step, not the stored flag.
        if (objImage.like) {
            likeVd.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vd_heart))
        } else { likeVd.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vd_heart_outline)) }

        likeL.setOnClickListener{
            // Liking requires a signed-in user
            if (!Hawk.contains("token")) {
                F.authSheet(context)
            } else {
                // Both branches follow the same order: model flag, icon, Hawk entry, sync call,
                // then the event, so the event goes out only after local state has changed.
                if (objImage.like) {
                    objImage.like = false
                    likeVd.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vd_heart_outline))
                    Hawk.delete(favId)
                    F.addSyncDislike(objImage._id, objImage)
                    // The event type is named by the string and carries only the id.
                    rxBusType.accept(RxType("imageDisliked", objImage._id))
                } else {
                    objImage.like = true
                    likeVd.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.vd_heart))
                    Hawk.put(favId, true)
                    F.addSyncLike(objImage._id, objImage)
                    rxBusType.accept(RxType("imageLiked", objImage._id))
                }
            }
        }

        card.setOnClickListener {
            context.openActivity(ActivityWallpaper::class.java){
                // Gson runs inside the click lambda, so the JSON under "wallpaper" reflects the
                // like state at the moment of the tap.
                putString("wallpaper",Gson().toJson(objImage))
            }
        }
    }

    private fun setParams(){
        F.displayDimensions()
        val cardHeight = 300
        val cardWidth = 200

        // Fixed 200 dp wide by 300 dp tall card, a 2:3 portrait, with 8 dp on every side; this
        // replaces any layout params the card had before.
        val params = FrameLayout.LayoutParams(dpToPx(cardWidth), dpToPx(cardHeight))
        params.setMargins(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))

        card.layoutParams = params

    }

}
