/*
 * Builds the app's Material alert dialogs: a logout confirmation, a wallpaper target picker, a
 * progress spinner and the pro purchase sheet. Logout signs out through AuthGoogle. Then, on the
 * main thread, it clears stored likes and user keys from Hawk before calling the caller's
 * callback. The progress dialog follows DISMISS_PROGRESS_DIALOG, where true dismisses it and false
 * shows it, and the pro sheet's buttons set it to false before calling HandlerBilling. Pro prices
 * come from SKU_INAPP_RESULT and SKU_SUBS_RESULT, which are loaded through HandlerBilling first
 * when both are empty.
 */
package com.pelnetix.blackwallpapers.utils.handlers

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.auth.AuthGoogle
import com.pelnetix.blackwallpapers.utils.reusables.DISMISS_PROGRESS_DIALOG
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.RxType
import com.pelnetix.blackwallpapers.utils.reusables.SKU_INAPP_RESULT
import com.pelnetix.blackwallpapers.utils.reusables.SKU_SUBS_RESULT
import com.pelnetix.blackwallpapers.utils.reusables.gone
import com.pelnetix.blackwallpapers.utils.reusables.onMain
import com.pelnetix.blackwallpapers.utils.reusables.rxBusType
import com.pelnetix.blackwallpapers.utils.reusables.show
import com.pelnetix.blackwallpapers.utils.reusables.toast
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.orhanobut.hawk.Hawk

object HandlerDialog {
    /**
     * The callback runs only when sign-out returns non-null data. An error alone only shows a
     * toast, and nothing is cleared.
     */
    fun logout(context: Context, callback: () -> Unit) {
        val builder = MaterialAlertDialogBuilder(context, R.style.AlertDialogTheme)
        builder.setTitle("LOGOUT")
        val message = "Do you wish to Logout ?              "
        builder.setMessage(message)
        builder.setPositiveButton("LOGOUT") { _, _ ->
            AuthGoogle.signOut(context) { error, data ->
                onMain {
                    error?.let {
                        toast(context, it.toString())
                    }
                    data?.let {
                        toast(context, "Successfully signed out")

                        // Drop every stored like and tell listeners they are gone
                        if (Hawk.contains("allLikes")) {
                            // Likes are stored as one comma-joined id string. For example, "a,b"
                            // deletes F.fav("a") and F.fav("b") and publishes an imageDisliked
                            // event for each id.
                            val likeIds = Hawk.get<String>("allLikes").split(",")
                            for (id in likeIds) {
                                Hawk.delete(F.fav(id))
                                rxBusType.accept(RxType("imageDisliked", id))
                            }
                        }
                        // These deletes run even when allLikes was absent, so every user key is
                        // cleared on any successful sign-out.
                        Hawk.delete("allLikes")
                        Hawk.delete("allLikesData")
                        Hawk.delete("token")
                        Hawk.delete("userName")
                        Hawk.delete("userEmail")
                        Hawk.delete("userGid")
                        Hawk.delete("userId")

                        // This is called last, so the caller sees storage already in the
                        // logged-out state.
                        callback()
                    }
                }
            }
        }
        builder.setNegativeButton("DISMISS") { dialog, _ ->
            dialog.dismiss()
        }
        val dialog = builder.create()
        // Not cancelable, so only the two buttons close the dialog.
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * The context is cast to AppCompatActivity, so any other Context throws ClassCastException.
     * The callback receives "lockscreen", "homescreen" or "homeLockScreen".
     */
    fun wallpaper(context: Context, callback: (String) -> Unit) {
        val builder = MaterialAlertDialogBuilder(context, R.style.Theme_Walloz_Dialog)
        val dialogView = (context as AppCompatActivity).layoutInflater.inflate(R.layout.dialog_wallpaper, null)
        builder.setView(dialogView)

        // Lock-screen wallpaper targets need API 24 (N), so both lock options are hidden on older
        // devices, leaving only homescreen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            gone(dialogView.findViewById<LinearLayout>(R.id.dialog_wallpaper_home_lock))
            gone(dialogView.findViewById<LinearLayout>(R.id.dialog_wallpaper_lockscreen))
        }

        val dialog = builder.create()
        dialog.show()

        // Each option dismisses the dialog before calling back, so the callback runs with the
        // picker already closed.
        dialogView.findViewById<LinearLayout>(R.id.dialog_wallpaper_lockscreen).setOnClickListener {
            dialog.dismiss()
            callback("lockscreen")
        }
        dialogView.findViewById<LinearLayout>(R.id.dialog_wallpaper_homescreen).setOnClickListener {
            dialog.dismiss()
            callback("homescreen")
        }
        dialogView.findViewById<LinearLayout>(R.id.dialog_wallpaper_home_lock).setOnClickListener {
            dialog.dismiss()
            callback("homeLockScreen")
        }
    }

