/*
 * Base RecyclerView adapter that watches its list's scrolling and signals when more items should
 * be loaded. When a scroll state changes and no load is pending, it reads the item count and the
 * last visible position, and if the end is within visibleThreshold it marks itself loading and
 * posts an event on liveData. Consumers observe that event through onLoading() and must call
 * onLoaded() once new items are in place, or no further requests fire.
 */
package com.pelnetix.blackwallpapers.ui.adapters

import android.view.ViewGroup
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

open class CustomAdapter<T : RecyclerView.ViewHolder>(recyclerView: RecyclerView,
                                                 visibleThreshold:Int = 2) : RecyclerView.Adapter<T>() {
    private var lastVisibleItem: Int = 0

    private var totalItemCount: Int = 0
    val visibleThreshold: Int

    /**
     * While true, scroll events are ignored, so at most one request is outstanding until onLoaded
     * resets it.
     */
    var isLoading: Boolean = false

    val liveData:MutableLiveData<Void?> = MutableLiveData()

    init {
        this.visibleThreshold = visibleThreshold

        recyclerView.addOnScrollListener( object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {

                if (!isLoading) {
                    // Assumes a layout manager is attached before the user scrolls; otherwise this
                    // throws.
                    val layoutManager = recyclerView.layoutManager!!
                    this@CustomAdapter.totalItemCount = layoutManager.itemCount
                    if (layoutManager is StaggeredGridLayoutManager) {
                        val lastPositions = layoutManager.findLastVisibleItemPositions(null)
                        // A staggered grid reports one position per span, e.g. [7, 9] gives 9.
                        this@CustomAdapter.lastVisibleItem = getLastVisibleItem(lastPositions.toList())
                    }
                    if (layoutManager is LinearLayoutManager) {
                        // StaggeredGridLayoutManager is not a LinearLayoutManager, so at most one
                        // branch runs; any other layout manager keeps the previous
                        // lastVisibleItem.
                        this@CustomAdapter.lastVisibleItem = layoutManager.findLastVisibleItemPosition()

                    }
                    // Request more items once the end of the list comes within the threshold
                    if (this@CustomAdapter.totalItemCount <= this@CustomAdapter.lastVisibleItem + this@CustomAdapter.visibleThreshold) {
                        // With 20 items, last visible 18 and threshold 2: 20 <= 20, so a request
                        // fires.
                        this@CustomAdapter.isLoading = true
                        // The value is always null, so observers react only to the event itself.
                        liveData.postValue(null)

                    }
                }
            }
        })
    }

    // Largest of the last visible positions over all spans, 0 for an empty list
    private fun getLastVisibleItem(lastVisiblePositions: List<Int>):Int {
        var lastVisible  = 0
        lastVisiblePositions.forEachIndexed { i: Int, _: Int? ->
            if(i==0){
               lastVisible = lastVisiblePositions[i]
            } else if (lastVisiblePositions[i] > lastVisible){
                lastVisible = lastVisiblePositions[i]
            }
        }
        return lastVisible
    }

    open fun onLoading():LiveData<Void?> {

        return liveData
    }

    open fun onLoaded() {
        isLoading = false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): T {
        TODO("Not yet implemented")
    }

    override fun getItemCount(): Int {
        TODO("not implemented")
    }

    override fun onBindViewHolder(holder: T, position: Int) {
        TODO("not implemented")
    }

}
