/*
 * Explains and creates a home-screen shortcut that opens the app for the selected organization.
 * onActivityCreated picks the instruction text based on whether the system supports pin requests
 * and whether the org is branded and has a drawable named "branded_" plus its lowercased icon
 * identifier, and it hides the button when no icon applies. Tapping the button runs
 * startShortcutSetup, which loads that drawable as a circular bitmap on an IO coroutine and passes
 * it to finishShortcutSetup on the main thread. finishShortcutSetup then requests a pinned
 * shortcut, or else adds a dynamic one and shows a tutorial. The fields iconResId and
 * shortcutManager are set by earlier steps and read by later ones.
 */
package com.telrerix.eventsential.fragment

import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.FragmentOrgShortcutInfoBinding
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.PicassoCircleTransform
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.util.ArrayList
import java.util.Locale

/**
 * Lets a user create a shortcut on their device home screen that opens
 * the app for a particular organization.
 */
class OrgShortcutInfoFragment : BaseFragment() {
    /* ****************************************************************** *
     *                         VIEW BINDING                               *
     * ****************************************************************** */

    private var _binding: FragmentOrgShortcutInfoBinding? = null

    /**
     * Valid only after onCreateView has inflated the layout.
     */
    private val binding: FragmentOrgShortcutInfoBinding
        get() = _binding!!


    /* ****************************************************************** *
     *                            DATA                                    *
     * ****************************************************************** */

    /**
     * Resource ID for an icon representing this organization.  Obtained only
     * if this is a branded organization and the resource was found in the
     * package.
     */
    private var iconResId: Int = 0
    /**
     * Stays false below API 26 or when no ShortcutManager is available; it only selects which
     * instructions are shown.
     */
    private var isRequestPinnedShortcutSupported = false

    /**
     * Set in startShortcutSetup and read by finishShortcutSetup, which stops if it is still null.
     */
    private var shortcutManager: ShortcutManager? = null


    /* ****************************************************************** *
     *                          LIFE-CYCLE                                *
     * ****************************************************************** */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Disable the option menu
        setHasOptionsMenu(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        _binding = FragmentOrgShortcutInfoBinding.inflate(inflater, container, false)
        binding.createShortcut.setOnClickListener { startShortcutSetup() }
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Nothing to show without an activity and a selected organization
        if (activity == null) return
        // Without a selected org the layout keeps its default text and button state.
        val selectedOrg = ESApp.instance.selectedOrg ?: return

        // Get the default shortcut manager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This local manager is used only to check pin support; the shortcutManager field is
            // set later, on tap.
            val shortcutManager = ESApp.instance.getSystemService(ShortcutManager::class.java)
            if (shortcutManager != null) {
                isRequestPinnedShortcutSupported = shortcutManager.isRequestPinShortcutSupported
            }
        }

        // Show different instructions depending on whether we can show a pinned
        // (preferred) or dynamic (less-favorable for user) shortcut
        if (isRequestPinnedShortcutSupported) {
            // The string's "[orgName]" placeholder is replaced with the organization's name.
            binding.body.text = getString(R.string.OrgShortcutInfoPinned)
                    .replace("[orgName]", selectedOrg.name)
        } else {
            binding.body.text = getString(R.string.OrgShortcutInfoDynamic)
                    .replace("[orgName]", selectedOrg.name)
        }

        // Set the button's background color
        ViewCompat.setBackgroundTintList(binding.createShortcut,
                ColorStateList.valueOf(brandingColor))

        // If the organization is branded, attempt to find the appropriate icon
        // used by the manifest for its shortcut
        if (selectedOrg.isBranded != null && selectedOrg.isBranded == true
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {

            // A null identifier becomes "branded_"; for example "Sample" becomes "branded_sample",
            // lowercased with the default locale.
            var resName = selectedOrg.appIconIdentifier
            resName = resName?.lowercase(Locale.getDefault())
            resName = "branded_" + (resName ?: "")

            // getIdentifier returns 0 when no drawable has that name in the app package.
            iconResId = resources.getIdentifier(resName, "drawable",
                    ESApp.instance.packageName)

            if (iconResId == 0) {
                // The image doesn't exist.  This should never happen but we
                // should not allow the user to set up a shortcut that cannot
                // have a branded icon.
                binding.body.text = getString(R.string.OrgShortcutInfoNoIcon)
                        .replace("[orgName]", selectedOrg.name)
                binding.createShortcut.hide()
            } else {
                binding.createShortcut.show()
            }
        } else {
            // Explain that this is not an option for Eventsential branded
            // app users and disable the button.
            binding.body.text = getString(R.string.OrgShortcutInfoNotBranded)
                    .replace("[orgName]", selectedOrg.name)
            // Non-branded orgs, and devices below API 25 even for branded orgs, get this message
            // and no button.
            binding.createShortcut.hide()
        }
    }


