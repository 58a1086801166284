package com.telrerix.eventsential.layout

import android.animation.LayoutTransition

/**
 * LayoutTransition with the platform's default animations. The flag says whether the parents of
 * the container animate their size along with it; containers inside scrolling parents pass false.
 */
class SimpleLayoutTransition(animateParentHierarchy: Boolean = true) : LayoutTransition() {
    /**
     * Applies the constructor flag once; the rest of the default LayoutTransition setup is left as
     * it is.
     */
    init {
        setAnimateParentHierarchy(animateParentHierarchy)
    }
}
