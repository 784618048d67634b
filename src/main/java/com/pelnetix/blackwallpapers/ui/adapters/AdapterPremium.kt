/*
 * Drives a ViewPager2 with one page per premium wallpaper, plus loading and reload pages, and
 * signals when more pages should be fetched. A page-change callback registered at construction
 * watches the selected position. Reaching the second-to-last page posts to liveData once, and the
 * isLoading flag blocks further posts until the caller reports completion through onLoaded.
 * Observers receive that signal through onLoading. List handling mirrors the image adapter:
 * setData must run first, then setNewData diffs and dispatches updates.
 */
package com.pelnetix.blackwallpapers.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.objects.ObjectImage
import com.pelnetix.blackwallpapers.objects.ObjectLoading
import com.pelnetix.blackwallpapers.objects.ObjectReload
import com.pelnetix.blackwallpapers.ui.holders.HolderLoading
import com.pelnetix.blackwallpapers.ui.holders.HolderPremiumW
import com.pelnetix.blackwallpapers.ui.holders.HolderReload

class AdapterPremium(private val viewPager2: ViewPager2) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var IMAGE = 0
    /**
     * This flag is set when a load request is posted and cleared only by onLoaded, so at most one
     * request is outstanding at a time.
     */
    private var isLoading = false
    private val LOADING = 1
    private val RELOAD = 2
    private val UNAVAILABLE = 3
    private lateinit var data: MutableList<Any>
    /**
     * The LiveData carries no value; posting null is purely a signal that more items are wanted.
     */
    private val liveData = MutableLiveData<Void>()

    init {
        viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Request more items when the second to last page is reached
                if (position == data.size - 2) {
                    // For example, with 10 items, selecting page 8 posts once, and selecting page
                    // 8 again before onLoaded does nothing. With a single item the target is -1,
                    // so no request is ever made.
                    if (!isLoading) {
                        isLoading = true
                        // postValue hands the signal to observers on the main thread.
                        liveData.postValue(null)
                    }
                }
            }
        })
    }

    override fun getItemCount(): Int = data.size

    override fun getItemViewType(position: Int): Int {
        // Anything that is not a loading or reload marker is treated as an image page.
        return when (data[position]) {
            is ObjectImage -> IMAGE
            is ObjectLoading -> LOADING
            is ObjectReload -> RELOAD
            else -> IMAGE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            IMAGE -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.holder_premium_wallpaper, parent, false)
                HolderPremiumW(view)
            }
            RELOAD -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.holder_premium_reload, parent, false)
                HolderReload(view)
            }
            else -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.holder_premium_loading, parent, false)
                HolderLoading(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Loading pages have no branch here and only show their layout.
        when (holder) {
            is HolderPremiumW -> {
                val item = data[position] as ObjectImage
                holder.bind(item)
            }
            is HolderReload -> {
                holder.bind(data[position] as ObjectReload)
            }
        }
    }

    /**
     * The LiveData is exposed read-only, so only this adapter can raise a load request.
     */
    fun onLoading(): LiveData<Void> = liveData

    /**
     * This must be called after each load ends, whatever its outcome; otherwise isLoading stays
     * true and the pager never requests again.
     */
    fun onLoaded() {
        isLoading = false
    }

    fun setData(newData: List<Any>) {
        data = newData.toMutableList()
    }

    fun setNewData(newData: List<Any>) {
        // The callback reads data itself as the old list, so the list must stay intact while the
        // diff runs.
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
            return oldList[oldItemPosition]::class == newList[newItemPosition]::class
        }

        // Non-image items are always treated as unchanged
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Only wid and like decide whether an image page is rebound.
            return oldList[oldItemPosition] !is ObjectImage || (newList[newItemPosition] is ObjectImage
                    && (oldList[oldItemPosition] as ObjectImage).wid == (newList[newItemPosition] as ObjectImage).wid
                    && (oldList[oldItemPosition] as ObjectImage).like == (newList[newItemPosition] as ObjectImage).like)
        }
    }

}
