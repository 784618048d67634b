/*
 * Binds a compact category card from either of two models. Both overloads set the name and make a
 * click open ActivityCategory with "id" and "title" extras. Only the ObjectCategoryWallpaper
 * overload loads a thumbnail, built from the wallpaper path by F.thumbnailUrl.
 */
package com.pelnetix.blackwallpapers.ui.holders

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.objects.ObjectCategory
import com.pelnetix.blackwallpapers.objects.ObjectCategoryWallpaper
import com.pelnetix.blackwallpapers.ui.activities.ActivityCategory
import com.pelnetix.blackwallpapers.utils.handlers.HandlerImage
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.openActivity
import com.google.android.material.card.MaterialCardView

class HolderCategorySmall(view: View) : RecyclerView.ViewHolder(view) {
    val layout: MaterialCardView = view.findViewById(R.id.holder_category_small_image_layout)
    val image: AppCompatImageView = view.findViewById(R.id.holder_category_small_image)
    val name: TextView = view.findViewById(R.id.holder_category_small_name)
    val context: Context = view.context

    fun bind(objectCategoryWallpaper: ObjectCategoryWallpaper) {
        name.text = objectCategoryWallpaper.name
        // Without a wallpaper the image view keeps its previous content.
        objectCategoryWallpaper.wallpaper?.let {
            HandlerImage.fetchAndSetImage(F.thumbnailUrl(it.path), image)
        }
        layout.setOnClickListener {
            context.openActivity(ActivityCategory::class.java) {
                putString("id", objectCategoryWallpaper._id)
                putString("title", objectCategoryWallpaper.name)
            }
        }
    }

    /**
     * No image is loaded for this model, so the card's image view is left as it was from any
     * earlier bind.
     */
    fun bind(objectCategory: ObjectCategory) {
        name.text = objectCategory.name
        // These are the same extras as the other overload, taken from this object's _id and name.
        layout.setOnClickListener {
            context.openActivity(ActivityCategory::class.java) {
                putString("id", objectCategory._id)
                putString("title", objectCategory.name)
            }
        }
    }
}
