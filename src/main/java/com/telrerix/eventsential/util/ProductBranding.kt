/*
 * Chooses branding resources (a logo, three colors, and splash and search-box backgrounds) from
 * two resource sets through one private check, and applies the logo and brand tint to a header
 * layout. Because that check returns false, every getter resolves to the resource in its else
 * branch. Colors need a Context to resolve and drawables are returned as ids.
 */
package com.telrerix.eventsential.util

import android.content.Context
import android.graphics.PorterDuff
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.telrerix.eventsential.R

object ProductBranding {

    /**
     * Does nothing if the header holds no view with the logo id.
     */
    fun setUpProductHeader(ctx: Context, headerLayout: RelativeLayout) {
        // Set the product logo and tint on the header's logo ImageView, if present.
        headerLayout.findViewById<ImageView>(R.id.logo)?.let { logoImageView ->
            logoImageView.setImageResource(productLogoResId)
            // SRC_ATOP paints the branding color only over the logo's drawn pixels, so transparent
            // areas stay clear.
            logoImageView.setColorFilter(
                getProductBrandingColor(ctx), PorterDuff.Mode.SRC_ATOP
            )
        }
    }

    val productLogoResId: Int
        get() =
            if (isEngagefully()) R.drawable.ic_engagefully_e
            else R.drawable.ic_eventsential_e

    fun getProductBrandingColor(ctx: Context) = ContextCompat.getColor(
        ctx,
        if (isEngagefully()) R.color.EFTeal else R.color.ESGreen
    )

    fun getProductBrandingColorDark(ctx: Context) = ContextCompat.getColor(
        ctx,
        if (isEngagefully()) R.color.EFDarkTeal else R.color.ESDarkGreen
    )

    fun getProductAccentColor(ctx: Context) = ContextCompat.getColor(
        ctx,
        if (isEngagefully()) R.color.EFOrange else R.color.ESOrange
    )

    val splashScreenBackgroundResId: Int
        get() =
            if (isEngagefully()) R.drawable.engagefully_splash_bg
            else R.drawable.eventsential_splash_bg

    val searchBoxBackgroundResId: Int
        get() =
            if (isEngagefully()) R.drawable.engagefully_onboarding_search_background
            else R.drawable.eventsential_onboarding_search_background

    // Getter form WelcomeActivity calls; renamed on the JVM so it doesn't clash with the getter.
    @JvmName("searchBoxBackgroundResIdValue")
    fun getSearchBoxBackgroundResId() = searchBoxBackgroundResId

    /**
     * Always false, so each getter and color function takes its else branch.
     */
    private fun isEngagefully() = false

}
