/*
 * Runs a width animation, writing the interpolated width into the view's layout params on each
 * frame.
 */
package com.telrerix.eventsential.layout

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * Animates a view's layout width from its current width to the given width, in pixels.
 */
class ResizeWidthAnimation(private val view: View, private val width: Int) : Animation() {

    // Read when the animation starts, so a second animation continues from wherever the first
    // one stopped.
    private var startWidth: Int = 0

    /**
     * The framework calls initialize before the first frame, so the start width is the view's
     * width at that moment.
     */
    override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
        super.initialize(width, height, parentWidth, parentHeight)
        startWidth = view.width
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        // Linear blend truncated to Int: from 100 to 300 px at interpolatedTime 0.5 gives 100 +
        // (200 * 0.5) = 200 px.
        view.layoutParams.width = startWidth + ((width - startWidth) * interpolatedTime).toInt()
        view.requestLayout()
    }

    /**
     * Reports that the view's bounds change during the animation.
     */
    override fun willChangeBounds(): Boolean = true
}
