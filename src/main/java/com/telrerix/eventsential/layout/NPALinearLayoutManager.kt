/*
 * Linear layout manager whose only change is reporting that RecyclerView's predictive item
 * animations are unsupported.
 */
package com.telrerix.eventsential.layout

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * LinearLayoutManager without predictive item animations ("NPA"). Lists whose adapter data is
 * swapped while an animation runs can otherwise crash RecyclerView with an inconsistency error.
 */
class NPALinearLayoutManager(context: Context?) : LinearLayoutManager(context) {
    override fun supportsPredictiveItemAnimations(): Boolean = false
}
