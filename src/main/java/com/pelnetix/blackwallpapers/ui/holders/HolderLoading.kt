/*
 * Plain view holder for a loading row, and it binds no data.
 */
package com.pelnetix.blackwallpapers.ui.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class HolderLoading(view: View): RecyclerView.ViewHolder(view)
