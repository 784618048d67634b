package com.pelnetix.blackwallpapers.ui.holders

import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.objects.ObjectAd
import com.pelnetix.blackwallpapers.utils.reusables.Live
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.nativead.NativeAd

class HolderNative(view: View): RecyclerView.ViewHolder(view) {

    val context: Context = view.context
    val template: TemplateView = view.findViewById(R.id.ad_native_template)
    private var bound: ObjectAd? = null

    fun bind(destroy: Live<Boolean>, objectAd: ObjectAd){
        val activity = context as AppCompatActivity
        bound = objectAd

        // An ad that is already loaded is shown at once. Otherwise the template is filled when the
        // ad's Live value changes, if this holder still shows that slot.
        if (objectAd.ad.value != null) {
            template.setNativeAd(objectAd.ad.value as NativeAd)
        } else {
            objectAd.ad.onChange { nativeAd ->
                nativeAd?.let { if (bound === objectAd) template.setNativeAd(it) }
            }
        }

        // Release the loaded ad once the owner signals destruction
        destroy.onChange { destroyed ->
            if (destroyed) {
                // The ad is released only if it had loaded by the time destruction is signalled.
                if (objectAd.ad.value != null) {
                    objectAd.ad.value?.destroy()
                }
            }
        }
    }
}
