/*
 * Opens a search for the tag passed in the "tag" intent extra. It pre-fills MaterialSearchBar with
 * that tag and hosts a single FragmentSearch page for it in a view pager. Confirming a non-empty
 * query hides the keyboard and posts a "reloadSearch" event with the new text on rxBusType. The
 * activity itself is not restarted. The back key and the bar's back and navigation buttons all
 * finish the activity.
 */
package com.pelnetix.blackwallpapers.ui.activities

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.ui.fragments.FragmentSearch
import com.pelnetix.blackwallpapers.utils.reusables.Colors
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.RxType
import com.pelnetix.blackwallpapers.utils.reusables.ViewPagerAdapter
import com.pelnetix.blackwallpapers.utils.reusables.hideKeyboard
import com.pelnetix.blackwallpapers.utils.reusables.rxBusType
import com.mancj.materialsearchbar.MaterialSearchBar
import kotlinx.android.synthetic.main.activity_search.*

@Suppress("DEPRECATION")
class ActivitySearch : AppCompatActivity(R.layout.activity_search), MaterialSearchBar.OnSearchActionListener {
    // Set in onCreate before any view uses it.
    lateinit var tag: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        F.nightMode()
        // With no extras or no "tag" key, the nullable toString yields the text "null", which then
        // fills the bar.
        tag = intent.extras?.getString("tag").toString()
        activity_search_toolbar.setPlaceHolder(tag)
        activity_search_toolbar.searchEditText.setText(tag)
        // Replaces the bar's navigation icon with a left arrow, which closes the activity in
        // onButtonClicked.
        activity_search_toolbar.findViewById<ImageView>(R.id.mt_nav).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.vd_arrow_left))
        val adapter = ViewPagerAdapter(supportFragmentManager)
        // The fragment is built once with the starting tag, and later queries reach it only
        // through the bus.
        adapter.addFragment(FragmentSearch(tag), "SEARCH")
        activity_search_viewpager.adapter = adapter
        activity_search_toolbar.setOnSearchActionListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Same status bar choice as the other screens: reset in night mode, dark icons on API 23
        // and up, a black bar before that.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                window.statusBarColor = Colors.BLACK
        }
    }

    override fun onBackPressed() {
        // Finishes directly instead of running the default back handling.
        finish()
    }

    // Required by the listener interface; search state changes are ignored.
    override fun onSearchStateChanged(enabled: Boolean) {}

    override fun onSearchConfirmed(text: CharSequence?) {
        // Null or empty input posts nothing.
        if (text?.isNotEmpty() == true) {
            hideKeyboard()
            rxBusType.accept(RxType("reloadSearch", text.toString()))
        }
    }

    override fun onButtonClicked(buttonCode: Int) {
        when (buttonCode) {
            // Both the back and navigation buttons close the screen.
            MaterialSearchBar.BUTTON_BACK -> finish()
            MaterialSearchBar.BUTTON_NAVIGATION -> finish()
        }
    }
}
