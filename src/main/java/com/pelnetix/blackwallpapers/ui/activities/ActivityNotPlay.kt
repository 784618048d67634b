/*
 * Shows the activity_not_play layout and has no other logic.
 */
package com.pelnetix.blackwallpapers.ui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelnetix.blackwallpapers.R

class ActivityNotPlay: AppCompatActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_not_play)
	}
}
