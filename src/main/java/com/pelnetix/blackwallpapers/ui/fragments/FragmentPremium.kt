/*
 * Shows the premium list from the activity-shared ModelPremium as a ViewPager2 carousel, where
 * neighbouring pages are shifted inwards and shrunk so their edges show. The same flow as the home
 * screen applies: list emissions reach bindViewpager, bus events reach rxType, and the adapter's
 * loading signal calls loadMore(true). Swipe-to-refresh is disabled when the view is created, so
 * the refresh listener attached later cannot be triggered by a pull.
 */
package com.pelnetix.blackwallpapers.ui.fragments

import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.models.ModelPremium
import com.pelnetix.blackwallpapers.objects.ObjectIssue
import com.pelnetix.blackwallpapers.ui.adapters.AdapterPremium
import com.pelnetix.blackwallpapers.utils.reusables.RxType
import com.pelnetix.blackwallpapers.utils.reusables.dpToPx
import com.pelnetix.blackwallpapers.utils.reusables.rxBusType
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.fragment_premium.*
import kotlin.math.abs

class FragmentPremium : Fragment(R.layout.fragment_premium), SwipeRefreshLayout.OnRefreshListener {

 
    private val modelPremium: ModelPremium by activityViewModels()

    private var disposable: CompositeDisposable = CompositeDisposable()
    private var adapter: AdapterPremium? = null
    private var listObserver = Observer<List<Any>> { bindViewpager(it) }
    private val errorObserver = Observer<ObjectIssue> { }
    /**
     * Passes true to loadMore; a bus "loadMore" event for "premium" passes false instead.
     */
    private val loadMoreObserver = Observer<Void> { modelPremium.loadMore(true) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState) 
        modelPremium.getLiveList().observe(viewLifecycleOwner, listObserver)
        modelPremium.errors().observe(viewLifecycleOwner, errorObserver)
        disposable.add(rxBusType.subscribe { rxType(it) })
        // The refresh gesture is switched off here, although bindViewpager still attaches the
        // listener.
        fragment_premium_swipe.isEnabled = false
    }

    override fun onDestroyView() {
        // A recreated view subscribes again and gets a new adapter.
        disposable.clear()
        adapter = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    private fun rxType(type: RxType) {
        when {
            // Only "premium" load-more events apply here.
            type.type == "loadMore" && type.data == "premium" -> modelPremium.loadMore(false)

            // Unlike the home screen, a reload takes no list name.
            type.type === "reloadPremium" -> modelPremium.reload()

            type.type === "imageLiked" -> modelPremium.like(type.data.toString())
            type.type === "imageDisliked" -> modelPremium.dislike(type.data.toString())
        }
    }

    private fun setViewpager() {
        fragment_premium_vp.apply {
            // Keeps three pages on each side laid out, so the neighbours that the transformer
            // moves into view already exist.
            offscreenPageLimit = 3
            // Shifts neighbouring pages towards the current one so their edges stay visible
            setPageTransformer { page, position ->
                val viewPager = page.parent.parent as ViewPager2
                // position is the page's distance from the current page, so 0 gives 0, +1 gives
                // minus twice dpToPx(30), pulling the next page back, and −1 gives the same amount
                // positive.
                val offset = position * -(2 * dpToPx(30))
                if (viewPager.orientation == ViewPager2.ORIENTATION_HORIZONTAL) {
                    // In right-to-left layouts pages run the other way, so the shift is mirrored.
                    if (ViewCompat.getLayoutDirection(viewPager) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                        page.translationX = -offset
                    } else {
                        page.translationX = +offset
                    }
                    // Height scale is 1.0 at the centre, 0.85 at ±1 and 0.7 at ±2.
                    page.scaleY = 1 - (0.15f * abs(position))
                } else {
                    // Vertical pagers get only the shift and no scaling.
                    page.translationY = offset
                }
            }
        }
    }

    private fun bindViewpager(list: List<Any>) {
        if (adapter == null) {

            // The adapter is given the pager itself.
            adapter = AdapterPremium(fragment_premium_vp)
            adapter?.setData(list)
            // The page transformer and offscreen limit are set before the adapter is attached.
            setViewpager()
            fragment_premium_vp.adapter = adapter
            fragment_premium_swipe.setOnRefreshListener(this)
            adapter?.onLoading()?.observe(viewLifecycleOwner, loadMoreObserver)
        } else {
            adapter?.setData(list)
            adapter?.notifyDataSetChanged()
        }
        // Signals the adapter after every list, whether new or replaced.
        adapter?.onLoaded()
    }

    override fun onRefresh() {
        modelPremium.reload()
        // Hides the spinner as soon as the reload is requested.
        fragment_premium_swipe.isRefreshing = false
    }

}
