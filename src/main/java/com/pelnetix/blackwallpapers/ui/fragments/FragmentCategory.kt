/*
 * Shows categories from the activity-scoped ModelCategory in a RecyclerView with swipe-to-refresh.
 * List updates from the model go to bindRecycler, which builds and wires the adapter on the first
 * delivery and afterwards only replaces its data. Reloads come from the swipe gesture and from
 * "reloadCategory" events on rxBusType, and both call modelCategory.reload(). The adapter and the
 * bus subscription live only as long as the fragment's view.
 */
package com.pelnetix.blackwallpapers.ui.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.models.ModelCategory
import com.pelnetix.blackwallpapers.objects.ObjectIssue
import com.pelnetix.blackwallpapers.ui.adapters.AdapterCategory
import com.pelnetix.blackwallpapers.utils.reusables.RxType
import com.pelnetix.blackwallpapers.utils.reusables.rxBusType
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

class FragmentCategory : Fragment(R.layout.fragment_generic), SwipeRefreshLayout.OnRefreshListener {

  private var adapter: AdapterCategory? = null
  /**
   * Scoped to the activity, so fragments in the same activity share this model and its list.
   */
  private val modelCategory: ModelCategory by activityViewModels()

  private var disposable = CompositeDisposable()

  private var listObserver: Observer<List<Any>> = object : Observer<List<Any>> {
    override fun onChanged(list: List<Any>) {
      bindRecycler(list)
    }
  }

  private val errorObserver: Observer<ObjectIssue> = object : Observer<ObjectIssue> {
    override fun onChanged(issue: ObjectIssue?) {
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Using viewLifecycleOwner stops delivery once the view is destroyed, so the requireView calls
    // in bindRecycler run only while a view exists.
    modelCategory.liveList.observe(viewLifecycleOwner, listObserver)
    modelCategory.errors().observe(viewLifecycleOwner, errorObserver);

    // This subscription lasts while the view exists; onDestroyView clears it. It only touches the
    // model.
    disposable.add(rxBusType
      .subscribe(
        object : Consumer<RxType> {
          override fun accept(type: RxType) {
            rxType(type)
          }
        }))
  }

  override fun onDestroyView() {
    // A recreated view subscribes again and gets a new adapter.
    disposable.clear()
    adapter = null
    super.onDestroyView()
  }

  override fun onDestroy() {
    // clear() disposes the subscriptions but leaves the container usable, so a later view can
    // still add to it.
    disposable.clear()

    super.onDestroy()
  }

  private fun rxType(type: RxType) {

    // Any other event type is ignored.
    when (type.type) {
      "reloadCategory" -> {
        modelCategory.reload()
      }
    }
  }
  private fun bindRecycler(list: List<Any>) {

    if (adapter == null) {
      // The first delivery creates the adapter, attaches it with a linear layout and starts at the
      // top.
      adapter = AdapterCategory(requireView().findViewById(R.id.fragment_generic_recycler))
      adapter!!.setData(list)
      requireView().findViewById<RecyclerView>(R.id.fragment_generic_recycler).layoutManager = LinearLayoutManager(context)
      requireView().findViewById<RecyclerView>(R.id.fragment_generic_recycler).adapter = adapter
      requireView().findViewById<RecyclerView>(R.id.fragment_generic_recycler).scrollToPosition(0)

      requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_generic_swipe).setOnRefreshListener(this)

    } else {
      adapter!!.setData(list)
      // The whole list is redrawn because no per-item changes are computed.
      adapter!!.notifyDataSetChanged()
    }
    // Runs after either branch, so the adapter is told each delivered list has been handled.
    adapter!!.onLoaded()

  }

  override fun onRefresh() {
    modelCategory.reload()
    // The spinner is hidden at once rather than when the reload completes.
    requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_generic_swipe).isRefreshing = false
  }

}
