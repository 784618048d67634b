/*
 * Binds the auto-wallpaper row: a switch, a next button, an on view and a label. The shared
 * AUTO_WALL_STATUS value is seeded from the "autoStatus" preference and, through changeState,
 * decides which of next and on shows and where the switch sits. Switching off stops the scheduled
 * work.
 */
package com.pelnetix.blackwallpapers.ui.holders

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.ui.activities.ActivityAutoWallpaper
import com.pelnetix.blackwallpapers.utils.handlers.HandlerToast
import com.pelnetix.blackwallpapers.utils.handlers.HandlerWallpaper
import com.pelnetix.blackwallpapers.utils.reusables.AUTO_WALL_STATUS
import com.pelnetix.blackwallpapers.utils.reusables.gone
import com.pelnetix.blackwallpapers.utils.reusables.openActivity
import com.pelnetix.blackwallpapers.utils.reusables.prefs
import com.pelnetix.blackwallpapers.utils.reusables.putAny
import com.pelnetix.blackwallpapers.utils.reusables.show
import com.github.angads25.toggle.widget.LabeledSwitch
import com.orhanobut.hawk.Hawk
import java.util.UUID

class HolderAutoWallpaper(view: View) : RecyclerView.ViewHolder(view) {
    val status: LabeledSwitch = view.findViewById(R.id.holder_auto_wallpaper_status)
    val next: FrameLayout = view.findViewById(R.id.holder_auto_wallpaper_next)
    val on: View = view.findViewById(R.id.holder_auto_wallpaper_on)
    val text: TextView = view.findViewById(R.id.holder_auto_wallpaper_text)
    /**
     * Every click handler below casts this to AppCompatActivity, so the row must be inflated with
     * such an activity's context or the cast fails on click.
     */
    val context: Context = view.context

    fun bind() {
        // The listener is registered before the value is assigned, so the assignment from
        // preferences can reach changeState.
        AUTO_WALL_STATUS.onChange { changeState(it) }
        AUTO_WALL_STATUS.value = prefs.getBoolean("autoStatus", false)
        on.setOnClickListener { (context as AppCompatActivity).openActivity(ActivityAutoWallpaper::class.java) }
        text.setOnClickListener { (context as AppCompatActivity).openActivity(ActivityAutoWallpaper::class.java) }
        next.setOnClickListener {
            HandlerToast.info("changing wallpaper")
            HandlerWallpaper.autoWallpaper(context, (context as AppCompatActivity).lifecycleScope)
        }

        // Only a switch-off while the preference still reads true acts, so switching on or a
        // repeated off does nothing here. It clears the preference, cancels the WorkManager job
        // whose id string is kept in Hawk under "autoWallpaper", drops that key and swaps next for
        // on.
        status.setOnToggledListener { _, isOn ->
            if (!isOn && prefs.getBoolean("autoStatus", false)) {
                prefs.putAny("autoStatus", false)
                WorkManager.getInstance(context)
                    .cancelWorkById(UUID.fromString(Hawk.get<String>("autoWallpaper")))
                Hawk.delete("autoWallpaper")
                next.gone()
                on.show()
            }
        }

    }

    /**
     * True shows next and hides on, false the reverse. The switch is written only when it differs
     * from state.
     */
    private fun changeState(state: Boolean) {
        if (state) {
            if (!status.isOn) {
                status.isOn = true
            }
            next.show()
            on.gone()
        } else {
            if (status.isOn) {
                status.isOn = false
            }
            next.gone()
            on.show()
        }
    }
}
