/*
 * Wraps SwitchCompat so the checked state can change without firing the change listener. The class
 * keeps its own copy of the listener so it can detach the listener for one change and then
 * reattach it.
 */
package com.telrerix.eventsential.layout

import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat

/**
 * Switch that can be set from stored data without telling its listener, so only the user's own
 * toggles reach it.
 */
class EnhancedSwitch : SwitchCompat {

    /**
     * Copy of whatever listener was last set; SwitchCompat does not expose its listener for
     * reading back.
     */
    private var listener: CompoundButton.OnCheckedChangeListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        this.listener = listener
        super.setOnCheckedChangeListener(listener)
    }

    /**
     * Detaches the listener, changes the state, then reattaches the stored listener; if no
     * listener was ever set, null is reattached, which changes nothing.
     */
    fun silentlySetChecked(checked: Boolean) {
        super.setOnCheckedChangeListener(null)
        isChecked = checked
        super.setOnCheckedChangeListener(listener)
    }
}
