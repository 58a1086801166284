/*
 * Screen for writing a comment on one timeline post, whose ID comes from the "PostID" argument.
 * Lifecycle callbacks fill in the avatar and log the view. The Post menu item sends non-empty text
 * through postCommentBlock on the IO dispatcher, with isSendingComment blocking repeat sends.
 * displayCancelPrompt asks for confirmation only when hasUnsavedChanges finds input, and closing
 * finishes the host activity.
 */
package com.telrerix.eventsential.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.fragment.app.FragmentManager

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

class TimelineCommentComposeFragment : BaseFragment() {
    /**
     * Stays null when the argument is missing, and postComment then returns without sending
     * anything.
     */
    private var postId: String? = null
    private var menu: Menu? = null
    /**
     * Any value above 0 counts as an unsaved change in hasUnsavedChanges.
     */
    private var taggedEventItemId: Long = 0
    private lateinit var avatar: AvatarLayout
    private lateinit var content: EditText

    /**
     * Set to true in postComment before the send is launched; while it is true, further Post taps
     * are ignored.
     */
    var isSendingComment: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Intent args
        arguments?.let { postId = it.getString("PostID") }

        // Enable the options menu
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Without a container there is nothing to attach to, so a blank View is returned and
        // avatar and content are not assigned.
        if (container == null) {
            return View(activity)
        }

        // Build the view
        val v: View = inflater.inflate(R.layout.fragment_timeline_comment_compose, container, false)

        avatar = v.findViewById(R.id.avatar)
        content = v.findViewById(R.id.content)

        return v
    }

    override fun onStart() {
        super.onStart()

        // The view is logged only when an event is selected.
        ESApp.instance.selectedEvent?.let {
            Analytics.logView_timeline_commenting(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // Returns early when the fragment is detached, because the profile lookup needs the
        // activity.
        val activity = activity ?: return
        val myProfile = ESAccountManager.getMyProfile(activity)
        if (myProfile == null) {
            makeInvisible(avatar)
        } else {
            avatar.setAvatar(myProfile.displayPictureUrl,
                    myProfile.givenName, myProfile.familyName, brandingColor)
            show(avatar)
        }
    }

    fun hasUnsavedChanges(): Boolean {
        // Whitespace-only text is not a change: "  " is blank here, yet it passes the isNotEmpty
        // check in onOptionsItemSelected and would be posted.
        if(!content.text.isNullOrBlank()) {
            return true
        }

        if(taggedEventItemId > 0) {
            return true
        }

        return false
    }

    fun displayCancelPrompt() {
        // With nothing to lose, the screen closes at once and no dialog is shown.
        if(!hasUnsavedChanges()) {
            dismiss()
        } else {
            val fm: FragmentManager? = fragmentManager
            if (null != fm) {
                val dialog = MultiButtonDialogFragment.newInstance()
                val args = Bundle()
                args.putInt("iconId", 0)
                args.putString("title", getString(android.R.string.cancel))
                args.putString("message", getString(R.string.DialogMessageConfirmCancelTimelinePost))
                args.putString("yesButtonText", getString(R.string.Yes))
                args.putString("noButtonText", getString(R.string.No))
                dialog.arguments = args
                dialog.setListener(object : MultiButtonDialogFragmentListener {
                    override fun onPositiveActionSelected() {
                        try {
                            // The lookup tag must match the one passed to show below; any failure
                            // is only logged so the confirmation still closes the screen.
                            val fragment = fragmentManager?.findFragmentByTag("YesNoDialogFragment") as? MultiButtonDialogFragment
                            fragment?.dismiss()
                        } catch (e: Exception) {
                            Timber.w("Could not close dialog fragment")
                        }

                        // User has confirmed the message
                        dismiss()
                    }

                    // Declining closes only the dialog and keeps the composer open with its text.
                    override fun onNegativeActionSelected() {
                        try {
                            val fragment = fragmentManager?.findFragmentByTag("YesNoDialogFragment") as? MultiButtonDialogFragment
                            fragment?.dismiss()
                        } catch (e: Exception) {
                            Timber.w("Could not close dialog fragment")
                        }
                    }

                    override fun onNeutralActionSelected() {}
                })
                // This tag is what both listener callbacks search for when closing the dialog.
                dialog.show(fm, "YesNoDialogFragment")
            }
        }
    }

    /**
     * Finishes the whole host activity, not just this fragment.
     */
    private fun dismiss() {
        val activity = activity
        activity?.finish()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.timeline_comment, menu)
        // Kept so setUpMenu can check the menu after inflation.
        this.menu = menu
        setUpMenu()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.post -> {
                // Empty text falls through to super, so the tap is not consumed and nothing is
                // sent.
                if(content.text.toString().isNotEmpty()) {
                    postComment(content.text.toString())
                    return true
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setUpMenu() {
        if (null != menu) {
            activity?: return // return if this fragment is not attached
        }
    }

    private fun postComment(comment: String) {
        if(isSendingComment) {
            return
        }

        // The activity is captured here so the coroutine gets a reference taken while the fragment
        // was attached.
        val ctx = activity?: return // exit if fragment is not attached to activity
        val postId = postId?: return // exit if post ID not available

        this.isSendingComment = true

        // This scope is new and not tied to the fragment's lifecycle, so the send keeps running
        // even if the screen is closed.
        CoroutineScope(Dispatchers.IO).launch {
            postCommentBlock(ctx,
                    postId, comment, this@TimelineCommentComposeFragment)
        }
    }
}
