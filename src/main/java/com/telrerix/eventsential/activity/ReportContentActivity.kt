package com.telrerix.eventsential.activity

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.MenuItem
import androidx.core.view.ViewCompat
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityFlagContentBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.fragment.dismissLoadingDialog
import com.telrerix.eventsential.greendao.SocialParticipation
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.setColor
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class ReportContentActivity : EventBaseActivity() {

    lateinit var binding: ActivityFlagContentBinding

    /** Message to display if user is not an event participant. */
    private var notApprovedMessage: String? = null

    /** =SocialParticipation= object for retrieving user's type in the current event. */
    private var socialParticipation: SocialParticipation? = null

    /** Unique ID of the item being reported. */
    var itemId = ""

    /** Type of item being reported. */
    private var intentContentType = ""

    /** Unique user ID of the content's author. */
    private var authorId = ""

    /** Display name of the content's author. */
    private var authorName = ""

    /** Enumerator of content types. */
    enum class ContentType {
        TIMELINE_POST, TIMELINE_COMMENT, UNKNOWN
    }

    /** Type of report content object to display. */
    var contentType: ContentType = ContentType.UNKNOWN

    /** Job for the report request in flight, cancelled when the activity is destroyed. */
    private var reportJob: Job? = null

    /**
     * Initialize view interaction objects and global variables.
     *
     * EXTRAS
     * - [String] Unique ID for item to report
     * - [String] Content type of the reported item
     * - [String] Unique ID for content author
     * - [String] Display name of content author
     *
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityFlagContentBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        // A request started before recreation no longer closes the restored loading dialog.
        if (savedInstanceState != null) dismissLoadingDialog(supportFragmentManager)

        val event = ESApp.instance.selectedEvent
        // Without a selected event there is no ID to look up participation with, so the activity
        // exits before reading extras.
        if (contextInvalid || event == null) {
            finish()
            return
        }

        itemId = intent.getStringExtra("id") ?: ""
        intentContentType = intent.getStringExtra("ContentType") ?: ""
        authorId = intent.getStringExtra("UserID") ?: ""
        authorName = intent.getStringExtra("Name") ?: ""

        // Display error alerts and gracefully exit early if necessary.
        if (itemId.isBlank()) Timber.e("Item ID is empty")
        if (intentContentType.isBlank()) {
            Timber.e("Content type is null or empty")
            contentType = ContentType.UNKNOWN
        } else when (intentContentType) {
            "TimelinePost" -> contentType = ContentType.TIMELINE_POST
            "TimelineComment" -> contentType = ContentType.TIMELINE_COMMENT
            else -> {
                Timber.e("Unrecognized content type: $intentContentType")
                contentType = ContentType.UNKNOWN
                // Clearing the raw type makes an unrecognized value fail the check below, the same
                // as a blank one.
                intentContentType = ""
            }
        }
        // finish() does not return here, so the rest of onCreate still runs against the UNKNOWN
        // type before the activity closes.
        if (itemId.isBlank() || intentContentType.isBlank()) {
            Timber.e("Item information is invalid, can't proceed")
            toast(R.string.ErrorUnableToLoadItem)
            finish()
        }

        // Handle blank author name.
        if (authorName.isBlank()) authorName = getString(R.string.ReportContentAuthorNameGeneric)

        // Set up not approved message.
        notApprovedMessage = getString(R.string.ReportContentNotApproved)

        // Set up branding color.
        val brandingColor = getBrandingColor()

        // Set up action bar.
        val actionBar = setUpActionBar(findViewById<Toolbar>(R.id.toolbar), brandingColor, true)

        // Retrieve social participation object for current event and user if applicable.
        try {
            // unique() throws when more than one row matches this event ID; that case is logged
            // and treated as no participation record.
            socialParticipation =
                ESApp.instance.daoSession.socialParticipationDao.queryBuilder().where(
                    SocialParticipationDao.Properties.EventId.eq(event.id)
                ).unique()
        } catch (e: Exception) {
            Timber.e(e, "Social participation record was not unique!")
            socialParticipation = null
        }

        // Configure view elements.
        when (contentType) {
            ContentType.TIMELINE_POST -> {
                val title =
                    getString(R.string.ReportContentTitle).replace(
                        "[type]", getString(R.string.ReportContentTypePost)
                    )
                binding.title.text = title
                if (actionBar != null) actionBar.title = title
                binding.instructions.text =
                    getString(R.string.ReportContentInstructions).replace(
                        "[type]", getString(R.string.ReportContentTypePost)
                    )
                // This replaces the generic message set earlier with one naming the content type;
                // "[name]" is filled in later.
                notApprovedMessage =
                    getString(R.string.ReportContentNotApproved).replace(
                        "[type]", getString(R.string.ReportContentTypePost)
                    )
            }
            ContentType.TIMELINE_COMMENT -> {
                val title =
                    getString(R.string.ReportContentTitle).replace(
                        "[type]", getString(R.string.ReportContentTypeComment)
                    )
                binding.title.text = title
                if (actionBar != null) actionBar.title = title
                binding.instructions.text =
                    getString(R.string.ReportContentInstructions).replace(
                        "[type]", getString(R.string.ReportContentTypeComment)
                    )
                notApprovedMessage =
                    getString(R.string.ReportContentNotApproved).replace(
                        "[type]", getString(R.string.ReportContentTypeComment)
                    )
            }
            else -> {
                val title =
                    getString(R.string.ReportContentTitle).replace(
                        "[type]", getString(R.string.ReportContentTypeGeneric)
                    )
                binding.title.text = title
                if (actionBar != null) actionBar.title = title
                binding.instructions.text =
                    getString(R.string.ReportContentInstructions).replace(
                        "[type]", getString(R.string.ReportContentTypeGeneric)
                    )
                notApprovedMessage =
                    getString(R.string.ReportContentNotApproved).replace(
                        "[type]", getString(R.string.ReportContentTypeGeneric)
                    )
            }
        }
        if (authorId.isBlank()) {
            binding.mute.hide()
        } else {
            binding.mute.show()
            binding.mute.text = getString(R.string.ReportContentMuteUser).replace(
                "[name]", authorName
            )
            binding.mute.setColor(brandingColor)
            // The author name is only substituted into the not-approved text when an author ID
            // exists; the same condition controls whether the mute option is shown.
            notApprovedMessage = notApprovedMessage?.replace("[name]", authorName)
            binding.notApproved.text = notApprovedMessage
        }

        // A missing record counts as not approved: the reason choices are hidden and the submit
        // button becomes a mute-only button.
        if (socialParticipation?.isApproved ?: false) {
            binding.instructions.show()
            binding.reasonGroup.show()
            binding.notApproved.hide()
            binding.submit.setText(R.string.ReportContentSubmit)
        } else {
            binding.instructions.hide()
            binding.reasonGroup.hide()
            binding.notApproved.show()
            binding.submit.setText(R.string.ReportContentMuteButton)

        }

        // Set up button and radio colors.
        val colors = ColorStateList.valueOf(brandingColor)
        ViewCompat.setBackgroundTintList(binding.submit, colors)
        binding.reasonSpam.buttonTintList = colors
        binding.reasonInappropriate.buttonTintList = colors
        binding.reasonOther.buttonTintList = colors

        // Set up mute info message.
        ViewCompat.setBackgroundTintList(binding.muteInfo, colors)
        // SRC_ATOP recolors only the icon's opaque pixels, so its shape is kept in the branding
        // color.
        binding.muteInfoIcon.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
        binding.muteInfoText.setTextColor(brandingColor)

        // Configure buttons.
        binding.submit.setOnClickListener {
            // With no radio button checked, the reason falls back to "Other". These literal
            // strings are what the report sends.
            val reason: String =
                when (binding.reasonGroup.checkedRadioButtonId) {
                    binding.reasonSpam.id -> "Spam"
                    binding.reasonInappropriate.id -> "Inappropriate content"
                    binding.reasonOther.id -> "Other"
                    else -> "Other"
                }
            sendReport(reason, binding.mute.isChecked)
        }

        binding.cancel.setOnClickListener {
            finish()
        }
    }

    /**
     * Validate context during view inflation in `onResume`.
     */
    override fun onResume() {
        super.onResume()
        // The context is checked again on resume, so an activity returning with an invalid context
        // closes itself.
        if (contextInvalid) finish()
    }

    /** Cancel any report request still in flight. */
    override fun onDestroy() {
        reportJob?.cancel()
        super.onDestroy()
    }

    /**
     * Send the report for review, and optionally mute the user as well.
     *
     * @param reason     [String]   Issue the reporting user has with the content
     * @param muteUser   [boolean]  Whether or not to mute the item's author
     */
    private fun sendReport(reason: String, muteUser: Boolean) {
        // Muting is applied locally and reported as successful before, and independently of, the
        // report request.
        if (muteUser) {
            ESAccountManager.setIsMuted(authorId, authorName, true)
            toast(R.string.ReportContentMuteSuccessful)
        }

        // When the user is not approved, only the mute above takes effect: no report is sent and
        // the activity stays open.
        if (socialParticipation?.isApproved ?: false) {
            // Disabled while the request is in flight so repeated taps cannot send duplicate
            // reports; it is re-enabled only on failure.
            binding.submit.isEnabled = false
            val dialog = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageSendingReport))
            dialog.show(supportFragmentManager, "LoadingDialogFragment")

            // The network call runs on the IO dispatcher, and the result is handled on Main
            // because it changes views and finishes the activity.
            reportJob = CoroutineScope(Dispatchers.IO).launch {
                val response = when(contentType) {
                    ContentType.TIMELINE_POST -> ESAccountManager.reportTimelinePost(this@ReportContentActivity, itemId, reason)
                    ContentType.TIMELINE_COMMENT -> ESAccountManager.reportTimelineComment(this@ReportContentActivity, itemId, reason)
                    else -> NetworkResponse(false)
                }
                withContext(Dispatchers.Main) {
                    (supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? LoadingDialogFragment)?.dismissAllowingStateLoss()
                    if (response.success) {
                        finish()
                    } else {
                        binding.submit.isEnabled = true
                    }
                }
            }
        }
    }

    /** Close the activity when the action bar's home button is pressed. */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

}
