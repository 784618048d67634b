// Stand-in for the angads25 toggle: callback for a switch the user toggled.
package com.github.angads25.toggle.interfaces

import com.github.angads25.toggle.widget.LabeledSwitch

fun interface OnToggledListener {
    fun onSwitched(labeledSwitch: LabeledSwitch, isOn: Boolean)
}
