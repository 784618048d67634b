// Stand-in for Doki: a screen with a plain "don't kill my app" notice for the phone's manufacturer.
package dev.doubledot.doki.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import dev.doubledot.doki.api.extensions.DONT_KILL_MY_APP_DEFAULT_MANUFACTURER

class DokiActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val asked = intent.getStringExtra(EXTRA_MANUFACTURER) ?: DONT_KILL_MY_APP_DEFAULT_MANUFACTURER
        val maker = if (asked == DONT_KILL_MY_APP_DEFAULT_MANUFACTURER) Build.MANUFACTURER else asked
        title = "Don't kill my app"
        val pad = (24 * resources.displayMetrics.density).toInt()
        val text = TextView(this).apply {
            id = android.R.id.message
            setPadding(pad, pad, pad, pad)
            textSize = 16f
            // Unlike the library, which loads each maker's own steps over the network, this screen
            // shows one fixed built-in text with only the maker's name filled in.
            text = "Phones made by $maker may stop apps that work in the background, so scheduled tasks " +
                "such as changing the wallpaper can stop running.\n\n" +
                "To keep them running, open Settings > Apps > this app > Battery, choose " +
                "\"Unrestricted\" (or turn battery optimisation off), and allow it to start in the background."
        }
        setContentView(ScrollView(this).apply { addView(text) })
    }

    companion object {
        const val EXTRA_MANUFACTURER = "manufacturer"

        @JvmStatic
        fun start(context: Context, manufacturer: String) {
            context.startActivity(Intent(context, DokiActivity::class.java).putExtra(EXTRA_MANUFACTURER, manufacturer))
        }
    }
}
