/*
 * Binds a category tile that leads to the premium screen. The thumbnail comes from the category's
 * wallpaper path via F.thumbnailUrl. A click opens ActivityPremium without extras, whatever
 * category was bound.
 */
package com.pelnetix.blackwallpapers.ui.holders

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.objects.ObjectCategoryWallpaper
import com.pelnetix.blackwallpapers.ui.activities.ActivityPremium
import com.pelnetix.blackwallpapers.utils.handlers.HandlerImage
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.openActivity

class HolderCPremium(view: View) : RecyclerView.ViewHolder(view) {
    val image: AppCompatImageView = view.findViewById(R.id.holder_category_wallpaper)
    val layout: FrameLayout = view.findViewById(R.id.holder_category_layout)
    val context: Context = view.context

    fun bind(obj: ObjectCategoryWallpaper) {
        // With no wallpaper the image view is not touched and keeps what it last showed.
        obj.wallpaper?.let {
            HandlerImage.fetchAndSetImage(F.thumbnailUrl(it.path), image)
        }
        layout.setOnClickListener { context.openActivity(ActivityPremium::class.java) }
    }
}