    /**
     * The dialog is created but not shown here. It appears only when DISMISS_PROGRESS_DIALOG
     * changes to false. Each call builds a new dialog and registers another listener.
     */
    fun progress(activity: AppCompatActivity) {
        val builder = MaterialAlertDialogBuilder(activity, R.style.Theme_Walloz_Dialog)
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_progress, null)
        builder.setView(dialogView)
        val dialog = builder.create()
        dialog.setCancelable(false)

        DISMISS_PROGRESS_DIALOG.onChange {
            if (it)
                dialog.dismiss()
            else
                dialog.show()
        }
    }

    fun pro(activity: AppCompatActivity, message: String? = null) {
        val view = activity.layoutInflater.inflate(R.layout.dialog_pro, null)

        // Details are fetched only when both lists are empty. If only one list is filled, the else
        // branch still calls pro_setInfo, which indexes both lists.
        if (SKU_INAPP_RESULT.isEmpty() && SKU_SUBS_RESULT.isEmpty()) {
            HandlerBilling.startConnection {
                // This continues only when startConnection connects and passes null.
                if (it == null) {
                    HandlerBilling.querySkuDetails {
                        // Both lists must be non-empty, because pro_setInfo reads element 0 of
                        // each.
                        if (SKU_INAPP_RESULT.isNotEmpty() && SKU_SUBS_RESULT.isNotEmpty())
                            pro_setInfo(view)
                    }
                }
            }
        } else
            pro_setInfo(view)

        val builder = MaterialAlertDialogBuilder(activity, R.style.Theme_Walloz_Dialog)
        builder.setView(view)

        val dialog = builder.create()
        dialog.show()
        // findViewById on the dialog works only after show(). The !! throws if the layout lacks
        // this view. With no message, the info line is hidden.
        val info = dialog.findViewById<TextView>(R.id.dialog_pro_info)!!
        message?.let {
            info.text = it
            show(info)
        } ?: gone(info)

        view.findViewById<MaterialCardView>(R.id.dialog_pro_onetime).setOnClickListener {
            // Sets the value to false so the progress dialog shows while the purchase starts.
            DISMISS_PROGRESS_DIALOG.value = false
            if (HandlerBilling.billingClient.isReady) {
                HandlerBilling.buyOneTime(activity)
                dialog.dismiss()
            } else {
                HandlerBilling.startConnection {
                    // A non-null error from startConnection is ignored, so no purchase starts and
                    // the sheet stays open.
                    it?.let { }
                            ?: run {
                                HandlerBilling.buyOneTime(activity)
                                dialog.dismiss()
                            }
                }
            }
        }
        view.findViewById<MaterialCardView>(R.id.dialog_pro_subs).setOnClickListener {
            DISMISS_PROGRESS_DIALOG.value = false
            if (HandlerBilling.billingClient.isReady) {
                HandlerBilling.buySubscription(activity)
                dialog.dismiss()
            } else {
                HandlerBilling.startConnection {
                    it?.let { }
                            ?: run {
                                HandlerBilling.buySubscription(activity)
                                dialog.dismiss()
                            }
                }
            }
        }

        view.findViewById<TextView>(R.id.dialog_pro_restore).setOnClickListener {
            DISMISS_PROGRESS_DIALOG.value = false
            HandlerBilling.restorePurchase()
        }
    }

    /**
     * Wrapped in onMain because it is also reached from billing callbacks, and views must be
     * updated on the main thread.
     */
    private fun pro_setInfo(view: View) {
        onMain {
            view.findViewById<TextView>(R.id.dialog_pro_price_onetime).text = SKU_INAPP_RESULT[0].price
            // The subscription price gets a fixed "/ 6 months" suffix, for example "$2.99/ 6
            // months".
            view.findViewById<TextView>(R.id.dialog_pro_price_subs).text = "${SKU_SUBS_RESULT[0].price}/ 6 months"
        }
    }
}
