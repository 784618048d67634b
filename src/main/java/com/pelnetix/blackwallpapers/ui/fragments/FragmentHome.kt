/*
 * Shows the home wallpaper list from the activity-shared ModelHome in a two-column staggered grid.
 * List emissions go to bindRecycler, which builds the adapter and grid on the first one and only
 * swaps data after that. Events on rxBusType drive load-more, list switching and likes through
 * rxType, and the adapter's loading signal asks the model for more. listType is shared state: it
 * is set by "reloadHome" events and then used by every later load-more and refresh.
 */
package com.pelnetix.blackwallpapers.ui.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.models.ModelHome
import com.pelnetix.blackwallpapers.objects.ObjectIssue
import com.pelnetix.blackwallpapers.ui.adapters.AdapterImage
import com.pelnetix.blackwallpapers.utils.reusables.Live
import com.pelnetix.blackwallpapers.utils.reusables.RxType
import com.pelnetix.blackwallpapers.utils.reusables.rxBusType
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.fragment_generic.*

class FragmentHome : Fragment(R.layout.fragment_generic), SwipeRefreshLayout.OnRefreshListener {

 
    // Scoped to the activity, so the model and its list outlive this view and are shared with
    // anything else in that activity.
    private val modelHome: ModelHome by activityViewModels()

    private var disposable: CompositeDisposable = CompositeDisposable()
    private var adapter: AdapterImage? = null
    // The list name passed to every loadMore and reload; stays "random" until a "reloadHome" event
    // replaces it.
    private var listType = "random"
    // Flag handed to each adapter; only onDestroy sets it to true, which happens when the fragment
    // itself goes, not just its view.
    private val destroy = Live(false)
    private var homeObserver = Observer<List<Any>> { bindRecycler(it) }
    private val errorObserver = Observer<ObjectIssue> { }
    // The adapter's own loading signal passes true to loadMore, whereas a bus "loadMore" event
    // passes false.
    private val loadMoreObserver = Observer<Void?> { modelHome.loadMore(listType, true) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState) 
        // Bound to the view's lifecycle, so these observers are removed when the view is destroyed
        // and added again when it is recreated.
        modelHome.getHomescreen().observe(viewLifecycleOwner, homeObserver)
        modelHome.errors().observe(viewLifecycleOwner, errorObserver)
        // The subscription lasts while the view exists; onDestroyView clears it.
        disposable.add(rxBusType.subscribe { rxType(it) })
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
        when {
            // Only "home" load-more events apply here; "premium" ones go to FragmentPremium.
            type.type == "loadMore" && type.data == "home" -> modelHome.loadMore(listType, false)

            type.type === "reloadHome" -> {
                // For example, data "popular" makes later load-more and refresh calls ask for
                // "popular" too.
                listType = type.data.toString()
                modelHome.reload(listType)
            }

            type.type === "imageLiked" -> modelHome.like(type.data.toString())
            type.type === "imageDisliked" -> modelHome.dislike(type.data.toString())
        }
    }

    private fun bindRecycler(list: List<Any>) {
        // The first list after the view is created builds and wires everything; onDestroyView
        // resets adapter to null so this branch runs again.
        if (adapter == null) {
            adapter = AdapterImage(destroy, fragment_generic_recycler)
            adapter?.setData(list)
            // No item animator, so redrawing the whole grid after notifyDataSetChanged runs no
            // change animations.
            fragment_generic_recycler.itemAnimator = null
            fragment_generic_recycler.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            fragment_generic_recycler.adapter = adapter
            fragment_generic_swipe.setOnRefreshListener(this)
            // Observed only in this branch, so each adapter gets exactly one load-more observer.
            adapter?.onLoading()?.observe(viewLifecycleOwner, loadMoreObserver)
        } else {
            adapter?.setData(list)
            adapter?.notifyDataSetChanged()
        }
        // Runs on both paths, after the data is set.
        adapter?.onLoaded()
    }

    override fun onRefresh() {
        modelHome.reload(listType) 
        // The spinner is hidden right after the reload is requested, without waiting for the new
        // list.
        fragment_generic_swipe.isRefreshing = false
    }

}
