/*
 * Binds a tag tile in one of two forms, with a sample wallpaper's thumbnail and name, or with the
 * name alone. In both forms a click on the card goes through click, which opens ActivitySearch
 * with the tag name under "tag".
 */
package com.pelnetix.blackwallpapers.ui.holders

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.objects.ObjectTags
import com.pelnetix.blackwallpapers.objects.ObjectTagsWallpaper
import com.pelnetix.blackwallpapers.ui.activities.ActivitySearch
import com.pelnetix.blackwallpapers.utils.handlers.HandlerImage
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.openActivity
import com.google.android.material.card.MaterialCardView

class HolderTags(view:View): RecyclerView.ViewHolder(view) {

    val layout: MaterialCardView = view.findViewById(R.id.holder_tags_layout)
    val image:AppCompatImageView = view.findViewById(R.id.holder_tags_image)
    val name:TextView = view.findViewById(R.id.holder_tags_name)

    val context: Context = view.context

    /**
     * Form used when the tag comes with a wallpaper, whose path gives the thumbnail shown in
     * image.
     */
    fun bind(objectTagsWallpaper: ObjectTagsWallpaper){

        HandlerImage.fetchAndSetImage(F.thumbnailUrl(objectTagsWallpaper.wallpaper.path),image)

        name.text = objectTagsWallpaper.name

        // The listener is set again on each bind, so a recycled tile always searches for its
        // current tag.
        layout.setOnClickListener {
            click(objectTagsWallpaper.name)
        }

    }

    /**
     * The name-only form sets no image, so only the text and the click target change.
     */
    fun bind(objectTags: ObjectTags){

        name.text = objectTags.name

        layout.setOnClickListener {
            click(objectTags.name)
        }

    }

    // Opens the search screen for the given tag
    private fun click(name:String){
        context.openActivity(ActivitySearch::class.java){
            putString("tag",name)
        }
    }

}
