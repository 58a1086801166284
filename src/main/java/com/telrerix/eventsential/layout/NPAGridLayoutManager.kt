/*
 * Staggered grid manager whose only change is reporting that predictive item animations are
 * unsupported.
 */
package com.telrerix.eventsential.layout

import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Staggered grid without predictive item animations ("NPA"), for the same reason as
 * NPALinearLayoutManager.
 */
class NPAGridLayoutManager(spanCount: Int, orientation: Int) : StaggeredGridLayoutManager(spanCount, orientation) {
    override fun supportsPredictiveItemAnimations(): Boolean = false
}
