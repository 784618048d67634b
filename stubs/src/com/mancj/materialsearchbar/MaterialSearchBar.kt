// Stand-in for MaterialSearchBar: a search bar with a nav button, placeholder / text field and a popup menu button.
package com.mancj.materialsearchbar

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu

/**
 * Only View's attributes are read here, so the library's layout attributes, such as its
 * placeholder, hint and menu icon settings, are ignored and must be set from code.
 */
class MaterialSearchBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface OnSearchActionListener {
        fun onSearchStateChanged(enabled: Boolean)
        fun onSearchConfirmed(text: CharSequence?)
        fun onButtonClicked(buttonCode: Int)
    }

    private val button = (48 * resources.displayMetrics.density).toInt()
    private val pad = (12 * resources.displayMetrics.density).toInt()
    private var listener: OnSearchActionListener? = null
    private var searchEnabled = false

    private val navView = ImageView(context).apply {
        id = R.id.mt_nav
        setPadding(pad, pad, pad, pad)
        setImageResource(R.drawable.mt_ic_nav_menu)
    }
    val placeHolderView = TextView(context).apply { gravity = Gravity.CENTER_VERTICAL }
    val searchEditText = EditText(context).apply {
        isSingleLine = true
        imeOptions = EditorInfo.IME_ACTION_SEARCH
        background = null
        visibility = View.GONE
    }
    private val menuView = ImageView(context).apply {
        id = R.id.mt_menu
        setPadding(pad, pad, pad, pad)
    }

    /** The popup shown by the menu button; fill it with inflateMenu. */
    val menu: PopupMenu by lazy { PopupMenu(context, menuView) }

    var menuIcon: Int = 0
        set(value) {
            field = value
            menuView.setImageResource(value)
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(navView, LayoutParams(button, button))
        addView(placeHolderView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(searchEditText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(menuView, LayoutParams(button, button))

        navView.setOnClickListener {
            if (searchEnabled) {
                setSearch(false)
                listener?.onButtonClicked(BUTTON_BACK)
            } else {
                listener?.onButtonClicked(BUTTON_NAVIGATION)
            }
        }
        placeHolderView.setOnClickListener { setSearch(true) }
        menuView.setOnClickListener { menu.show() }
        searchEditText.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                event?.keyCode == KeyEvent.KEYCODE_ENTER
            ) {
                listener?.onSearchConfirmed(searchEditText.text)
                true
            } else false
        }
    }

    /**
     * Only visibility, focus and the listener change here; the library's bar also animates the
     * change and turns its nav icon into a back arrow, while this one keeps the menu icon.
     */
    private fun setSearch(enabled: Boolean) {
        searchEnabled = enabled
        placeHolderView.visibility = if (enabled) View.GONE else View.VISIBLE
        searchEditText.visibility = if (enabled) View.VISIBLE else View.GONE
        if (enabled) searchEditText.requestFocus()
        listener?.onSearchStateChanged(enabled)
    }

    fun inflateMenu(menuResource: Int) = menu.inflate(menuResource)

    fun setPlaceHolder(placeholder: CharSequence) {
        placeHolderView.text = placeholder
    }

    fun setOnSearchActionListener(listener: OnSearchActionListener) {
        this.listener = listener
    }

    companion object {
        const val BUTTON_NAVIGATION = 2
        const val BUTTON_BACK = 3
    }
}
