package com.telrerix.eventsential.model

import android.view.View
import com.google.android.material.appbar.AppBarLayout

/**
 * The views of the themed header that BaseActivity.applyHeaderTheme switches between.
 */
class DynamicHeaderViewHolder(
    val appBarLayout: AppBarLayout?,
    val headerImage: View,
    val ribbonsContainer: View,
    val geometricContainer: View,
    val scallopedContainer: View
)
