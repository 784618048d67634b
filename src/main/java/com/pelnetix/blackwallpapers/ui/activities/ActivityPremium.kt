/*
 * Shows the premium image list from ModelPremiumA in a two-column staggered grid, and the options
 * menu reorders it by random, name or latest. The view model's live list feeds bindRecycler, which
 * builds the adapter on the first delivery and only swaps its data after that. Events from the
 * shared rxBusType bus drive paging, reloads and like or dislike updates on the model. The current
 * sort is kept in a field so that every later reload reuses it. The destroy flag goes to the
 * adapter and is set to true in onDestroy, after the bus subscription is cleared.
 */
package com.pelnetix.blackwallpapers.ui.activities

import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.models.ModelPremiumA
import com.pelnetix.blackwallpapers.ui.adapters.AdapterImage
import com.pelnetix.blackwallpapers.utils.reusables.Colors
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.Live
import com.pelnetix.blackwallpapers.utils.reusables.RxType
import com.pelnetix.blackwallpapers.utils.reusables.rxBusType
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_generic.*

class ActivityPremium : AppCompatActivity(R.layout.activity_generic), SwipeRefreshLayout.OnRefreshListener {

    // The viewModels delegate scopes the model to this activity, so the list survives
    // configuration changes.
    private val modelPremiumA by viewModels<ModelPremiumA>()
    private var adapter: AdapterImage? = null
    private val disposable = CompositeDisposable()
    // Sort key passed to every reload; it starts as "latest" until a menu item changes it.
    private var sort = "latest"
    // Shared with AdapterImage; becomes true only in onDestroy.
    private val destroy = Live(false)
    private var id_2: String? = null
    private val listObserver = Observer<List<Any>> { list -> bindRecycler(list) }
    // Runs when the adapter's loading signal fires and calls loadMore(true), while the bus
    // "loadMore" event calls loadMore(false).
    private val loadMoreObserver = Observer<Void?> { modelPremiumA.loadMore(true) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        F.nightMode()
        setSupportActionBar(activity_generic_toolbar)
        supportActionBar?.title = "Premium"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Observed with this activity as lifecycle owner, so list updates stop once it is
        // destroyed.
        modelPremiumA.getLiveList().observe(this, listObserver)
        // The subscription is held in disposable so onDestroy can cancel it.
        disposable.add(rxBusType.subscribe { type -> rxType(type) })
    }


    override fun onResume() {
        super.onResume()
        // Forced night mode resets the flags, leaving light status bar icons; otherwise API 23 and
        // up gets dark icons on a light bar, and older versions, which lack that flag, get a black
        // status bar.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                window.statusBarColor = Colors.BLACK
            }
        }
    }

    override fun onDestroy() {
        // The bus subscription is cleared before the destroy flag is set, so no further event
        // reaches the model during teardown.
        disposable.clear()
        destroy.value = true
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (menu != null) {
            menuInflater.inflate(R.menu.premium, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.premium_menu_random -> {
                // The chosen sort is kept, so pull-to-refresh and "reloadPremiumA" reload
                // with the same order.
                sort = "random"
                modelPremiumA.reload("random")
                item.isChecked = true
            }
            R.id.premium_menu_name -> {
                sort = "name"
                modelPremiumA.reload("name")
                item.isChecked = true
            }
            R.id.premium_menu_latest -> {
                sort = "latest"
                modelPremiumA.reload("latest")
                item.isChecked = true
            }
        }
        // Falls through to the base class for items not matched above, such as the up button.
        return super.onOptionsItemSelected(item)
    }

    private fun rxType(type: RxType) {
        // "loadMore" is handled only when its data is "premiumA".
        if (type.type == "loadMore" && type.data == "premiumA") {
            modelPremiumA.loadMore(false)
        } else if (type.type === "reloadPremiumA") {
            modelPremiumA.reload(sort)
        } else if (type.type === "imageLiked") {
            // The event data is converted to a string and passed to the model as the image key.
            modelPremiumA.like(type.data.toString())
        } else if (type.type === "imageDisliked") {
            modelPremiumA.dislike(type.data.toString())
        }
    }

    private fun bindRecycler(list: List<Any>) {
        // The first delivered list sets up the whole grid; each later one only replaces the
        // adapter's data.
        when (adapter) {
            null -> {
                adapter = AdapterImage(destroy, activity_generic_recycler)
                adapter?.setData(list)
                // Item change animations are turned off, so a full notifyDataSetChanged redraws
                // without animating every cell.
                activity_generic_recycler.itemAnimator = null
                activity_generic_recycler.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
                activity_generic_recycler.adapter = adapter
                activity_generic_recycler.scrollToPosition(0)
                // Pull-to-refresh is wired only here, so it does nothing until the first list has
                // arrived.
                activity_generic_swipe.setOnRefreshListener(this)
                // Registered once with the first adapter, so each loading signal triggers a single
                // loadMore.
                adapter?.onLoading()?.observe(this, loadMoreObserver)
            }
            else -> {
                adapter?.setData(list)
                adapter?.notifyDataSetChanged()
            }
        }
        // Runs on both branches, so the adapter leaves its loading state after every delivered
        // list.
        adapter?.onLoaded()
    }

    override fun onRefresh() {
        modelPremiumA.reload(sort)
        // The spinner is hidden at once instead of waiting for the reload to finish.
        activity_generic_swipe.isRefreshing = false
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow behaves the same as the back key.
        onBackPressed()
        return true
    }
}
