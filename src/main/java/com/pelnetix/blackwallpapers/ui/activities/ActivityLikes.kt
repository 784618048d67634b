/*
 * Shows the user's liked wallpapers in a two-column staggered grid, with the data coming from
 * ModelLikes. Each emission of the model's liveList goes to bindRecycler. The first emission
 * builds the adapter and the grid, and later emissions only swap the data. The adapter's loading
 * signal and bus events of type loadMore ask the model for more items, while reloadLikes and
 * imageDisliked events reload the list or remove an entry. The bus subscription is held in one
 * CompositeDisposable, which onDestroy clears.
 */
package com.pelnetix.blackwallpapers.ui.activities

import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.models.ModelLikes
import com.pelnetix.blackwallpapers.ui.adapters.AdapterImage
import com.pelnetix.blackwallpapers.utils.reusables.Colors
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.Live
import com.pelnetix.blackwallpapers.utils.reusables.RxType
import com.pelnetix.blackwallpapers.utils.reusables.rxBusType
import io.reactivex.disposables.CompositeDisposable

/**
 * Simple view for user likes
 * */
class ActivityLikes: AppCompatActivity(R.layout.activity_generic), SwipeRefreshLayout.OnRefreshListener{

	private var adapter: AdapterImage? = null
	private val modelLikes by viewModels<ModelLikes>()
	private val disposable = CompositeDisposable()
	/**
	 * Handed to each AdapterImage built here, and set to true in onDestroy after the bus
	 * subscription is cleared.
	 */
	private val destroy = Live(false)
	/**
	 * Kept as a field so that one instance is registered with the model's list in onCreate.
	 */
	private val listObserver = object: Observer<List<Any>>{
		override fun onChanged(list: List<Any>) { bindRecycler(list) }
	}
	/**
	 * Fires when the adapter reports loading and asks the model for more with true, while the bus
	 * path passes false.
	 */
	private val loadMoreObserver = object: Observer<Void?>{
		override fun onChanged(v: Void?) { modelLikes.loadMore(true) }
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		//Set night mode
		F.nightMode()

		//Initialize activity view
		setSupportActionBar(findViewById<Toolbar>(R.id.activity_generic_toolbar))
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.title = "Favourites"

		//Initialize data events
		modelLikes.liveList.observe(this, listObserver)

		//Register event handler
		disposable.add(rxBusType.subscribe { type -> rxType(type) })
	}

	override fun onResume() {
		super.onResume()

		//Theme utils
		if(AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES)
			// In night mode the flags are reset to visible, so no light-status-bar flag stays set.
			window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			// In day mode on API 23 and up, the light status bar flag makes the status bar icons
			// dark.
			window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
		else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			// Versions below API 23 lack that flag, so the bar is painted black instead.
			window.statusBarColor = Colors.BLACK
	}

	override fun onDestroy() {
		// Cleared first so that bus events stop reaching the model while the screen is torn down.
		disposable.clear()
		destroy.value = true
		super.onDestroy()
	}

	/**
	 * Closes the screen directly, and onSupportNavigateUp sends the toolbar Up arrow here as well.
	 */
	override fun onBackPressed() { finish() }

	override fun onSupportNavigateUp(): Boolean {
		onBackPressed()
		return true
	}

	override fun onRefresh() {
		modelLikes.reload()
		// The spinner is stopped at once rather than after the reload, and the new items arrive
		// later through liveList.
		findViewById<SwipeRefreshLayout>(R.id.activity_generic_swipe).isRefreshing = false
	}

	private fun rxType(type: RxType){
		// Only a loadMore event whose data is likeWalls is taken, so load requests for other lists
		// are ignored.
		if(type.type == "loadMore" && type.data == "likeWalls")
			modelLikes.loadMore(false)
		else if(type.type === "reloadLikes"){
			modelLikes.reload()
		} else if(type.type === "imageDisliked"){
			modelLikes.dislike(type.data.toString())
		}
	}

	private fun bindRecycler(list: List<Any>){

		// Setup and listeners are attached only on the first emission, so they are never
		// registered twice.
		if(adapter == null){
			adapter = AdapterImage(destroy, findViewById(R.id.activity_generic_recycler))
			adapter!!.setData(list)

			findViewById<RecyclerView>(R.id.activity_generic_recycler).itemAnimator = null
			findViewById<RecyclerView>(R.id.activity_generic_recycler).layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
			findViewById<RecyclerView>(R.id.activity_generic_recycler).adapter = adapter
			findViewById<RecyclerView>(R.id.activity_generic_recycler).scrollToPosition(0)

			findViewById<SwipeRefreshLayout>(R.id.activity_generic_swipe).setOnRefreshListener(this)
			adapter!!.onLoading().observe(this, loadMoreObserver)

		} else {
			adapter!!.setData(list)
			// Later emissions replace the data and then redraw the whole grid.
			adapter!!.notifyDataSetChanged()
		}

		// Runs on both paths, after the new data is in place.
		adapter!!.onLoaded()
	}
}
