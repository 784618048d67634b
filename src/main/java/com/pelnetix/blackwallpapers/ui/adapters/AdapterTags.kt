/*
 * Shows tags in a RecyclerView using a single holder type. The list starts with the ObjectTags
 * given to the constructor, and setNewData replaces them with ObjectTagsWallpaper items, so the
 * list holds either type. onBindViewHolder picks the bind overload by each item's runtime class.
 * Updates are diffed against the current list and dispatched as row changes.
 */
package com.pelnetix.blackwallpapers.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.objects.ObjectTags
import com.pelnetix.blackwallpapers.objects.ObjectTagsWallpaper
import com.pelnetix.blackwallpapers.ui.holders.HolderTags

class AdapterTags(category : List<ObjectTags>) : RecyclerView.Adapter<HolderTags>() {

    /**
     * The list is typed as Any so it can hold ObjectTags at first and ObjectTagsWallpaper after
     * setNewData.
     */
    private val data = mutableListOf<Any>()

    init {
        data.addAll(category)
    }

    fun setNewData(newData: List<ObjectTagsWallpaper>) {
        // The callback reads data as its old list, so the diff has to finish before data is
        // cleared.
        val result = DiffUtil.calculateDiff(DiffUtilCallback(data, newData))
        data.clear()
        data.addAll(newData)
        result.dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HolderTags {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_tags, parent, false)
        return HolderTags(view)
    }

    override fun onBindViewHolder(holder: HolderTags, position: Int) {
        val item = data[position]
        // Any item that is not an ObjectTags is cast to ObjectTagsWallpaper.
        when(item){
            is ObjectTags -> {
                holder.bind(item)
            }
            else -> {
                holder.bind(item as ObjectTagsWallpaper)
            }
        }
    }

    private class DiffUtilCallback(
        private val oldList: List<Any>,
        private val newList: List<Any>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Class decides identity and equality decides contents: 3 tags to 5 wallpapers
                // removes 3 rows and inserts 5, while a same-type swap rebinds the changed rows.
                return oldList[oldItemPosition]::class == newList[newItemPosition]::class
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // This relies on the items' equals, so a row is rebound whenever equals reports a
            // difference.
            return oldList[oldItemPosition] == newList[newItemPosition]
        }
    }

}
