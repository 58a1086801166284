/*
 * Abstract base for fragments that list related items. It inflates a shared binding, then tints
 * the disclosure drawables with the branding color once the activity exists. On every resume it
 * measures the screen width and calls loadData. Helpers let subclasses open detail screens for
 * sessions, exhibitors, speakers and custom items by id, or open a URL either in an external
 * browser or in the in-app web view.
 */
package com.telrerix.eventsential.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.CustomListDetailActivity
import com.telrerix.eventsential.activity.ExhibitorDetailActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.activity.SpeakerDetailActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.databinding.FragmentRelatedItemsBinding
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools
import timber.log.Timber

abstract class RelatedContentListFragment: BaseFragment() {

    /**
     * Holds the binding only between onCreateView and onDestroyView. The binding getter throws
     * when this is null, which includes the case where onCreateView got a null container.
     */
    private var _binding: FragmentRelatedItemsBinding? = null
    protected val binding get() = _binding!!

    protected var selected: Drawable? = null
    protected var unselected: Drawable? = null
    protected var disclosureDrawable: Drawable? = null
    protected var disclosureDrawableFilled: Drawable? = null
    /**
     * Keeps its default of 720 until the first onResume replaces it with the measured width.
     */
    protected var screenWidth = 720

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // With no container, a bare View is returned and _binding stays null, so any later access
        // to binding would throw.
        return if (container == null)
            View(activity)
        else {
            // Inflate the layout for this fragment
            _binding = FragmentRelatedItemsBinding.inflate(inflater, container, false)
            return binding.root
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (activity == null)
            return

        val context = activity as Context
        disclosureDrawable =
            AppCompatResources.getDrawable(context, R.drawable.ic_disclosure)
        disclosureDrawableFilled =
            AppCompatResources.getDrawable(context, R.drawable.ic_disclosure_filled)

        // SRC_ATOP paints the branding color only where the drawable already has pixels, so the
        // icon's shape and transparency are kept.
        disclosureDrawable?.setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP)
        disclosureDrawableFilled?.setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP)
    }

    override fun onResume() {
        super.onResume()
        if (activity == null)
            return

        // The width is measured before loadData so that the loaded content can use the current
        // value.
        screenWidth = Tools.getScreenWidth((activity as Activity))
        loadData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the views be freed while the fragment instance itself lives
        // on.
        _binding = null
    }

    protected fun openSessionDetails(sessionId: Long) {
        // Open details page for session
        if (activity == null)
            return

        val intent = Intent(activity, SessionDetailActivity::class.java)
        // Each destination gets its own extra key ("SessionID", "ExhibitorID", "SpeakerID", "id"),
        // so a key renamed here must match what that activity reads.
        intent.putExtra("SessionID", sessionId)
        startActivity(intent)
    }

    protected fun openExhibitorDetails(exhibitorId: Long) {
        // Open details page for exhibitor
        if (activity == null)
            return

        val intent = Intent(activity, ExhibitorDetailActivity::class.java)
        intent.putExtra("ExhibitorID", exhibitorId)
        startActivity(intent)
    }

    protected fun openSpeakerDetails(speakerId: Long) {
        // Open details page for speaker
        if (activity == null)
            return

        val intent = Intent(activity, SpeakerDetailActivity::class.java)
        intent.putExtra("SpeakerID", speakerId)
        startActivity(intent)
    }

    protected fun openCustomItemDetails(itemId: Long) {
        // Open details page for custom item
        if (activity == null)
            return

        val intent = Intent(activity, CustomListDetailActivity::class.java)
        intent.putExtra("id", itemId)
        startActivity(intent)
    }

    protected fun openUrl(url: String) {
        // An empty or whitespace-only URL shows an error toast and opens nothing.
        if (url.isBlank()) {
            if (activity != null) {
                Extensions.toast(requireActivity(), R.string.ErrorUnableToLoadURL)
            }
            return
        }
        try {
            val safeWebsite =
                if (!url.startsWith("http"))
                    "http://$url"
                else
                    url

            // External URLs open through ACTION_VIEW. All other URLs go to WebViewActivity with
            // ContentType "URL".
            if (Tools.shouldOpenUrlInExternalBrowser(safeWebsite)) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(safeWebsite)))
            } else {
                val i = Intent(activity!!, WebViewActivity::class.java)
                i.putExtra("ContentType", "URL")
                i.putExtra("URL", safeWebsite)
                startActivity(i)
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Unable to open website: $url")
            if (activity != null) {
                Extensions.toast(activity!!, getString(R.string.ErrorUnableToLoadURL))
            }
        }
    }
}
