/*
 * Info screen that explains the home-screen dashboard widget and offers a Get Started button that
 * opens installation instructions. onCreateView inflates the binding and wires the button.
 * onActivityCreated then fills in the title and body with the app's name and tints the button with
 * the product branding's dark color. showInstructions opens WebViewActivity on an HTML help page
 * bundled in the app's assets.
 */
package com.telrerix.eventsential.fragment

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.ViewCompat

import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.databinding.FragmentDashboardWidgetInfoBinding
import com.telrerix.eventsential.util.ProductBranding

class DashboardWidgetInfoFragment : BaseFragment() {

    private var _binding: FragmentDashboardWidgetInfoBinding? = null

    // This property is only valid between onCreateView and onDestroyView.
    private val binding get() = _binding!!


    // **********************************************************
    // *  CONFIGURATION METHODS
    // **********************************************************

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This screen adds no options-menu items.
        setHasOptionsMenu(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        _binding = FragmentDashboardWidgetInfoBinding.inflate(inflater, container, false)

        binding.getStarted.setOnClickListener {
            showInstructions()
        }
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // If the fragment is not attached to an activity, the title, body and tint are left as
        // inflated.
        val a = activity ?: return

        // The placeholder here is lowercase [appName], unlike the [AppName] used in
        // CommunityFragment. Each occurrence is replaced with the app_name string.
        binding.title.text = getString(R.string.DashboardWidgetInfoTitle).replace("[appName]", getString(R.string.app_name))
        binding.body.text = getString(R.string.DashboardWidgetInfoBody).replace("[appName]", getString(R.string.app_name))

        //Look up the theme color
        val themeColor = ProductBranding.getProductBrandingColorDark(a)

        //Set the theme color in the UI
        ViewCompat.setBackgroundTintList(binding.getStarted, ColorStateList.valueOf(themeColor))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }


    // **********************************************************
    // *  ETC METHODS
    // **********************************************************
    private fun showInstructions() {
        val a = activity ?: return
        val intent = Intent( a, WebViewActivity::class.java)

        intent.putExtra("Title", getString(R.string.WidgetInstructionsTitle))
        intent.putExtra("URL", "file:///android_asset/help_html/widget_installation_instructions.html")
        startActivity( intent)
    }

}
