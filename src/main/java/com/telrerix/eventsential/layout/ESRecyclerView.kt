/*
 * Declares a RecyclerView subtype with no behaviour of its own; the three constructors pass
 * straight through to RecyclerView, including the two that layout inflation uses with XML
 * attributes.
 */
package com.telrerix.eventsential.layout

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * The app's RecyclerView type for its list layouts. Callers use it as a plain RecyclerView.
 */
class ESRecyclerView : RecyclerView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
