/*
 * Resizes an image view after normal measurement so that its height matches the drawable's aspect
 * ratio at the measured width. The parent's measurement runs first and supplies the width. The
 * height is then replaced whatever the height spec asked for.
 */
package com.telrerix.eventsential.layout

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * ImageView whose height follows its width in the proportions of its image, so a logo fills the
 * width it is given without being cropped or letterboxed.
 */
class AspectRatioImageView : AppCompatImageView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // With no drawable set, the view keeps the size the parent measurement gave it.
        val image = drawable ?: return
        // Images without a size of their own (such as colours) keep the normal measurement.
        if (image.intrinsicWidth <= 0 || image.intrinsicHeight <= 0) return
        val width = measuredWidth
        // Integer arithmetic truncates: a 600 px width with a 300×150 image gives 600 * 150 / 300
        // = 300 px, and a 301×100 image at 100 px width gives 33 px.
        setMeasuredDimension(width, width * image.intrinsicHeight / image.intrinsicWidth)
    }
}
