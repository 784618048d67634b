/*
 * Feeds a fixed list of ObjectImage into a RecyclerView with a single view type. The adapter
 * itself never changes the list, so it sends no change notifications, and each position simply
 * hands its image to the holder.
 */
package com.pelnetix.blackwallpapers.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.objects.ObjectImage
import com.pelnetix.blackwallpapers.ui.holders.HolderSimilar

/**
 * The similar wallpapers row; HolderSimilar binds the holder_image layout.
 */
class AdapterSimilar(private val data: List<ObjectImage>) : RecyclerView.Adapter<HolderSimilar>() {

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HolderSimilar {
        // The parent is passed so the layout's params resolve against the RecyclerView.
        // attachToRoot is false because the RecyclerView adds holder views itself.
        return HolderSimilar(LayoutInflater.from(parent.context).inflate(R.layout.holder_image, parent, false))
    }

    override fun onBindViewHolder(holder: HolderSimilar, position: Int) = holder.bind(data[position])
}
