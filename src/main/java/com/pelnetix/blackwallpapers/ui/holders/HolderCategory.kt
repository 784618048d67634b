/*
 * Binds a full-size category tile. The name goes to the label, and the wallpaper path becomes a
 * thumbnail through F.thumbnailUrl and HandlerImage. A click opens ActivityCategory for that
 * category.
 */
package com.pelnetix.blackwallpapers.ui.holders

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.objects.ObjectCategoryWallpaper
import com.pelnetix.blackwallpapers.ui.activities.ActivityCategory
import com.pelnetix.blackwallpapers.utils.handlers.HandlerImage
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.openActivity

class HolderCategory(view: View) : RecyclerView.ViewHolder(view) {
    val image: AppCompatImageView = view.findViewById(R.id.holder_category_wallpaper)
    val name: AppCompatTextView = view.findViewById(R.id.holder_category_name)
    val layout: FrameLayout = view.findViewById(R.id.holder_category_layout)
    val context: Context = view.context

    fun bind(obj: ObjectCategoryWallpaper) {
        name.text = obj.name
        // A null wallpaper leaves the image view unchanged.
        obj.wallpaper?.let {
            HandlerImage.fetchAndSetImage(F.thumbnailUrl(it.path), image)
        }
        layout.setOnClickListener {
            // The listener captures obj, so the extras come from the object bound last: "id"
            // carries _id and "title" the display name.
            context.openActivity(ActivityCategory::class.java) {
                putString("id", obj._id)
                putString("title", obj.name)
            }
        }
    }
}
