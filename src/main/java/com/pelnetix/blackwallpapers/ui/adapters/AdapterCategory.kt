/*
 * Feeds a RecyclerView a mixed list of category, loading and reload items, picking a row layout
 * per item and binding it through its holder. getItemViewType maps each item to an int id,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the item back
 * according to the holder class. setData must run before the list is first read, since data is
 * lateinit. setNewData then diffs against the current rows and dispatches the changes.
 */
package com.pelnetix.blackwallpapers.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.objects.ObjectCategoryWallpaper
import com.pelnetix.blackwallpapers.objects.ObjectLoading
import com.pelnetix.blackwallpapers.objects.ObjectReload
import com.pelnetix.blackwallpapers.ui.holders.HolderCPremium
import com.pelnetix.blackwallpapers.ui.holders.HolderCategory
import com.pelnetix.blackwallpapers.ui.holders.HolderLoading
import com.pelnetix.blackwallpapers.ui.holders.HolderReload

class AdapterCategory(recyclerView: RecyclerView): CustomAdapter<RecyclerView.ViewHolder>(recyclerView) {
    private val LOADING = 1
    private val RELOAD = 2
    private var CATEGORY = 0
    /**
     * These are view type ids. onCreateViewHolder tests only CATEGORY, RELOAD and PREMIUM, so
     * LOADING and any other id fall through to the loading layout.
     */
    private val PREMIUM = 3

    private lateinit var data: MutableList<Any>

    override fun getItemCount(): Int = data.size

    override fun getItemViewType(position: Int): Int {
        return when (data[position]) {
            is ObjectCategoryWallpaper -> {
                val item = data[position] as ObjectCategoryWallpaper
                // The premium category is shown with its own layout
                if (item.cid == "zPGPUdmJl9") {
                    PREMIUM
                } else {
                    CATEGORY
                }
            }
            is ObjectLoading -> LOADING
            is ObjectReload -> RELOAD
            else -> CATEGORY
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType){
            CATEGORY -> HolderCategory(LayoutInflater.from(parent.context).inflate(R.layout.holder_category, parent, false))
            RELOAD -> HolderReload(LayoutInflater.from(parent.context).inflate(R.layout.holder_reload, parent, false))
            PREMIUM -> HolderCPremium(LayoutInflater.from(parent.context).inflate(R.layout.holder_category_premium, parent, false))
            else -> HolderLoading(LayoutInflater.from(parent.context).inflate(R.layout.holder_loading, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Loading holders match no branch and stay unbound. Each cast matches because the holder
        // class follows from the item's view type.
        when (holder){
            is HolderCategory -> holder.bind(data[position] as ObjectCategoryWallpaper)
            is HolderReload -> holder.bind(data[position] as ObjectReload)
            is HolderCPremium -> holder.bind(data[position] as ObjectCategoryWallpaper)
        }
    }

    fun setData(newData: List<Any>) {
        // Copies the list into a new mutable one and sends no change notice to the adapter.
        data = newData.toMutableList()
    }

    fun setNewData(newData: List<Any>) {
        // The callback holds a reference to data itself, not a copy, so the diff must be computed
        // before clear and addAll rewrite it. Dispatching afterwards applies the updates to the
        // refreshed list.
        val result = DiffUtil.calculateDiff(DiffUtilCallback(data, newData))
        data.clear()
        data.addAll(newData)
        result.dispatchUpdatesTo(this)
    }

    private class DiffUtilCallback(private val oldList: List<Any>, private val newList: List<Any>): DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldList.size
        override fun getNewListSize(): Int = newList.size
        /**
         * Items match by class alone and contents by equality. Swapping category A for B at the
         * same position sends a change, so that row is rebound.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldList[oldItemPosition]::class.java == newList[newItemPosition]::class.java
        /**
         * Equality comes from the item classes' equals. With identity equality, every new instance
         * counts as changed and its row is rebound.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldList[oldItemPosition] == newList[newItemPosition]
    }
}
