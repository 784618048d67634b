/*
 * Hosts the settings screen. onCreate installs the toolbar with an up arrow and adds
 * SettingsFragment to the frame, and onResume styles the status bar by night mode and API level.
 * The nested fragment inflates the preference XML, then wires up the cache entry, a fixed version
 * summary and the theme list, whose new value goes to F.nightMode.
 */
package com.pelnetix.blackwallpapers.ui.activities

import android.os.Build
import android.os.Bundle
import android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
import android.view.View.SYSTEM_UI_FLAG_VISIBLE
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.utils.reusables.Colors
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.toast

class ActivitySettings : AppCompatActivity(R.layout.activity_settings) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setSupportActionBar(findViewById<Toolbar>(R.id.activity_settings_toolbar))
        supportActionBar!!.title = "Settings"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // On recreation the fragment manager restores the fragment itself, so replacing only on a
        // fresh start keeps a single SettingsFragment in the frame.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.activity_settings_frame, SettingsFragment())
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()

        // Branches are tested in order. Forced night mode clears the flags. Otherwise API 23 and
        // up get a light status bar with dark icons, and older devices, which lack that flag, get
        // a black bar. For example, follow-system mode on API 29 takes the second branch.
        when {
            AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES -> {
                window.decorView.systemUiVisibility = SYSTEM_UI_FLAG_VISIBLE
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                window.decorView.systemUiVisibility = SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> {
                window.statusBarColor = Colors.BLACK
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        private lateinit var cache: Preference
        private lateinit var version: Preference

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.prefs_settings, rootKey)

            cache = findPreference("prefsCache")!!
            version = findPreference("prefsVersion")!!

            version.summary = "v1.6 (16)"
            // The summary is set only when the callback delivers a non-null value; otherwise the
            // summary from the XML stays.
            F.appCache(requireActivity()) { if (it != null) cache.summary = "$it • Click to clear cache" }

            cache.setOnPreferenceClickListener {
                F.deleteCache(requireActivity())
                // The summary switches to the cleared text as soon as the call returns, without
                // reading a new size.
                cache.summary = "0MB • Cache Cleared"
                toast("Cache Cleared")
                true
            }

            findPreference<ListPreference>("prefsTheme")!!.setOnPreferenceChangeListener { _, newValue ->
                F.nightMode(newValue.toString())
                true
            }
        }
    }
}
