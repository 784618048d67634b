/*
 * Shows trending images in a two-column staggered grid backed by the activity-scoped
 * ModelTrending. The model's LiveData feeds bindRecycler, which creates the adapter once per view
 * and afterwards only refreshes its data. Bus events, adapter load-more signals and
 * swipe-to-refresh all become ModelTrending calls, and no search term is kept.
 */
package com.pelnetix.blackwallpapers.ui.fragments

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.models.ModelTrending
import com.pelnetix.blackwallpapers.objects.ObjectIssue
import com.pelnetix.blackwallpapers.ui.adapters.AdapterImage
import com.pelnetix.blackwallpapers.utils.reusables.Live
import com.pelnetix.blackwallpapers.utils.reusables.rxBusType
import com.pelnetix.blackwallpapers.utils.reusables.RxType

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

class FragmentTrending : Fragment(R.layout.fragment_generic), SwipeRefreshLayout.OnRefreshListener {

    private val modelTrending: ModelTrending by activityViewModels()
    private var adapter: AdapterImage? = null
    /**
     * Cleared rather than disposed in onDestroyView, so a later onViewCreated can add a fresh
     * subscription to the same container.
     */
    private var disposable = CompositeDisposable()
    /**
     * Stays false while views come and go; onDestroy sets it to true, and each adapter built here
     * receives it.
     */
    private val destroy = Live(false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observed with viewLifecycleOwner, so this observer is dropped along with the view and
        // added again by the next onViewCreated.
        modelTrending.getLiveList().observe(viewLifecycleOwner, listObserver)
        modelTrending.errors().observe(viewLifecycleOwner, errorObserver)
        disposable.add(rxBusType.subscribe(object : Consumer<RxType?> {
            override fun accept(type: RxType?) = rxType(type!!)
        }))
    }

    override fun onDestroyView() {
        // A recreated view subscribes again and gets a new adapter.
        disposable.clear()
        adapter = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposable.clear()
        destroy.value = true
        super.onDestroy()
    }

    private fun rxType(type: RxType) {
        // Only load-more events tagged "trending" apply here, because the bus is shared with a
        // screen that uses its own tag.
        if(type.type == "loadMore" && type.data == "trending") modelTrending.loadMore(false)
        else if(type.type == "reloadTrending") modelTrending.reload()
        else if(type.type == "imageLiked") modelTrending.like(type.data.toString())
        else if(type.type == "imageDisliked") modelTrending.dislike(type.data.toString())
    }

    private var listObserver = object : Observer<List<Any>> {
        override fun onChanged(list: List<Any>) = bindRecycler(list)
    }

    private fun bindRecycler(list: List<Any>) {
        // A null adapter means this is the first list since the view was created.
        if(adapter == null) {
            adapter = AdapterImage(destroy, requireView().findViewById(R.id.fragment_generic_recycler))
            adapter!!.setData(list)
            // Two spans, scrolling vertically.
            requireView().findViewById<RecyclerView>(R.id.fragment_generic_recycler).layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            requireView().findViewById<RecyclerView>(R.id.fragment_generic_recycler).adapter = adapter
            requireView().findViewById<RecyclerView>(R.id.fragment_generic_recycler).scrollToPosition(0)
            requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_generic_swipe).setOnRefreshListener(this)
            // Tied to viewLifecycleOwner, so each new adapter's onLoading gets its own observer
            // along with the view.
            adapter!!.onLoading().observe(viewLifecycleOwner, loadMoreObserver)
        } else {
            adapter!!.setData(list)
            // Replaces the whole list and redraws every item, not just the new ones.
            adapter!!.notifyDataSetChanged()
        }
        // Runs after both the first bind and every later update.
        adapter!!.onLoaded()
    }

    private val errorObserver = object : Observer<ObjectIssue> {
        override fun onChanged(issue: ObjectIssue?) {
        }
    }

    private val loadMoreObserver = object : Observer<Void?> {
        override fun onChanged(v: Void?) {
            // Adapter-driven load-more passes true, while bus-driven requests pass false.
            modelTrending.loadMore(true)
        }
    }

    override fun onRefresh() {
        modelTrending.reload()
        // Clears the spinner immediately, without waiting for new data to reach listObserver.
        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_generic_swipe).isRefreshing = false
    }
}
