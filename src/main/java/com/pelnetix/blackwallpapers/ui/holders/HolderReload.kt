/*
 * Renders a reload row whose button republishes a stored event. A tap sends an RxType built from
 * objectReload.type and objectReload.data on rxBusType, and any reaction is left to its
 * subscribers. bind only sets the listener and does not touch the text view.
 */
package com.pelnetix.blackwallpapers.ui.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.objects.ObjectReload
import com.pelnetix.blackwallpapers.utils.reusables.RxType
import com.pelnetix.blackwallpapers.utils.reusables.rxBusType
import com.google.android.material.card.MaterialCardView

class HolderReload(view: View): RecyclerView.ViewHolder(view) {

    val button = view.findViewById<MaterialCardView>(R.id.holder_reload_button)
    val text = view.findViewById<TextView>(R.id.holder_reload_text)

    fun bind(objectReload: ObjectReload) {

        button.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                rxBusType.accept(RxType(objectReload.type, objectReload.data))
            }
        })
    }
}
