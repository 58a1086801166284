/*
 * Shows a promo for a companion app whose name, package and icon come from the selected event or,
 * failing that, the selected organization, and lets the user open it or go to its Play Store page.
 * onCreateView inflates the binding, onStart logs a view, and onResume calls setUpView. setUpView
 * fills the text and icon, wires the click listeners and checks the installed packages to choose
 * between the Launch It button and the Play badge. appName, packageId and marketUrl are fields
 * that setUpView sets and that the click handlers and launchMemberCentric read later, so those
 * handlers depend on setUpView having completed.
 */
package com.telrerix.eventsential.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.FragmentCommunityBinding
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools

import timber.log.Timber

class CommunityFragment : BaseFragment() {

    /**
     * Set by setUpView and read later by the click handlers. marketUrl stays empty until setUpView
     * gets past its validation.
     */
    private var appName: String? = null
    private var marketUrl: String = ""
    private var packageId: String? = null
    private var _binding: FragmentCommunityBinding? = null

    // This property is only valid between onCreateView and onDestroyView.
    private val binding get() = _binding!!


    // **********************************************************
    // *  CONFIGURATION METHODS
    // **********************************************************

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        _binding = FragmentCommunityBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        Analytics.logView_community(ESApp.instance.selectedOrg, ESApp.instance.selectedEvent)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not once, so installing the app from the store and returning
        // re-runs the install check and swaps the visible button.
        setUpView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }


    // **********************************************************
    // *  ETC METHODS
    // **********************************************************

    private fun setUpView() {
        val a = activity ?: return
        val event = ESApp.instance.selectedEvent
        val organization = ESApp.instance.selectedOrg
        var memberCentricIconUrl: String
        val promoText = getString(R.string.MemberCentricPromoText)
        var appInstalled = false

        //Make sure we have all the necessary info to proceed.
        when {
            // The event takes precedence. If an event is selected but its fields are blank, the
            // check below stops, and the organization's values are never tried.
            event != null -> {
                appName = event.memberCentricAppName
                packageId = event.memberCentricPackageId
                memberCentricIconUrl = event.memberCentricIconUrl
            }
            organization != null -> {
                appName = organization.memberCentricAppName
                packageId = organization.memberCentricPackageId
                memberCentricIconUrl = organization.memberCentricIconUrl
            }
            else -> {
                Timber.e("No suitable context was found")
                return
            }
        }

        // On this early return no listeners are attached and the default layout stays as it is,
        // though appName and packageId may already hold this call's values.
        if (appName.isNullOrEmpty() || packageId.isNullOrEmpty() || memberCentricIconUrl.isNullOrEmpty()) {
            Timber.e("The MemberCentric configuration information was incomplete or missing. Unable to proceed.")
            return
        }

        marketUrl = "market://details?id=$packageId"

        // Every [AppName] placeholder in the promo string is replaced.
        binding.promoText.text = promoText.replace("[AppName]", appName.orEmpty())

        //Load the MemberCentric icon into the UI
        if (memberCentricIconUrl != "null") {
            // The icon is requested at no more than 320dp converted to pixels for this device. If
            // getInstance returns null, the safe calls skip loading and the logo keeps its layout
            // image.
            PicassoHttp.getInstance(a)
                ?.load(memberCentricIconUrl.withMaxSize(Tools.convertDipsIntoPx(a, 320)))
                ?.into(binding.memberCentricLogo)
        }


        //Activate the Google Play badge, which is visible when MemberCentric is NOT installed on the device
        binding.googlePlayBadge.setOnClickListener {
            try {
                // Any exception from startActivity, such as no app handling market: URIs, is
                // logged instead of crashing the fragment.
                val launchMarket = Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl))
                startActivity(launchMarket)
            } catch (e: java.lang.Exception) {
                //Couldn't launch the Google Play store page.
                Timber.e(e, "Unable to open Play Store page")
            }
        }

        //Activate the Launch It button, which is visible when MemberCentric is installed on the device
        binding.launchIt.setOnClickListener {
            launchMemberCentric()
        }


        //Check to see if the device contains MemberCentric.
        try {
            // Linear scan of every installed package for an exact name match. If the query throws,
            // appInstalled stays false and the Play badge is shown.
            val installedApps = a.packageManager.getInstalledPackages(0)
            for (i in installedApps) {
                if (i.packageName == packageId) {
                    appInstalled = true
                    break
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to search for MemberCentric on the device")
        }

        // The logo's click action mirrors whichever button is visible: launch when installed,
        // store page otherwise.
        if (appInstalled) {
            Extensions.show(binding.launchIt)
            Extensions.hide(binding.googlePlayBadge)
            binding.memberCentricLogo.setOnClickListener { launchMemberCentric() }
        } else {
            Extensions.hide(binding.launchIt)
            Extensions.show(binding.googlePlayBadge)
            binding.memberCentricLogo.setOnClickListener {
                try {
                    val launchMarket = Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl))
                    startActivity(launchMarket)
                } catch (e: java.lang.Exception) {
                    //Couldn't launch the Google Play store page.
                    Timber.e(e, "Unable to open Play Store page")
                }
            }
        }

    }

    private fun launchMemberCentric() {
        // Re-reads the selection from ESApp instead of using the cached fields, so the analytics
        // are attributed to the event when it has a non-blank app name and to the organization
        // otherwise.
        val event = ESApp.instance.selectedEvent
        val organization = ESApp.instance.selectedOrg
        val eventMemberCentricName = event?.memberCentricAppName

        //Log the usage stat
        if( event != null && !eventMemberCentricName.isNullOrBlank() ) {
            Analytics.logEvent_memberCentric_launched(null, event, eventMemberCentricName)
        } else if( organization != null && !organization.memberCentricAppName.isNullOrBlank() ) {
            Analytics.logEvent_memberCentric_launched(organization, null, organization.memberCentricAppName)
        }

        try {
            // If no launch intent exists for the package, the method returns silently with no
            // toast; only exceptions reach the catch below.
            val intent = activity?.packageManager?.getLaunchIntentForPackage(packageId.orEmpty()) ?: return
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            startActivity(intent)
        } catch (e: Exception) {
            Timber.e(e, "Unable to launch MemberCentric")
            activity?.let {
                Extensions.toast(
                    it,
                    resources.getString(R.string.ErrorUnableToLaunchMemberCentric).replace(
                        "[AppName]",
                        appName.toString()
                    )
                )
            }
        }
    }

}
