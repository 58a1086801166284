/*
 * Turns on nested scrolling in every constructor, so it is enabled whether the view is built in
 * code or inflated from XML. Inflation uses the two-argument form, and a style passed in later
 * does not switch it off.
 */
package com.telrerix.eventsential.layout

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/**
 * ListView that takes part in nested scrolling, so a collapsing toolbar or scrolling parent moves
 * with the list.
 */
class NestedScrollingListView : ListView {

    constructor(context: Context) : super(context) {
        isNestedScrollingEnabled = true
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        isNestedScrollingEnabled = true
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        isNestedScrollingEnabled = true
    }
}
