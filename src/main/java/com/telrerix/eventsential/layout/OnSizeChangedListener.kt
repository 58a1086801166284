/*
 * Receives the new width and height in pixels after a size change.
 */
package com.telrerix.eventsential.layout

/**
 * Told by NotifyingLinearLayout when its size changes.
 */
interface OnSizeChangedListener {
    fun onSizeChanged(w: Int, h: Int)
}