    /* ****************************************************************** *
     *                               VIEW                                 *
     * ****************************************************************** */

    private fun showDynamicShortcutTutorial() {
        // Replaces the instructions with steps for using a dynamic shortcut, with "[appName]"
        // filled in, and hides the button.
        binding.body.text = getString(R.string.OrgShortcutInfoDynamicTutorial)
                .replace("[appName]", getString(R.string.app_name))
        binding.image.show()
        binding.createShortcut.hide()
    }


    /* ****************************************************************** *
     *                               ACTION                               *
     * ****************************************************************** */

    private fun startShortcutSetup() {
        val ctx = activity ?: return
        val selectedOrg = ESApp.instance.selectedOrg ?: return

        // ShortcutManager needs API 25, so on older devices a tap does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            try {
                shortcutManager = ctx.getSystemService(ShortcutManager::class.java)

                // A blank icon identifier or a missing manager ends the setup silently, with no
                // toast.
                if (shortcutManager != null &&
                        !selectedOrg.appIconIdentifier.isNullOrBlank()) {
                    if (iconResId != 0) {
                        // Picasso's get() blocks, so it runs on the IO dispatcher;
                        // finishShortcutSetup checks the activity again because the fragment may
                        // detach while the icon loads.
                        CoroutineScope(Dispatchers.IO).launch {
                            var b: Bitmap? = null
                            try {
                                // Load the icon.
                                Timber.v("Attempting to convert icon res ID: $iconResId")
                                b = Picasso.with(ctx)
                                    .load(iconResId)
                                    .transform(PicassoCircleTransform())
                                    .get()
                            } catch (ex: Exception) {
                                Timber.e(ex, "Failed to convert icon")
                                // A failed load passes null, and finishShortcutSetup then does
                                // nothing.
                                b = null
                            }

                            withContext(Dispatchers.Main) {
                                finishShortcutSetup(b)
                            }
                        }
                    } else {
                        // Reached when onActivityCreated found no branded drawable, though the
                        // identifier was set.
                        ctx.toast(R.string.ErrorFailedToCreateShortcut, Toast.LENGTH_LONG)
                    }
                }
            } catch (ex: Exception) {
                // Catches exceptions from getting the system service and starting the coroutine.
                Timber.e(ex, "Failed to update dynamic shortcut")
            }
        }
    }

    /**
     * Finishes the shortcut setup process.  This requires a shortcut image
     * prepared, so the completion of the setup must be done asynchronously.
     */
    private fun finishShortcutSetup(icon: Bitmap?) {
        val ctx = activity ?: return
        val selectedOrg = ESApp.instance.selectedOrg ?: return

        if (icon != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // The id is "ds-" plus the org id, so repeating the setup for the same org produces
            // the same shortcut id.
            val si = ShortcutInfo.Builder(ctx, "ds-" + selectedOrg.id)
                    .setShortLabel(selectedOrg.name)
                    .setIcon(Icon.createWithBitmap(icon))

            val startIntent = ESApp.instance.packageManager.getLaunchIntentForPackage(ESApp.instance.packageName)
            if (startIntent != null) {
                // The TenantID extra on the launch intent tells the app which organization the
                // shortcut opens.
                startIntent.putExtra("TenantID", selectedOrg.id)
                si.setIntent(startIntent)
            }

            val shortcutManager = shortcutManager ?: return

            val shortcutInfo = si.build()
            val shortcutList = ArrayList<ShortcutInfo>()
            shortcutList.add(shortcutInfo)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                shortcutManager.isRequestPinShortcutSupported) {
                // With a null callback, true only means the system accepted the request to show
                // its prompt, not that the user pinned the shortcut.
                val success = shortcutManager.requestPinShortcut(shortcutInfo, null)
                Timber.v("Sent request for pinned shortcut.")
                if (!success) {
                    Timber.e("System indicated failure from request to show pinned shortcut prompt.")
                    ctx.toast(R.string.ErrorFailedToCreateShortcut)
                }
            } else {
                // addDynamicShortcuts returns false when the system rate-limits the call, which
                // leads to the error toast.
                val success = shortcutManager.addDynamicShortcuts(shortcutList)
                Timber.v("Sent request for dynamic shortcut.")
                if (success) {
                    showDynamicShortcutTutorial()
                } else {
                    Timber.e("System indicated failure from request for dynamic shortcut.")
                    ctx.toast(R.string.ErrorFailedToCreateShortcut)
                }
            }
        }
    }
}
