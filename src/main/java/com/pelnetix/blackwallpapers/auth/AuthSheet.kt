/*
 * Shows a bottom sheet that starts Google sign-in only once the user has ticked the privacy
 * checkbox. While AuthGoogle.signIn runs, the sheet shows a progress view. On success it stores
 * the token and user fields in Hawk, publishes a login event on rxBusType and closes itself. Three
 * flags drive the flow: loginWorking marks a sign-in in progress, doubleBackToExitPressedOnce
 * records one tap made during it, and exited tells the late callback to ignore its result once the
 * sheet has been dismissed.
 */
package com.pelnetix.blackwallpapers.auth

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.pelnetix.blackwallpapers.R
import com.pelnetix.blackwallpapers.utils.handlers.HandlerToast
import com.pelnetix.blackwallpapers.utils.reusables.F
import com.pelnetix.blackwallpapers.utils.reusables.RxType
import com.pelnetix.blackwallpapers.utils.reusables.gone
import com.pelnetix.blackwallpapers.utils.reusables.onMain
import com.pelnetix.blackwallpapers.utils.reusables.rxBusType
import com.pelnetix.blackwallpapers.utils.reusables.show
import com.pelnetix.blackwallpapers.utils.reusables.toast
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.card.MaterialCardView
import com.orhanobut.hawk.Hawk
import kotlinx.coroutines.GlobalScope

class AuthSheet : BottomSheetDialogFragment() {

    /**
     * Set by the first tap on the button while a sign-in is running. A later tap then dismisses
     * the sheet.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * Once true, the sign-in callback skips both its error and its success handling.
     */
    internal var exited = false
    /**
     * True from the first accepted tap until an error resets it. Taps made meanwhile go to the
     * exit branch instead of starting another sign-in.
     */
    internal var loginWorking = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.bottom_sheet_auth, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val text: Spanned
        // FROM_HTML_MODE_COMPACT needs API 24. Older devices use the single-argument overload.
        text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(
                "<p>Accept our <a href=\"https://wallpapers.example/privacy_policy.html\">Privacy Policy</a> and <a href=\"https://wallpapers.example/terms.html\">Terms of Service</a></p>",
                Html.FROM_HTML_MODE_COMPACT
            )
        } else {
            Html.fromHtml("<p>Accept our <a href=\"https://wallpapers.example/privacy_policy.html\">Privacy Policy</a> and <a href=\"https://wallpapers.example/terms.html\">Terms of Service</a></p>")
        }


        requireView().findViewById<TextView>(R.id.bottom_sheet_auth_text_privacy).text =
            text
        // Without LinkMovementMethod the anchors in the Spanned text would be drawn but would not
        // react to taps.
        requireView().findViewById<TextView>(R.id.bottom_sheet_auth_text_privacy).movementMethod =
            LinkMovementMethod.getInstance()

        requireView().findViewById<MaterialCardView>(R.id.bottom_sheet_auth_button).setOnClickListener {
            // The checkbox is read on every tap, so unticking it later blocks new attempts.
            if (requireView().findViewById<CheckBox>(R.id.agree_privacy).isChecked) {
                if (loginWorking) {
                    // With a sign-in running, the first tap only sets the flag and shows a toast.
                    // The second tap sets exited and dismisses the sheet.
                    if (doubleBackToExitPressedOnce) {
                        exited = true
                        dismiss()
                    } else {
                        doubleBackToExitPressedOnce = true
                        toast(this, "Please click BACK again to exit")
                    }
                } else {
                    // Switches to the working look: the button turns red, the button text and
                    // progress appear, and the idle text and the bottom_sheet_auth_button_l view
                    // are hidden.
                    requireView().findViewById<MaterialCardView>(R.id.bottom_sheet_auth_button)
                        .setCardBackgroundColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.red
                            )
                        )
                    show(requireView().findViewById<View>(R.id.bottom_sheet_auth_button_text))
                    gone(requireView().findViewById<View>(R.id.bottom_sheet_auth_text))
                    show(requireView().findViewById<View>(R.id.bottom_sheet_auth_progress))
                    gone(requireView().findViewById<View>(R.id.bottom_sheet_auth_button_l))
                    loginWorking = true
                    // Turning off cancelability blocks back-press and outside-tap dismissal, so
                    // during sign-in the sheet can only close through the double tap above.
                    isCancelable = false
                    // The callback can arrive off the main thread, which is why both branches wrap
                    // their view and Hawk work in onMain.
                    AuthGoogle.signIn(requireContext(), GlobalScope) { error, userData ->

                        if (!exited) {
                            // Undoes the working look set above and re-enables cancelling, so the
                            // user can try again.
                            error?.let {
                                onMain {
                                    HandlerToast.error("sign in fail")
                                    requireView().findViewById<MaterialCardView>(R.id.bottom_sheet_auth_button)
                                        .setCardBackgroundColor(
                                            ContextCompat.getColor(
                                                requireContext(),
                                                R.color.gnt_blue
                                            )
                                        )
                                    gone(requireView().findViewById<View>(R.id.bottom_sheet_auth_button_text))
                                    show(requireView().findViewById<View>(R.id.bottom_sheet_auth_text))
                                    gone(requireView().findViewById<View>(R.id.bottom_sheet_auth_progress))
                                    show(requireView().findViewById<View>(R.id.bottom_sheet_auth_button_l))
                                    loginWorking = false
                                    isCancelable = true
                                }
                            }

                            userData?.let {
                                onMain {
                                    HandlerToast.success("Welcome " + userData.user.name)
                                    // Hawk stores the session token and user fields under fixed
                                    // keys.
                                    Hawk.put("token", userData.token)
                                    Hawk.put("userName", userData.user.name)
                                    Hawk.put("userEmail", userData.user.email)
                                    Hawk.put("userGid", userData.user.gid)
                                    Hawk.put("userId", userData.user._id)
                                    saveFavToHawk(userData.user.likes)

                                    // The event is sent after all Hawk writes, so a listener that
                                    // reads these keys on the same thread sees the new values.
                                    rxBusType.accept(RxType("userLogged", true))

                                    dismiss()
                                }
                            }
                        }
                    }
                }
            } else {
                HandlerToast.error("To login you must accept our Privacy Policy and Terms of Service")
            }
        }

    }

    /**
     * For each liked id, sets the Hawk key F.fav(id) to true and emits an imageLiked event. For
     * example, ["a","b"] gives two keys, two events and allLikes set to "a,b".
     */
    internal fun saveFavToHawk(favourites: List<String>) {
        for (fav in favourites) {
            Hawk.put(F.fav(fav), true)
            rxBusType.accept(RxType("imageLiked", fav))
        }

        // An empty list writes no allLikes value, so any value stored before stays in place.
        if (favourites.isNotEmpty()) {
            Hawk.put("allLikes", (favourites.joinToString(",")))
        }
    }

}
