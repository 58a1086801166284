/*
 * Marks every touch that reaches the panel's own onTouchEvent as handled. Touches that a child
 * does not consume are therefore stopped here instead of passing to the view behind. The lint
 * suppression covers the override not calling performClick.
 */
package com.telrerix.eventsential.layout

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

/**
 * Root of the filter panel, which slides up over the list. Touches that no child takes end here,
 * so they do not reach the list underneath.
 */
class FilterPanelContainer : LinearLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = true
}
