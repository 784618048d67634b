/*
 * Feeds a RecyclerView laid out by a StaggeredGridLayoutManager from one mixed list of wallpaper
 * images, loading and reload markers, native ads and an auto-wallpaper entry. getItemViewType maps
 * each item's runtime class to a view type. onCreateViewHolder inflates the matching layout and
 * holder, and onBindViewHolder casts the item back and binds it, stretching every non-image row
 * across all columns. setData must run once before anything reads the list, because the list is
 * lateinit. Later lists go through setNewData, which diffs against the current list and dispatches
 * only the changed rows.
 */
package com.pelnetix.blackwallpapers.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.objects.ObjectAd
import com.pelnetix.blackwallpapers.objects.ObjectAutoWallpaper
import com.pelnetix.blackwallpapers.objects.ObjectImage
import com.pelnetix.blackwallpapers.objects.ObjectLoading
import com.pelnetix.blackwallpapers.objects.ObjectReload
import com.pelnetix.blackwallpapers.ui.holders.HolderAutoWallpaper
import com.pelnetix.blackwallpapers.ui.holders.HolderImage
import com.pelnetix.blackwallpapers.ui.holders.HolderLoading
import com.pelnetix.blackwallpapers.ui.holders.HolderNative
import com.pelnetix.blackwallpapers.ui.holders.HolderReload
import com.pelnetix.blackwallpapers.utils.reusables.Live

class AdapterImage(
    private val destroy: Live<Boolean>,
    recyclerView: RecyclerView
) : CustomAdapter<RecyclerView.ViewHolder>(recyclerView) {

    /**
     * View type codes must stay distinct because onCreateViewHolder switches on them. A code with
     * no branch there falls to its else branch, which is how LOADING reaches the loading layout.
     */
    private var IMAGE = 0
    private val LOADING = 1
    private val RELOAD = 2
    private val UNAVAILABLE = 3
    private val AD = 4
    private val AUTO_WALL = 5

    /**
     * setData replaces this list wholesale, while setNewData edits it in place.
     */
    private lateinit var data: MutableList<Any>

    override fun getItemCount(): Int = data.size

    override fun getItemViewType(position: Int): Int {
        // An item of any other class becomes UNAVAILABLE, so it shows the no-data layout instead
        // of reaching a failing cast in onBindViewHolder.
        return when (data[position]) {
            is ObjectImage -> IMAGE
            is ObjectLoading -> LOADING
            is ObjectReload -> RELOAD
            is ObjectAd -> AD
            is ObjectAutoWallpaper -> AUTO_WALL
            else -> UNAVAILABLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            IMAGE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.holder_image, parent, false)
                HolderImage(view)
            }
            RELOAD -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.holder_reload, parent, false)
                HolderReload(view)
            }
            // The no-data layout reuses HolderLoading, so it gets the same full-span handling and
            // no item binding.
            UNAVAILABLE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.holder_no_data, parent, false)
                HolderLoading(view)
            }
            AD -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.ad_native, parent, false)
                HolderNative(view)
            }
            AUTO_WALL -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.holder_auto_wallpaper, parent, false)
                HolderAutoWallpaper(view)
            }
            else -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.holder_loading, parent, false)
                HolderLoading(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (holder) {
            is HolderImage -> {
                val item = data[position] as ObjectImage
                holder.bind(item)
            }
            is HolderAutoWallpaper -> {
                holder.bind()
                // This cast only succeeds under a StaggeredGridLayoutManager. Full span makes the
                // row cover every column instead of one cell of the grid.
                val params = holder.itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams
                params.isFullSpan = true
            }
            is HolderNative -> {
                // The adapter's single destroy value is passed to every ad row along with that
                // row's ObjectAd.
                holder.bind(destroy , data[position] as ObjectAd)
                val params = holder.itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams
                params.isFullSpan = true
            }
            is HolderReload -> {
                holder.bind(data[position] as ObjectReload)
                val params = holder.itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams
                params.isFullSpan = true
            }
            is HolderLoading -> {
                val params = holder.itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams
                params.isFullSpan = true
            }
        }
    }

    fun setData(newData: List<Any>) {
        data = newData.toMutableList()
    }

    fun setNewData(newData: List<Any>) {
        // The diff must run before data is cleared, because the callback reads this same list
        // object as its old list. Clearing first would make the old size zero and turn every row
        // into an insertion. Calling this before setData throws, because data is still unset.
        val result = DiffUtil.calculateDiff(DiffUtilCallback(data, newData))
        data.clear()
        data.addAll(newData)
        result.dispatchUpdatesTo(this)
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
            // Matching by class alone means replacing one image with another image counts as a
            // change to that row, not a removal plus an insertion.
            return oldList[oldItemPosition]::class == newList[newItemPosition]::class
        }

        // Non-image items are always treated as unchanged
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Images match only if wid and like both agree. For example, old wid 7 like false
            // against new wid 7 like true returns false, so that row is rebound. No other image
            // fields are compared.
            return oldList[oldItemPosition] !is ObjectImage || (newList[newItemPosition] is ObjectImage
                    && (oldList[oldItemPosition] as ObjectImage).wid == (newList[newItemPosition] as ObjectImage).wid
                    && (oldList[oldItemPosition] as ObjectImage).like == (newList[newItemPosition] as ObjectImage).like)
        }
    }
}
