/*
 * Shows small category rows with a single holder layout. The rows start from ObjectCategory items
 * given to the constructor and are later swapped for ObjectCategoryWallpaper items through
 * setNewData. onBindViewHolder picks the bind overload by each item's runtime class, and the diff
 * callback decides which rows are inserted, removed or rebound.
 */
package com.pelnetix.blackwallpapers.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.objects.ObjectCategory
import com.pelnetix.blackwallpapers.objects.ObjectCategoryWallpaper
import com.pelnetix.blackwallpapers.ui.holders.HolderCategorySmall

class AdapterCategorySmall: RecyclerView.Adapter<HolderCategorySmall> {
    private val data = mutableListOf<Any>()

    constructor(category: List<ObjectCategory>) {
        data.addAll(category)
    }

    fun setNewData(newData: List<ObjectCategoryWallpaper>) {
        // The diff reads data before clear and addAll change it, since the callback holds the same
        // list rather than a copy.
        val result = DiffUtil.calculateDiff(DiffUtilCallback(data, newData))
        data.clear()
        data.addAll(newData)
        result.dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HolderCategorySmall {
        return HolderCategorySmall(LayoutInflater.from(parent.context).inflate(R.layout.holder_category_small, parent, false))
    }

    override fun onBindViewHolder(holder: HolderCategorySmall, position: Int) {
        // Items that are not ObjectCategory are cast to ObjectCategoryWallpaper, the only other
        // type that the constructor and setNewData add.
        if (data[position] is ObjectCategory) {
            holder.bind(data[position] as ObjectCategory)
        } else {
            holder.bind(data[position] as ObjectCategoryWallpaper)
        }
    }

    private class DiffUtilCallback(private val oldList: List<Any>, private val newList: List<Any>): DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldList.size
        override fun getNewListSize(): Int = newList.size
        /**
         * The two item classes never match, so the first setNewData replaces every row. Later
         * same-class lists rebind the rows whose items changed.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldList[oldItemPosition]::class.java == newList[newItemPosition]::class.java
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldList[oldItemPosition] == newList[newItemPosition]
    }
}
