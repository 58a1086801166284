/*
 * Records the size from each measure pass and forwards size changes from layout to a single
 * listener. onMeasure runs on every measure pass and stores the latest values, even while the size
 * is unchanged. onSizeChanged runs only when layout gives a different size, including the first
 * layout from 0×0.
 */
package com.telrerix.eventsential.layout

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * LinearLayout that keeps its last measured size and tells a listener when its size changes, so
 * content that depends on the width (such as a row of avatars) can be rebuilt once it is known.
 */
class NotifyingLinearLayout : LinearLayout {

    /**
     * Readable by anyone but written only in onMeasure; both are 0 until the first measure.
     */
    var lastMeasuredWidth: Int = 0
        private set
    var lastMeasuredHeight: Int = 0
        private set

    private var onSizeChangedListener: OnSizeChangedListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Replaces any earlier listener rather than adding to it; passing null stops notifications.
     */
    fun setOnSizeChangedListener(listener: OnSizeChangedListener?) {
        onSizeChangedListener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        lastMeasuredWidth = measuredWidth
        lastMeasuredHeight = measuredHeight
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        onSizeChangedListener?.onSizeChanged(w, h)
    }
}
