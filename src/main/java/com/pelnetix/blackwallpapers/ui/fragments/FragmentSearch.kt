/*
 * Shows image results for one search term in a two-column staggered grid, backed by the
 * activity-scoped ModelSearch. Lists from the model pass through bindRecycler. It builds the
 * adapter on the first list after each view creation and only swaps the data after that. Bus
 * events, the adapter's onLoading and swipe-to-refresh each become a ModelSearch call, and search
 * holds the term that those calls and the saved state use.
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
import com.pelnetix.blackwallpapers.models.ModelSearch
import com.pelnetix.blackwallpapers.objects.ObjectIssue
import com.pelnetix.blackwallpapers.ui.adapters.AdapterImage
import com.pelnetix.blackwallpapers.utils.reusables.Live
import com.pelnetix.blackwallpapers.utils.reusables.rxBusType
import com.pelnetix.blackwallpapers.utils.reusables.RxType

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

/**
 * search starts empty unless a term is passed in, and a reloadSearch event or a restored state
 * replaces it.
 */
class FragmentSearch (var search: String = "") : Fragment(R.layout.fragment_generic), SwipeRefreshLayout.OnRefreshListener {

    /**
     * activityViewModels shares one ModelSearch with the activity, so its lists outlive this view
     * and this fragment.
     */
    private val modelSearch: ModelSearch by activityViewModels()
    private var adapter: AdapterImage? = null
    private var disposable = CompositeDisposable()
    /**
     * Handed to every adapter this fragment builds; it turns true only in onDestroy, after the
     * last view is gone.
     */
    private val destroy = Live(false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fragment the system recreated gets its term back from the saved state.
        savedInstanceState?.getString("search")?.let { search = it }
        modelSearch.getLiveList(search).observe(viewLifecycleOwner, listObserver)
        modelSearch.errors().observe(viewLifecycleOwner, errorObserver)
        disposable.add(rxBusType.subscribe(object : Consumer<RxType?> {
            override fun accept(type: RxType?) = rxType(type!!)
        }))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("search", search)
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
        // The bus is shared, so a load-more event only counts when its data is "search"; bus
        // requests pass false, while the adapter's requests pass true.
        if(type.type == "loadMore" && type.data == "search") modelSearch.loadMore(false)
        else if(type.type == "reloadSearch") {
            // Stored before the reload so that onRefresh and onSaveInstanceState use the new term.
            search = type.data.toString()
            modelSearch.reload(search)
        }
        else if(type.type == "imageLiked") modelSearch.like(type.data.toString())
        else if(type.type == "imageDisliked") modelSearch.dislike(type.data.toString())
    }

    private var listObserver = object : Observer<List<Any>> {
        override fun onChanged(list: List<Any>) = bindRecycler(list)
    }

    private fun bindRecycler(list: List<Any>) {
        // The first list after view creation builds the adapter and wires up the grid, the refresh
        // listener and onLoading; later lists only replace the data and redraw every item.
        if(adapter == null) {
            adapter = AdapterImage(destroy, requireView().findViewById(R.id.fragment_generic_recycler))
            adapter!!.setData(list)
            // With no item animator, full redraws are not animated.
            requireView().findViewById<RecyclerView>(R.id.fragment_generic_recycler).itemAnimator = null
            requireView().findViewById<RecyclerView>(R.id.fragment_generic_recycler).layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            requireView().findViewById<RecyclerView>(R.id.fragment_generic_recycler).adapter = adapter
            // A new adapter always starts at the top.
            requireView().findViewById<RecyclerView>(R.id.fragment_generic_recycler).scrollToPosition(0)
            requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_generic_swipe).setOnRefreshListener(this)
            adapter!!.onLoading().observe(viewLifecycleOwner, loadMoreObserver)
        } else {
            adapter!!.setData(list)
            adapter!!.notifyDataSetChanged()
        }
        // Called after every list, in both branches.
        adapter!!.onLoaded()
    }

    private val errorObserver = object : Observer<ObjectIssue> {
        override fun onChanged(issue: ObjectIssue?) {
        }
    }

    private val loadMoreObserver = object : Observer<Void?> {
        override fun onChanged(v: Void?) {
            modelSearch.loadMore(true)
        }
    }

    override fun onRefresh() {
        modelSearch.reload(search)
        // The spinner is hidden right away rather than when the reloaded list arrives.
        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_generic_swipe).isRefreshing = false
    }
}
