/*
 * Shows an access-denied message that names the screen the user could not open, with optional
 * instructions beneath it. onCreate reads the "Title" and "Subtitle" arguments, and onCreateView
 * fills the view-binding layout from them. The binding lives only from onCreateView to
 * onDestroyView.
 */
package com.telrerix.eventsential.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.FragmentAccessDeniedBinding
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show

class AccessDeniedFragment : BaseFragment() {

    private var _binding: FragmentAccessDeniedBinding? = null
    // This property is only valid between onCreateView and onDestroyView.
    private val binding get() = _binding!!

    private var screenName: String? = null
    private var instructions: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(false)

        // Grab the arguments passed in
        arguments?.let {
            screenName = it.getString("Title")
            instructions = it.getString("Subtitle")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentAccessDeniedBinding.inflate(inflater, container, false)

        // A missing or blank title is replaced by the default name. The field itself is
        // overwritten, so later view recreations reuse the default.
        if (screenName.isNullOrBlank()) {
            screenName = getString(R.string.AccessDeniedDefaultScreenName)
        }

        // The "[ScreenName]" token is swapped for the title. For example, the title "Reports"
        // appears where the token was.
        binding.largeText.text = getString(R.string.AccessDeniedMessage).replace("[ScreenName]", screenName.toString())

        // The instructions' scroll view is shown only for non-blank text. Otherwise it is hidden,
        // so no empty area is left.
        if (!instructions.isNullOrBlank()) {
            binding.smallText.text = instructions
            binding.smallTextScrollView.show()
        } else {
            binding.smallTextScrollView.hide()
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding drops references to the destroyed views. Any access to binding
        // after this throws because of the !!.
        _binding = null
    }
}
