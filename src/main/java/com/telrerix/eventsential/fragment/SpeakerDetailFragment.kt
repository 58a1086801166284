/*
 * Shows one speaker's details read from the local greenDAO database: name, title and company, bio,
 * social and contact rows, handouts, related sessions, related exhibitors and related custom
 * items. The Speaker is loaded lazily by id and cached until setSpeakerId clears the cache.
 * loadDetails rebuilds every section from scratch. It runs on each resume, after each session
 * toggle, and when a speakers-updated broadcast arrives for the selected event. Drawables are
 * loaded in onActivityCreated and tinted in onResume before loadDetails uses them, so that order
 * of lifecycle calls must hold. Session and exhibitor toggles write interest levels through ESApp,
 * and the options menu shares the speaker as plain text or HTML.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.collection.LongSparseArray
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.ExhibitorDetailActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.FragmentSpeakerdetailBinding
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.dialog.ShareFormatDialog
import com.telrerix.eventsential.export.SpeakerExporter
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.Speaker
import com.telrerix.eventsential.greendao.dao.ExhibitorDao
import com.telrerix.eventsential.greendao.dao.HandoutDao
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.greendao.dao.SessionSpeakerDao
import com.telrerix.eventsential.greendao.dao.SpeakerExhibitorDao
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.EventTerminologyHelper.TerminologyStyle
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Extensions.configureDividers
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.showIfNot
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.toggleVisibility
import com.telrerix.eventsential.util.Tools
import com.telrerix.eventsential.util.Tools.isAnyVisible

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

import org.greenrobot.greendao.query.Query
import org.json.JSONArray

import timber.log.Timber

/**
 * Relies on ContentDetailFragment for brandingColor and for the shared
 * loadRelatedCustomItems(container, ids, type) helper that fills the custom items section.
 */
class SpeakerDetailFragment : ContentDetailFragment() {
    /**
     * Holds the view binding only between onCreateView and onDestroyView. It is set back to null
     * in onDestroyView so the fragment does not keep the destroyed view tree alive.
     */
    private var _binding: FragmentSpeakerdetailBinding? = null

    /**
     * Backing cache for the speaker getter. Null means either not loaded yet or not found in the
     * database.
     */
    private var _speaker: Speaker? = null

    /**
     * Throws a NullPointerException when used outside the view lifecycle, so loadDetails,
     * loadRelatedCustomItems and setSpeakerId may only run while the view exists.
     */
    private val binding get() = _binding!!

    /**
     * Loads the speaker by speakerId on first access and reuses the cached object afterwards.
     * setSpeakerId clears the cache so that a new id takes effect.
     */
    private val speaker: Speaker?
        get() {
            // When the row is missing, load returns null and the cache stays empty, so every later
            // access queries the database again.
            if (_speaker == null) {
                _speaker = ESApp.instance.daoSession.speakerDao.load(speakerId)
            }

            return _speaker
        }

    /**
     * Comes from the "SpeakerID" argument or from setSpeakerId. Bundle.getLong returns 0 when the
     * key is absent, and the broadcast receiver does not reload while this value is 0.
     */
    var speakerId: Long? = 0L
    /**
     * Id of the session the screen was opened from, or 0 when there is no "SessionID" argument. It
     * decides whether a single related session is listed, and it is forwarded to exhibitor
     * details.
     */
    private var sessionId: Long? = 0L
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it only reacts
     * while the fragment is in the foreground.
     */
    private var receiver: SpeakersUpdateReceiver? = null

    /**
     * Built once in onActivityCreated. Its first condition holds a placeholder parent id of 0,
     * which loadDetails replaces with each parent session's id through setParameter(0, …) before
     * listing that parent's children.
     */
    private var qryChildSessions: Query<Session>? = null

    /**
     * Row icons for the session, exhibitor and lock toggles. They are loaded in onActivityCreated,
     * and the branded ones get their colour filter in onResume, before any row is built.
     */
    private var sessionUnselected: Drawable? = null
    private var sessionSelected: Drawable? = null
    private var parentSessionUnselected: Drawable? = null
    private var parentSessionSelected: Drawable? = null
    private var exhibitorUnselected: Drawable? = null
    private var exhibitorSelected: Drawable? = null
    private var exhibitorVisited: Drawable? = null
    private var disclosureArrow: Drawable? = null
    /**
     * Both lock icons come from the same resource, but each is mutated so it keeps its own colour
     * filter. Without mutate, tinting one would also change the other, because they share drawable
     * state.
     */
    private var lockUnselected: Drawable? = null
    private var lockSelected: Drawable? = null
    /**
     * Pixel size from a dimension resource, truncated to Int and passed to the avatar for drawing
     * initials.
     */
    private var initialsTextSize: Int = 0

    /**
     * Role ids of the current user for the selected event. The set is cleared and refilled at the
     * start of every loadDetails, then used to decide which sessions and child sessions are shown,
     * hidden or locked.
     */
    private val userRoles = HashSet<String>()

    /**
     * The three formatters take the selected event's time zone in onResume. Until then they use
     * the device default zone. dfTime is the default locale's short time style.
     */
    private val dfDate = SimpleDateFormat("d MMM", Locale.getDefault())
    private val dfTime = DateFormat.getTimeInstance(DateFormat.SHORT)
    private val dfDayOfWeek = SimpleDateFormat("E", Locale.getDefault())

    /**
     * Evaluated when the fragment object is constructed, so ESApp.instance must already exist. The
     * result fills the cascade dialog text and the relationship label on parent session rows.
     */
    private val childSessionsLabel = EventTerminologyHelper.getSubSessionNameCollective(
        ESApp.instance
    ).lowercase(Locale.getDefault())
    private val childSessionsLabelLowercase = childSessionsLabel.lowercase(Locale.getDefault())

    /**
     * Reads the ids from the arguments, creates the receiver that onResume registers, and enables
     * the options menu so that onCreateOptionsMenu is called.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = arguments
        if (bundle != null) {
            // getLong returns 0 for a missing key, so after this block neither id is null. When
            // there are no arguments at all, both keep their initial value of 0.
            speakerId = bundle.getLong("SpeakerID")
            sessionId = bundle.getLong("SessionID")
        }

        receiver = SpeakersUpdateReceiver()

        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentSpeakerdetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Returns before loading anything when the fragment has no activity. In that case every
        // drawable stays null, and the rows built later get no icon.
        val activity: FragmentActivity = activity ?: return

        sessionUnselected = AppCompatResources.getDrawable(
            activity, R.drawable.schedule_unselected_selector
        )
        sessionSelected = AppCompatResources.getDrawable(
            activity, R.drawable.schedule_selected_selector
        )
        parentSessionUnselected = AppCompatResources.getDrawable(
            activity, R.drawable.parent_session_unselected
        )
        parentSessionSelected = AppCompatResources.getDrawable(
            activity, R.drawable.parent_session_selected
        )
        exhibitorUnselected = AppCompatResources.getDrawable(
            activity, R.drawable.exhibitor_unselected
        )
        // Exhibitor icons are not tinted in onResume, so they keep their resource colours.
        exhibitorSelected = AppCompatResources.getDrawable(activity, R.drawable.exhibitor_selected)
        exhibitorVisited = AppCompatResources.getDrawable(activity, R.drawable.exhibitor_visited)
        lockUnselected = AppCompatResources.getDrawable(activity, R.drawable.ic_menu_locked)
            ?.mutate()
        lockSelected = AppCompatResources.getDrawable(activity, R.drawable.ic_menu_locked)?.mutate()
        disclosureArrow = AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure)
        // getDimension returns pixels as a float, and toInt drops the fraction.
        initialsTextSize =
            resources.getDimension(R.dimen.detail_initials_text_size).toInt()

        // Only active sessions match, ordered by start time and then name. The ParentSessionId
        // value is parameter 0, the first condition, which is what setParameter(0, …) overwrites
        // later.
        qryChildSessions =
            ESApp.instance.daoSession.sessionDao.queryBuilder().where(SessionDao.Properties.ParentSessionId.eq(0),
                SessionDao.Properties.IsActive.eq(true))
                .orderAsc(SessionDao.Properties.StartTime, SessionDao.Properties.Name)
                .build()
    }

    /**
     * Registers the receiver, applies the event time zone, tints the shared drawables and then
     * rebuilds the screen. This runs on every resume, so returning from a session or exhibitor
     * screen shows any changed selections.
     */
    override fun onResume() {
        super.onResume()

        val activity: FragmentActivity = activity ?: return

        // The receiver only fires for this action string, so it must match what the updater
        // broadcasts. It is paired with the unregister call in onPause.
        activity.registerReceiver(
            receiver, IntentFilter("RD_Palermo_SpeakersUpdated")
        )

        // With no selected event or no time zone, the formatters keep whatever zone they had
        // before, which on the first resume is the device default.
        val event = ESApp.instance.selectedEvent
        if (event != null) {
            val timeZone = event.timeZone
            if (timeZone != null) {
                dfDate.timeZone = timeZone
                dfTime.timeZone = timeZone
                dfDayOfWeek.timeZone = timeZone
            }
        }

        // Colour filters go on shared drawable instances, so every row and disclosure that uses
        // them shows the branding colour. They are applied again on every resume.
        disclosureArrow?.setColorFilter(
            brandingColor, PorterDuff.Mode.SRC_ATOP
        )
        sessionSelected?.setColorFilter(
            brandingColor, PorterDuff.Mode.SRC_ATOP
        )
        parentSessionSelected?.setColorFilter(
            brandingColor, PorterDuff.Mode.SRC_ATOP
        )
        // The unselected lock uses a fixed neutral colour, and the selected lock uses the branding
        // colour.
        lockUnselected?.setColorFilter(
            ContextCompat.getColor(activity, R.color.DefaultAgendaToggleColor),
            PorterDuff.Mode.SRC_ATOP
        )
        lockSelected?.setColorFilter(
            brandingColor, PorterDuff.Mode.SRC_ATOP
        )

        // All eight contact and social rows share one tinted arrow instance.
        binding.emailDisclosure.setImageDrawable(disclosureArrow)
        binding.phoneDisclosure.setImageDrawable(disclosureArrow)
        binding.twitterDisclosure.setImageDrawable(disclosureArrow)
        binding.facebookDisclosure.setImageDrawable(disclosureArrow)
        binding.instagramDisclosure.setImageDrawable(disclosureArrow)
        binding.linkedInDisclosure.setImageDrawable(disclosureArrow)
        binding.youTubeDisclosure.setImageDrawable(disclosureArrow)
        binding.websiteDisclosure.setImageDrawable(disclosureArrow)

        // Must come after the tinting above, because loadDetails hands these drawables to newly
        // built rows.
        loadDetails()
    }

    override fun onPause() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example when onResume returned early without an activity. The exception is logged so
        // the pause still completes.
        try {
            activity?.unregisterReceiver(
                receiver
            )
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to unregister receiver")
        }

        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared after super so the binding is not used past the view's lifetime. Any later
        // loadDetails call would throw until the view is recreated.
        _binding = null
    }

    /**
     * Rebuilds the whole screen from the database on each call: identity fields, bio, social and
     * contact rows, handouts, related sessions, related exhibitors and finally custom items. Each
     * list container is emptied before it is refilled, so repeated calls from resume, toggle
     * clicks and broadcasts do not duplicate rows. It does nothing when the fragment is detached
     * or no event is selected.
     */
    fun loadDetails() {
        val activity: FragmentActivity = activity ?: return

        val event = ESApp.instance.selectedEvent ?: return
        // Roles are refreshed before any access check below, so a change in the user's roles shows
        // on the next rebuild.
        userRoles.clear()
        userRoles.addAll(Tools.getUserRoles(event.id))

        val speaker = speaker
        // A missing speaker hides the whole inner container and stops. The error toast is skipped
        // in tablet mode.
        if (speaker == null) {
            binding.innerContainer.hide()
            if (!ESApp.instance.isTabletMode) {
                activity.toast(R.string.ErrorUnableToLoadItem)
            }
            return
        } else {
            // Shown again here because an earlier call may have hidden the container for a missing
            // speaker.
            binding.innerContainer.show()
        }

        binding.name.showText("${speaker.firstName} ${speaker.lastName}")
        binding.title.showText(speaker.title)
        binding.company.showText(speaker.company)

        // The heading template has its "[name]" placeholder replaced with the first name. The bio
        // is converted from HTML, then trimmed.
        if (!speaker.bio.isNullOrBlank()) {
            binding.bioHeader.showText(
                getString(R.string.SpeakerBioHeading).replace("[name]", speaker.firstName),
            )
            binding.bio.showText(Tools.trim(Tools.fromHtml(speaker.bio)))
        } else {
            binding.bioHeader.hide()
            binding.bio.hide()
        }

        // The Twitter value needs more than one character after trimming and must not be the
        // literal text "null" before a click target is built.
        if (speaker.twitter != null && speaker.twitter!!.trim { it <= ' ' }.length > 1 && speaker.twitter != "null") {
            val twitter = speaker.twitter!!

            // Values starting with "http" are used as they are. A leading "@" is dropped before
            // the handle is appended to the Twitter host. Any other value is appended as the
            // handle, so "@abc" and "abc" both end in "/abc".
            val twitterUrl = when {
                twitter.startsWith("http") -> twitter
                twitter.startsWith("@") -> "https://twitter.com/" + twitter.substring(
                    1,
                    twitter.length
                )
                else -> "https://twitter.com/$twitter"
            }

            binding.twitterRow.setOnClickListener { openUrl(twitterUrl) }
        }
        binding.facebookRow.setOnClickListener { openUrl(speaker.facebookUrl) }
        binding.instagramRow.setOnClickListener { openUrl(speaker.instagramUrl) }
        binding.linkedInRow.setOnClickListener { openUrl(speaker.linkedinUrl) }
        binding.youTubeRow.setOnClickListener { openUrl(speaker.youtubeUrl) }

        binding.twitterRow.showIfNot(speaker.twitter.isNullOrBlank())
        binding.facebookRow.showIfNot(speaker.facebookUrl.isNullOrBlank())
        binding.instagramRow.showIfNot(speaker.instagramUrl.isNullOrBlank())
        binding.linkedInRow.showIfNot(speaker.linkedinUrl.isNullOrBlank())
        binding.youTubeRow.showIfNot(speaker.youtubeUrl.isNullOrBlank())

        // The social header and container follow whether at least one of the five rows is visible.
        // Dividers are only configured when the container is shown.
        var socialMediaIsVisible = isAnyVisible(
            binding.twitterRow,
            binding.facebookRow,
            binding.instagramRow,
            binding.linkedInRow,
            binding.youTubeRow
        )
        binding.socialMediaHeader.showIf(socialMediaIsVisible)
        binding.socialMediaContainer.showIf(socialMediaIsVisible)
        if (socialMediaIsVisible) binding.socialMediaContainer.configureDividers()

        // Active handouts, filtered by speakerId on the handout's SessionId column and ordered by
        // sort order and then name.
        val lstHandout = ESApp.instance.daoSession.handoutDao.queryBuilder().where(
            HandoutDao.Properties.SessionId.eq(speakerId), HandoutDao.Properties.IsActive.eq(true)
        ).orderAsc(HandoutDao.Properties.SortOrder, HandoutDao.Properties.Name).list()

        // The labelled run lets the access-denied branch use return@showResources to skip only the
        // handout rows, without leaving loadDetails and skipping the sections below.
        run showResources@{
            if (lstHandout.size > 0) {
                binding.resourcesHeader.showText(
                    EventTerminologyHelper.getResourceName(
                        ESApp.instance, TerminologyStyle.COLLECTIVE
                    )
                )

                // Check if the event has a speaker resource requirement.
                if (!event.speakerResourceRequirementId.isNullOrBlank()) {
                    // Check if the user can access this item
                    if (!ESAccountManager.isLoggedIn(activity) || (!ESAccountManager.canAccessResource(
                            event.id, null, event.speakerResourceRequirementId
                        ))
                    ) {
                        // Access fails when the user is not logged in or lacks the event's speaker
                        // resource requirement. The handout list is hidden and a placeholder shown
                        // instead.
                        binding.resourcesContainer.hide()
                        binding.resourcesNoItemsContainer.show()

                        if (!ESAccountManager.isLoggedIn(activity)) {
                            // The not-logged-in message and the access-denied message both replace
                            // "[resources]" with the lowercased collective resource name.
                            binding.resourcesNoItemsMainText.text =
                                getString(R.string.AccessDeniedResourcesNotLoggedIn)
                                    .replace(
                                        "[resources]",
                                        EventTerminologyHelper.getResourceName(
                                            ESApp.instance,
                                            TerminologyStyle.COLLECTIVE
                                        ).lowercase(
                                            Locale.getDefault()
                                        )
                                    )
                        } else {
                            binding.resourcesNoItemsMainText.text =
                                getString(R.string.AccessDeniedResources)
                                    .replace(
                                        "[resources]",
                                        EventTerminologyHelper.getResourceName(
                                            ESApp.instance,
                                            TerminologyStyle.COLLECTIVE
                                        ).lowercase(
                                            Locale.getDefault()
                                        )
                                    )
                            // Only the access-denied case offers the event's instructions. The
                            // button appears only when instructions exist, and tapping it toggles
                            // the details text.
                            val msgAccessDeniedResources = event.speakerResourceAccessInstructions
                            if (!msgAccessDeniedResources.isNullOrBlank()) {
                                binding.resourcesNoItemsDetailsButton.show()
                                binding.resourcesNoItemsDetailsButton.setTextColor(
                                    brandingColor
                                )
                                binding.resourcesNoItemsDetailsButton.setOnClickListener {
                                    binding.resourcesNoItemsDetailsText.toggleVisibility()
                                }
                                binding.resourcesNoItemsDetailsText.text = msgAccessDeniedResources
                            }
                        }
                        return@showResources
                    }
                }

                // Emptied first so a rebuild does not append a second copy of every handout row.
                binding.resourcesContainer.removeAllViews()
                val inflater =
                    activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                for (handout in lstHandout) {
                    // Handouts without a file URL, including the literal text "null", get no row.
                    if (handout.fileUrl == null || handout.fileUrl == "null") {
                        continue
                    }

                    val view = inflater.inflate(
                        R.layout.listitem_related_resource, binding.resourcesContainer, false
                    )!!

                    view as RelativeLayout

                    val title = view.findViewById<TextView>(R.id.title)
                    val description = view.findViewById<TextView>(R.id.description)
                    val disclosure = view.findViewById<ImageView>(R.id.disclosure)

                    title.text = handout.name
                    if (!handout.aboutContent.isNullOrBlank() && handout.aboutContent != "null") {
                        description.text = handout.aboutContent
                        description.show()
                    } else {
                        description.hide()
                    }
                    disclosure.setImageDrawable(disclosureArrow)

                    view.isFocusable = true
                    // The file URL is stored on the row's tag and read back in the click handler
                    // from the clicked view.
                    view.tag = handout.fileUrl
                    view.setOnClickListener { v: View ->
                        try {
                            val fileUrl = v.tag as? String
                            val assetUri: Uri? = if (fileUrl != null) {
                                try {
                                    var urlStr = Tools.appendGatewayToken(ESApp.instance.applicationContext, fileUrl)
                                    if (!urlStr.contains("://")) {
                                        urlStr = "http://$urlStr"
                                    }
                                    Uri.parse(urlStr)
                                } catch (ex: Exception) {
                                    Timber.w(ex, "Unable to open resource")
                                    null
                                }
                            } else {
                                null
                            }
                            if (assetUri != null) {
                                // ACTION_VIEW passes the URL to whichever app handles it. When no
                                // app can, startActivity throws, and the outer catch logs it and
                                // shows the same toast.
                                startActivity(Intent(Intent.ACTION_VIEW, assetUri))
                            } else {
                                activity.toast(
                                    getString(R.string.ErrorUnableToLoadAsset).replace(
                                        "[resource]",
                                        EventTerminologyHelper.getResourceName(
                                            ESApp.instance,
                                            TerminologyStyle.SINGULAR
                                        ).lowercase(Locale.getDefault()),
                                    ),
                                    Toast.LENGTH_LONG
                                )
                            }
                        } catch (e: Exception) {
                            Timber.w(e, "Unable to open resources")
                            activity.toast(
                                getString(R.string.ErrorUnableToLoadAsset).replace(
                                    "[resource]",
                                    EventTerminologyHelper.getResourceName(
                                        activity,
                                        TerminologyStyle.SINGULAR
                                    ).lowercase(Locale.getDefault()),
                                    ignoreCase = true,
                                ),
                                Toast.LENGTH_LONG
                            )
                        }
                    }
                    binding.resourcesContainer.addView(view)
                }

                // The list replaces any placeholder left from an earlier access-denied rebuild.
                binding.resourcesContainer.show()
                binding.resourcesContainer.configureDividers()
                binding.resourcesNoItemsContainer.hide()
            } else {
                // With no handouts, the header, list and placeholder are all hidden.
                binding.resourcesHeader.hide()
                binding.resourcesContainer.hide()
                binding.resourcesNoItemsContainer.hide()
            }
        }

        // Email uses the same presence rule as Twitter: more than one character after trimming,
        // and not "null". On click, a mailto: URI is built from the displayed text.
        if (speaker.email != null && speaker.email!!.trim { it <= ' ' }.length > 1 && speaker.email != "null") {
            binding.email.text = speaker.email
            binding.emailRow.show()
            binding.emailRow.setOnClickListener {
                try {
                    var email: Uri?
                    try {
                        email = Uri.parse("mailto:" + binding.email.text)
                    } catch (ex: Exception) {
                        Timber.w(ex, "Unable to parse speaker's email")
                        email = null
                    }
                    if (email != null) {
                        startActivity(Intent(Intent.ACTION_VIEW, email))
                    } else {
                        // Any failure to parse the address or start a mail app falls back to the
                        // same toast.
                        this.activity?.apply { toast(R.string.ErrorUnableToLoadEmail) }
                    }
                } catch (e: Exception) {
                    Timber.w(e, "Unable to open a new email message")
                    this.activity?.apply { toast(R.string.ErrorUnableToLoadEmail) }
                }
            }
        } else {
            binding.emailRow.hide()
        }

        // ACTION_DIAL opens the dialer with the number filled in. It does not place the call.
        if (speaker.phone != null && speaker.phone!!.trim { it <= ' ' }.length > 1 && speaker.phone != "null") {
            binding.phone.text = speaker.phone
            binding.phoneRow.show()
            binding.phoneRow.setOnClickListener {
                try {
                    var telephone: Uri?
                    try {
                        telephone = Uri.parse("tel:" + binding.phone.text)
                    } catch (ex: Exception) {
                        Timber.w(ex, "Unable to parse speaker's phone number")
                        telephone = null
                    }
                    if (telephone != null) {
                        startActivity(Intent(Intent.ACTION_DIAL, telephone))
                    } else {
                        this.activity?.apply { this.toast(R.string.ErrorUnableToDialNumber) }
                    }
                } catch (e: Exception) {
                    Timber.w(e, "Unable to parse speaker's phone number")
                    this.activity?.apply { this.toast(R.string.ErrorUnableToDialNumber) }
                }
            }
        } else {
            binding.phoneRow.hide()
        }

        // The website follows the same presence rule, and the displayed text is used again when
        // the row is clicked.
        if (speaker.websiteUrl != null && speaker.websiteUrl!!.trim { it <= ' ' }.length > 1 && speaker.websiteUrl != "null") {
            binding.website.text = speaker.websiteUrl
            binding.websiteRow.show()
            binding.websiteRow.setOnClickListener {
                try {
                    var websiteUrl = binding.website.text.toString()
                    if (!websiteUrl.startsWith("http")) {
                        websiteUrl = "http://$websiteUrl"
                    }
                    var website: Uri?
                    try {
                        website = Uri.parse(websiteUrl)
                    } catch (ex: Exception) {
                        Timber.w(ex, "Unable to parse speaker's website")
                        website = null
                    }
                    if (website != null) {
                        startActivity(Intent(Intent.ACTION_VIEW, website))
                    } else {
                        this.activity?.apply { this.toast(R.string.ErrorUnableToLoadURL) }
                    }
                } catch (e: Exception) {
                    Timber.w(e, "Unable to open speaker's website")
                    this.activity?.apply { this.toast(R.string.ErrorUnableToLoadURL) }
                }
            }
        } else {
            binding.websiteRow.hide()
        }

        // Each custom field shows the event's label next to the speaker's value. The row is hidden
        // when the value is blank.
        if (speaker.custom1.isNullOrBlank()) {
            binding.custom1Row.hide()
        } else {
            binding.custom1Label.showText(event.speakerCustom1Label)
            binding.custom1.showText(speaker.custom1)
            binding.custom1Row.show()
        }
        if (speaker.custom2.isNullOrBlank()) {
            binding.custom2Row.hide()
        } else {
            binding.custom2Label.showText(event.speakerCustom2Label)
            binding.custom2.showText(speaker.custom2)
            binding.custom2Row.show()
        }
        // The contact header depends on six rows. twitterRow counts here as well as in the social
        // media check.
        var contactInfoIsVisible = isAnyVisible(
            binding.emailRow,
            binding.phoneRow,
            binding.websiteRow,
            binding.twitterRow,
            binding.custom1Row,
            binding.custom2Row
        )
        binding.contactInfoHeader.showIf(contactInfoIsVisible)
        binding.contactInfoContainer.showIf(contactInfoIsVisible)
        if (contactInfoIsVisible) binding.contactInfoContainer.configureDividers()

        // Passes the photo URL, names, initials size and branding colour to the avatar layout.
        binding.avatar.avatarLayout.setAvatar(
            speaker.photoUrl,
            speaker.firstName,
            speaker.lastName,
            initialsTextSize,
            brandingColor,
            false
        )

        val sessionSpeakerDao = ESApp.instance.daoSession.sessionSpeakerDao
        val sessionDao = ESApp.instance.daoSession.sessionDao

        // Related sessions are found through the SessionSpeaker join table, then reduced to active
        // sessions ordered by start time and then end time.
        val lstSessionSpeaker = sessionSpeakerDao.queryBuilder().where(
            SessionSpeakerDao.Properties.SpeakerId.eq(speakerId)
        ).list()

        val lstSessionIds = ArrayList(lstSessionSpeaker.map { it.sessionId })

        val lstSession = sessionDao.queryBuilder().where(
            SessionDao.Properties.Id.`in`(lstSessionIds), SessionDao.Properties.IsActive.eq(true)
        ).orderAsc(SessionDao.Properties.StartTime, SessionDao.Properties.EndTime).list()

        // The list appears when more than one session is related, or exactly one while the screen
        // was not opened from a session. For example, opened from a session with only that session
        // linked, it is hidden. Opened with sessionId 0 and one linked session, it is shown.
        if (lstSession.size > 1 || (lstSession.size == 1 && sessionId != null && sessionId == 0L)) {
            binding.sessionsItemsContainer.removeAllViews()

            val navMenuItem = ESApp.instance.daoSession.navMenuItemDao.queryBuilder()
                .where(
                    NavMenuItemDao.Properties.EventId.eq(speaker.eventId),
                    NavMenuItemDao.Properties.Icon.eq("schedule")
                ).unique()
            if (navMenuItem != null) binding.sessionsHeader.text = navMenuItem.title

            // Maps parent session ids to names so that child rows can say which parent they belong
            // to. LongSparseArray returns null for ids not loaded here.
            val parentSessionNames = LongSparseArray<String>()
            val parentSessionIds = lstSession.map { s -> s.parentSessionId }.toHashSet()
            // Only active parents in the selected event get a name, so children of other parents
            // get no parent caption.
            val lstParentSessions = sessionDao.queryBuilder().where(
                SessionDao.Properties.EventId.eq(event.id), SessionDao.Properties.IsActive.eq(true),
                SessionDao.Properties.Id.`in`(parentSessionIds)
            ).list()
            for (parentSession in lstParentSessions) {
                parentSessionNames.put(parentSession.id, parentSession.name)
            }

            // Session id to the name of its featured tag, used for the badge on each row.
            val mapFeaturedTags = buildSessionsTagMap(lstSession)

            val inflater =
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            for (session in lstSession) { // Check if the current user's roles grant them access to this session. If not, hide it.
                // Access starts as allowed, and the row is shown unless visibility is "Hidden",
                // ignoring case. Any non-blank visibility other than "Visible" triggers the role
                // check below.
                var userCanAccessThisItem = true
                val visibility = session.visibility
                var showItem = !(!visibility.isNullOrBlank() && visibility.equals(
                    "Hidden", ignoreCase = true
                ))
                if (!visibility.isNullOrBlank() && !(visibility.equals(
                        "Visible", ignoreCase = true
                    ))
                ) {
                    val accessRequirements = session.accessRequirements
                    if (!accessRequirements.isNullOrBlank()) {
                        try {
                            // accessRequirements is a JSON array of role ids. With ["a","b"] and
                            // user roles {"b"}, the loop finds "b", so the row is accessible and
                            // shown even when Hidden. With no matching role, access is denied, and
                            // the row appears locked unless it is Hidden. An empty array or a
                            // parse failure leaves the defaults.
                            val roleIds = JSONArray(session.accessRequirements)
                            if (roleIds.length() > 0) {
                                userCanAccessThisItem = false
                                var i = 0
                                while (i < roleIds.length()) {
                                    val roleId = Tools.optString(roleIds, i)
                                    if (userRoles.contains(roleId)) {
                                        userCanAccessThisItem = true
                                        showItem = true
                                        break
                                    }
                                    i++
                                }
                            }
                        } catch (e: Exception) {
                            Timber.e(
                                e,
                                "Failed to check user roles against restricted item ${session.name}"
                            )
                        }
                    }
                }
                // Rows the user may not see are skipped entirely.
                if (!showItem) {
                    continue
                }

                val view = inflater.inflate(
                    R.layout.listitem_related_session, binding.sessionsItemsContainer, false
                )

                view as RelativeLayout

                val toggle = view.findViewById<ImageView>(R.id.sessionToggle)
                val lock = view.findViewById<ImageView>(R.id.lock)
                val sessionName = view.findViewById<TextView>(R.id.sessionName)
                val sessionDate = view.findViewById<TextView>(R.id.sessionDate)
                val sessionLocation = view.findViewById<TextView>(R.id.sessionLocation)
                val sessionRelationship = view.findViewById<TextView>(R.id.sessionRelationship)
                val childSessionCount = view.findViewById<TextView>(R.id.childSessionCount)
                val featuredTag = view.findViewById<TextView>(R.id.featured)
                val disclosure = view.findViewById<ImageView>(R.id.disclosure)

                view.isFocusable = true
                view.setTag(R.id.scheduleListItemId, session.id)
                // Accessible rows open the session's details. Locked rows open the access-denied
                // UI with the session's own instructions, or the event's instructions when the
                // session has none.
                view.setOnClickListener {
                    try {
                        if (userCanAccessThisItem) openSessionDetails(session.id)
                        else {
                            val msgAccessDenied =
                                if (!session.lockedItemInstructions.isNullOrBlank()) session.lockedItemInstructions
                                else event.lockedItemInstructions
                            openAccessDeniedUI(session.name, msgAccessDenied)
                        }
                    } catch (e: Exception) {
                        Timber.w(e, "Unable to open session")
                        this.activity?.toast(
                            getString(R.string.ErrorUnableToLoadAsset).replace(
                                "[resource]",
                                EventTerminologyHelper.getResourceName(
                                    ESApp.instance,
                                    TerminologyStyle.SINGULAR
                                ).lowercase(Locale.getDefault())
                            ),
                            Toast.LENGTH_LONG
                        )
                    }
                }

                // Determine the title of the item.
                val title = session.name
                val relType = session.relationshipType
                val intInterestLevel = session.interestLevel
                // Set the toggle and lock images according to the selection state.
                if (relType == "Parent") {
                    if (intInterestLevel == 1) {
                        toggle.setImageDrawable(parentSessionSelected)
                        if (!userCanAccessThisItem) lock.setImageDrawable(lockSelected)
                    } else {
                        toggle.setImageDrawable(parentSessionUnselected)
                        if (!userCanAccessThisItem) lock.setImageDrawable(lockUnselected)
                    }
                } else {
                    if (intInterestLevel == 1) {
                        toggle.setImageDrawable(sessionSelected)
                        if (!userCanAccessThisItem) lock.setImageDrawable(lockSelected)
                    } else {
                        toggle.setImageDrawable(sessionUnselected)
                        if (!userCanAccessThisItem) lock.setImageDrawable(lockUnselected)
                    }
                }
                // The lock is visible only on rows the user cannot access.
                lock.showIfNot(userCanAccessThisItem)

                // The toggle keeps the session id and current level in its own tags and updates
                // them after each change, so each tap flips the state the view last showed.
                toggle.setTag(R.id.scheduleListItemId, session.id)
                toggle.setTag(R.id.scheduleListItemIsSelected, session.interestLevel)

                // Set the toggle behavior.
                if (session.relationshipType == "Parent") { // If the user selects a parent session, we must prompt the user whether they want to cascade
                    // that selection down to their child sessions as well.
                    toggle.setOnClickListener { v: View ->
                        val currentActivity: FragmentActivity = this.activity ?: return@setOnClickListener
                        try { // Get the session ID and current selection state from the object tag.
                            val id = v.getTag(R.id.scheduleListItemId) as Long
                            val isSelected = v.getTag(R.id.scheduleListItemIsSelected) as Int
                            // Get the opposite selection state.
                            val newIsSelected = if (isSelected == 0) 1 else 0
                            // The dialog text depends on the current state. A selected parent asks
                            // about removing its sub-sessions, and an unselected one asks about
                            // adding them. Both texts have the sub-session label and the parent's
                            // title filled in.
                            val message = if (isSelected == 1) resources.getString(
                                R.string.RemoveChildSessions
                            ) else resources.getString(R.string.AddChildSessions)
                            val adjustedMessage =
                                message.replace("[sub-sessions]", childSessionsLabel)
                            val adjustedMessage2 =
                                adjustedMessage.replace("[parentSessionName]", title)
                            val positiveButtonTextId = if (isSelected == 1) R.string.Remove else
                                R.string.Add
                            val toggleView = v as ImageView
                            val builder = AlertDialog.Builder(currentActivity)
                            builder.setMessage(adjustedMessage2)
                            // Cancel does nothing, so the selection stays unchanged.
                            builder.setNegativeButton(R.string.Cancel) { dialog: DialogInterface, which: Int -> }
                            builder.setPositiveButton(
                                positiveButtonTextId
                            ) { dialog: DialogInterface, which: Int ->
                                updateSessionSelection(
                                    id, newIsSelected
                                )
                                // The parent is saved first, then every visible active child gets
                                // the same level. After that, the icon and tag are updated and the
                                // whole screen is rebuilt so child counts refresh.
                                updateChildSessionsSelection(id, newIsSelected)
                                toggleView.setImageDrawable(
                                    if (newIsSelected == 1) parentSessionSelected else parentSessionUnselected
                                )
                                toggleView.setTag(
                                    R.id.scheduleListItemIsSelected, newIsSelected
                                )
                                toggleView.performHapticFeedback(
                                    HapticFeedbackConstants.VIRTUAL_KEY
                                )
                                // The rebuild replaces this row view with a new one.
                                loadDetails()
                            }

                            builder.show()
                        } catch (e: Exception) {
                            Timber.e(
                                e, "Exception caught while attempting to update session selection"
                            )
                        }
                    }
                } else { // Update the user's list of sessions of interest.
                    // A tap flips between 0 and 1, saves the new level, updates the icon and tag,
                    // and then rebuilds the screen.
                    toggle.setOnClickListener { v ->
                        try { // Get the session ID and current selection state from the object tag.
                            val id = v.getTag(R.id.scheduleListItemId) as Long
                            val isSelected = v.getTag(R.id.scheduleListItemIsSelected) as Int
                            // Toggle the new selection state.
                            val newIsSelected = if (isSelected == 1) 0 else 1
                            // Save the new state.
                            updateSessionSelection(id, newIsSelected)
                            // Update the button image.
                            (v as ImageView).setImageDrawable(
                                if (newIsSelected == 1) sessionSelected else sessionUnselected
                            )
                            // Update the selection state saved on the object's tag.
                            v.setTag(
                                R.id.scheduleListItemIsSelected, newIsSelected
                            )
                            v.performHapticFeedback(
                                HapticFeedbackConstants.VIRTUAL_KEY
                            )
                            // The rebuild refreshes the selected-children counts on any parent
                            // rows shown.
                            loadDetails()
                        } catch (e: Exception) {
                            Timber.e(
                                e, "Exception caught while attempting to update session selection"
                            )
                        }
                    }
                }

                sessionName.text = session.name
                // fromHtml turns "&ndash;" into an en dash. All parts use the event time zone set
                // in onResume.
                sessionDate.text = Tools.fromHtml(
                    dfDayOfWeek.format(session.startTime)
                            + " " + dfDate.format(session.startTime)
                            + " " + dfTime.format(session.startTime)
                            + " &ndash; " + dfTime.format(session.endTime)
                )
                // Location is hidden when it is null or the literal text "null".
                if (session.location != null && session.location != "null") {
                    sessionLocation.text = session.location
                    sessionLocation.show()
                } else {
                    sessionLocation.hide()
                }

                // The featured badge shows the tag name, and both its background and text take the
                // branding colour.
                if (mapFeaturedTags.containsKey(session.id)) {
                    featuredTag.show()
                    featuredTag.text = mapFeaturedTags[session.id]
                    featuredTag.background.setColorFilter(
                        brandingColor, PorterDuff.Mode.SRC_ATOP
                    )
                    featuredTag.setTextColor(brandingColor)
                } else {
                    featuredTag.hide()
                }

                if (session.relationshipType == "Parent") {
                    sessionRelationship.showText(childSessionsLabel)
                    sessionRelationship.setTextColor(brandingColor)
                } else if (session.relationshipType == "Child") {
                    // For a child row, the parent's name fills the identifier template. When the
                    // parent was not loaded, the relationship text is left as the layout has it.
                    val parentSessionName = parentSessionNames[session.parentSessionId]
                    if (!parentSessionName.isNullOrBlank()) {
                        sessionRelationship.showText(
                            resources.getString(R.string.ParentSessionIdentifier).replace(
                                "[parentSessionName]", parentSessionName
                            )
                        )
                        sessionRelationship.setTextColor(
                            ContextCompat.getColor(
                                activity, R.color.MaterialSecondaryTextColor
                            )
                        )
                    }
                }

                if (session.relationshipType == "Parent") {
                    // Replaces the first condition's value in the prebuilt query with this
                    // parent's id. Children hidden by the user's roles are removed before
                    // counting. For example, with 5 active children, 1 hidden and 2 selected, the
                    // text reads 2 of 4.
                    qryChildSessions?.setParameter(0, session.id)
                    val lstSessions =
                        qryChildSessions?.list()?.let { Extensions.removeHidden(it, userRoles) }
                            ?: ArrayList()
                    val selectedChildSessions = lstSessions.count {
                        it.interestLevel == 1
                    }

                    childSessionCount.show()
                    val countText = resources.getString(R.string.ChildSessionsSelected)
                    // Three placeholders are filled: the selected count, the total count and the
                    // lowercased sub-session label.
                    childSessionCount.text = countText.replace(
                        "[selectedChildrenCount]", selectedChildSessions.toString()
                    ).replace(
                        "[totalChildrenCount]", lstSessions.size.toString()
                    ).replace(
                        "[sub-sessions]", childSessionsLabelLowercase
                    )
                } else {
                    childSessionCount.hide()
                }

                disclosure.setImageDrawable(disclosureArrow)
                binding.sessionsItemsContainer.addView(view)
            }

            binding.sessionsHeader.show()
            // The header template's "[Sessions]" placeholder is replaced with the event's
            // collective term for sessions.
            binding.sessionsHeader.text = resources.getString(R.string.RelatedSessionsHeader)
                .replace("[Sessions]",
                    EventTerminologyHelper.getSessionName(ESApp.instance,
                        TerminologyStyle.COLLECTIVE))
            binding.sessionsItemsContainer.show()
            binding.sessionsItemsContainer.configureDividers()
        } else {
            binding.sessionsHeader.hide()
            binding.sessionsItemsContainer.hide()
        }

        val exhibitorDao = ESApp.instance.daoSession.exhibitorDao
        val speakerExhibitorDao = ESApp.instance.daoSession.speakerExhibitorDao
        // Related exhibitors are found through the SpeakerExhibitor join table, then reduced to
        // active exhibitors ordered by name.
        val lstSpeakerEx = speakerExhibitorDao.queryBuilder().where(
            SpeakerExhibitorDao.Properties.SpeakerId.eq(speakerId)
        ).list()

        val lstExhibitorIds = ArrayList(lstSpeakerEx.map { it.exhibitorId })

        val lstExhibitors = exhibitorDao.queryBuilder().where(
            ExhibitorDao.Properties.Id.`in`(lstExhibitorIds), ExhibitorDao.Properties.IsActive.eq(
                true
            )
        ).orderAsc(ExhibitorDao.Properties.Name).list()

        val idFeaturedExhibitorMap: Map<Long, String>

        if (lstExhibitors.size > 0) {
            // Exhibitor id to featured tag name. It is only built when there are exhibitors to
            // show.
            idFeaturedExhibitorMap = getFeaturedExhibitors(lstExhibitors)

            binding.exhibitorsItemsContainer.removeAllViews()

            val inflater =
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            for (exhibitor in lstExhibitors) {
                val view = inflater.inflate(
                    R.layout.listitem_related_exhibitor, binding.exhibitorsItemsContainer, false
                )

                view as RelativeLayout

                val toggle = view.findViewById<ImageView>(R.id.exhibitorToggle)
                val exhibitorName = view.findViewById<TextView>(R.id.exhibitorName)
                val exhibitorBooth = view.findViewById<TextView>(R.id.exhibitorDetails)
                val featuredTag = view.findViewById<TextView>(R.id.featured)

                exhibitorName.text = exhibitor.name

                // Interest level 1 shows the selected icon and 2 the visited icon. Any other value
                // shows the unselected icon.
                when (exhibitor.interestLevel) {
                    1 -> toggle.setImageDrawable(
                        exhibitorSelected
                    )

                    2 -> toggle.setImageDrawable(
                        exhibitorVisited
                    )

                    else -> toggle.setImageDrawable(exhibitorUnselected)
                }

                // The id and current level live on the toggle's tags, which the click handler
                // reads and then updates.
                toggle.setTag(R.id.exhibitorListItemExhibitorId, exhibitor.id)
                toggle.setTag(
                    R.id.exhibitorListItemInterestLevel, exhibitor.interestLevel
                )
                toggle.setOnClickListener { v ->
                    try { // Get the exhibitor ID and current interest level from the object tag.
                        val id = v.getTag(R.id.exhibitorListItemExhibitorId) as Long
                        val oldInterestLevel = v.getTag(
                            R.id.exhibitorListItemInterestLevel
                        ) as Int
                        // Determine the new interest level.
                        val newInterestLevel: Int = if (oldInterestLevel >= 2 || oldInterestLevel
                            < 0
                        ) {
                            0
                        } else {
                            oldInterestLevel + 1
                        }
                        // Save the new interest level.
                        updateExhibitorSelection(
                            id, newInterestLevel
                        )
                        // Update the image on the selection toggle button.
                        when (newInterestLevel) {
                            1 -> (v as? ImageView)?.setImageDrawable(
                                exhibitorSelected
                            )

                            2 -> (v as? ImageView)?.setImageDrawable(
                                exhibitorVisited
                            )

                            else -> (v as? ImageView)?.setImageDrawable(exhibitorUnselected)
                        }
                        // Update the interest level saved on the exhibitor list item's tag.
                        v.setTag(
                            R.id.exhibitorListItemInterestLevel, newInterestLevel
                        )
                        // Unlike the session toggles, this does not rebuild the screen. Only the
                        // icon and tag change in place.
                        v.performHapticFeedback(
                            HapticFeedbackConstants.VIRTUAL_KEY
                        )
                    } catch (e: Exception) {
                        Timber.e(
                            e,
                            "Exception caught while attempting to update exhibitor selection"
                        )
                    }
                }

                if (!exhibitor.booth.isNullOrBlank()) {
                    // "[Booth]" is replaced with the event's booth term, and then "[boothNumber]"
                    // with this exhibitor's booth.
                    val msgBoothFormat = getString(R.string.ExhibitorBooth).replace(
                        "[Booth]", EventTerminologyHelper.getExhibitorPropertyBooth(
                            ESApp.instance
                        )
                    )
                    exhibitorBooth.text = msgBoothFormat.replace(
                        "[boothNumber]", exhibitor.booth
                    )
                    exhibitorBooth.show()
                } else {
                    // A blank booth uses makeInvisible rather than hide, so the view keeps its
                    // space in the row layout.
                    exhibitorBooth.makeInvisible()
                }

                if (idFeaturedExhibitorMap.containsKey(exhibitor.id)) {
                    featuredTag.text = idFeaturedExhibitorMap[exhibitor.id]
                    featuredTag.show()
                } else {
                    featuredTag.hide()
                }

                view.isFocusable = true
                // The listener reads the exhibitor id from the row's tag at click time. The tag is
                // set on the line below, before any click can happen.
                view.setOnClickListener { v ->
                    openExhibitorDetails(v.tag as Long)
                }
                view.tag = exhibitor.id

                binding.exhibitorsItemsContainer.addView(view)
            }

            binding.exhibitorsHeader.show()
            // The header template's "[Exhibitors]" placeholder is replaced with the event's
            // collective term for exhibitors.
            binding.exhibitorsHeader.text = this.resources.getString(R.string.RelatedExhibitorsHeader)
                .replace("[Exhibitors]",
                    EventTerminologyHelper.getExhibitorName(
                        ESApp.instance,
                        TerminologyStyle.COLLECTIVE))
            binding.exhibitorsItemsContainer.show()
            binding.exhibitorsItemsContainer.configureDividers()
        } else {
            binding.exhibitorsHeader.hide()
            binding.exhibitorsItemsContainer.hide()
        }

        // Custom items come last and reuse the same cached speaker.
        loadRelatedCustomItems()
    }

    private fun loadRelatedCustomItems() {
        this.activity ?: return

        val speaker = speaker ?: return

        // Hidden first, so items from an earlier rebuild vanish when the speaker no longer has
        // related ids. The base class fills and shows the container for type "Speaker".
        binding.customItemsContainer.hide()

        if (speaker.relatedCustomItemIds.isNullOrBlank()) return
        super.loadRelatedCustomItems(
            binding.customItemsContainer, speaker.relatedCustomItemIds, "Speaker"
        )
    }

    /**
     * Opens the session screen for the tapped row, passing its id as "SessionID".
     */
    private fun openSessionDetails(sessionId: Long?) {
        val intent = Intent(this.activity, SessionDetailActivity::class.java)
        intent.putExtra("SessionID", sessionId)
        startActivity(intent)
    }

    private fun openExhibitorDetails(exhibitorId: Long?) {
        this.activity ?: return

        val intent = Intent(this.activity, ExhibitorDetailActivity::class.java)
        intent.putExtra("ExhibitorID", exhibitorId)
        // The fragment's own SessionID is forwarded along with the exhibitor id.
        intent.putExtra("SessionID", sessionId)
        startActivity(intent)
    }

    private fun openUrl(url: String) {
        val activity: FragmentActivity = activity ?: return

        var uri: Uri? = null
        try {
            uri = if (!url.contains("://")) {
                Uri.parse("http://$url")
            } else {
                Uri.parse(url)
            }
        } catch (ex: Exception) {
            Timber.w(ex, "Unable to open URL")
        }
        if (uri != null) {
            // Hands the URI to any app that can view it.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } else {
            activity.toast(R.string.ErrorUnableToLoadURL)
        }
    }

    private fun updateSessionSelection(sessionId: Long, interestLevel: Int) {
        val event = ESApp.instance.selectedEvent ?: return
        // Saved through ESApp for the selected event. Nothing is saved when no event is selected.
        ESApp.instance.updateSessionFlag(sessionId, event.id, interestLevel)
    }

    private fun updateChildSessionsSelection(parentSessionId: Long, interestLevel: Int) {
        val event = ESApp.instance.selectedEvent ?: return

        val sessionDao = ESApp.instance.daoSession.sessionDao
        // Loads the parent's active children, then drops those hidden by the current roles, so
        // only children the user can see are changed in one bulk update tagged with the parent id.
        val lstChildSessions = sessionDao.queryBuilder()
            .where(
                SessionDao.Properties.ParentSessionId.eq(parentSessionId), SessionDao.Properties.IsActive.eq(
                    true
                )
            )
            .list()

        val childSessions = Extensions.removeHidden(lstChildSessions, userRoles)
        ESApp.instance.bulkUpdateSessionFlags(
            childSessions, parentSessionId, event.id, interestLevel
        )
    }

    private fun updateExhibitorSelection(exhibitorId: Long, interestLevel: Int) {
        val event = ESApp.instance.selectedEvent ?: return
        ESApp.instance.updateExhibitorFlag(exhibitorId, event.id, interestLevel)
    }

    private fun buildSessionsTagMap(sessions: List<Session>): Map<Long, String> {
        val idFeaturedTagNameMap = HashMap<Long, String>()
        val tagDao = ESApp.instance.daoSession.tagDao
        // For each session, the first tag whose group has the role "featured" supplies the badge
        // name, and the break stops the search there. Tags that are missing, or whose group fails
        // to load, are skipped with a warning.
        for (session in sessions) {
            for (sessionTag in session.tags) {
                val tag = tagDao.load(sessionTag.tagId)
                if (tag != null) {
                    try {
                        val tagGroup = tag.tagGroup
                        if ((tagGroup != null) && (tagGroup.role != null) && (tagGroup.role == "featured")) {
                            idFeaturedTagNameMap[session.id] = tag.name
                            break
                        }
                    } catch (ex: Exception) {
                        Timber.w(ex, "Unable to check tag featured status")
                    }
                }
            }
        }
        return idFeaturedTagNameMap
    }

    /**
     * Constructs a map of 'featured' tag names for the specified exhibitors.
     *
     * @param exhibitors The exhibitors for which to retrieve featured status.
     *
     * @return A map with exhibitor IDs as keys and corresponding tag names as values.
     */
    private fun getFeaturedExhibitors(exhibitors: List<Exhibitor>): Map<Long, String> {
        val idFeaturedTagNameMap = HashMap<Long, String>()
        val tagDao = ESApp.instance.daoSession.tagDao
        for (exhibitor in exhibitors) {
            // Same rule as buildSessionsTagMap: the first tag in a "featured" group wins for each
            // exhibitor.
            for (exhibitorTag in exhibitor.tags) {
                val tag = tagDao.load(exhibitorTag.tagId)
                if (tag != null) {
                    try {
                        val tagGroup = tag.tagGroup
                        if ((tagGroup != null) && (tagGroup.role != null) && (tagGroup.role == "featured")) {
                            idFeaturedTagNameMap[exhibitor.id] = tag.name
                            break
                        }
                    } catch (ex: Exception) {
                        Timber.w(ex, "Unable to check tag featured status")
                    }
                }
            }
        }
        return idFeaturedTagNameMap
    }

    @JvmName("changeSpeakerId") // beside the now public property's own setter
    fun setSpeakerId(speakerId: Long?) {
        // Clearing the cache makes the next speaker access load the new id. This method does not
        // rebuild the screen, so the caller must call loadDetails afterwards. It needs a live
        // view, because it scrolls through binding.
        this.speakerId = speakerId
        _speaker = null
        binding.scrollView.scrollTo(0, 0)
    }

    /**
     * With a null format, this shows a chooser dialog whose buttons call back with PLAINTEXT or
     * HTML. The second call takes the export branch, so the recursion ends there.
     */
    private fun shareText(format: TextFormat?) {
        val activity = activity ?: return
        val event = ESApp.instance.selectedEvent ?: return
        val speaker = speaker ?: return

        if (format == null) { // Show a dialog to select the desired sharing format.
            // Without a fragment manager, the dialog cannot be shown, so an export-failed toast is
            // shown instead.
            if (fragmentManager == null) {
                activity.toast(R.string.ErrorFailedToExport, Toast.LENGTH_SHORT)
                return
            }

            val fragmentManager = fragmentManager
            if (fragmentManager != null) {
                val dialog = ShareFormatDialog()
                dialog.setListener(object : MultiButtonDialogFragmentListener {
                    // The neutral button does nothing and leaves the dialog to its own handling.
                    override fun onNeutralActionSelected() {
                    }

                    override fun onNegativeActionSelected() {
                        shareText(TextFormat.PLAINTEXT)
                        dialog.dismiss()
                    }

                    override fun onPositiveActionSelected() {
                        shareText(TextFormat.HTML)
                        dialog.dismiss()
                    }
                })
                dialog.show(fragmentManager, "YesNoDialogFragment")
            }
        } else { // Format the speaker for sharing.
            // The exporter writes the speaker in the chosen format into a fresh StringBuilder,
            // which it returns.
            val exporter = SpeakerExporter(activity)
            val sb = exporter.export(speaker, format, StringBuilder())
            // Report that the user is sharing a speaker.
            Analytics.logEvent_shared_content(null, event, "Session", "summary")
            // Share the speaker.
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            // The MIME type matches the chosen format, so receiving apps know whether the text is
            // HTML.
            if (format == TextFormat.HTML) {
                sendIntent.type = "text/html"
            } else {
                sendIntent.type = "text/plain"
            }
            sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString())
            // Any failure to start the share chooser is logged and reported with the export error
            // toast.
            try {
                startActivity(
                    Intent.createChooser(sendIntent, getString(R.string.MenuItemShareAsSummary))
                )
            } catch (ex: Exception) {
                Timber.e(ex, "Failed to export speaker details")
                this.activity?.apply { this.toast(R.string.ErrorExportTooLargeFatal) }
            }
        }
    }

    /**
     * Adds the speaker_detail menu. Its shareAsText item starts the share flow without a chosen
     * format.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(
            R.menu.speaker_detail, menu
        )
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.shareAsText -> {
                shareText(null)
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Inner class, so it can reach the fragment's speakerId and loadDetails.
     */
    inner class SpeakersUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            this@SpeakerDetailFragment.activity ?: return

            if (ESApp.instance.selectedEvent == null) {
                return
            }

            val event = ESApp.instance.selectedEvent
            // Broadcasts for another event are ignored, as are broadcasts arriving after
            // detaching. A missing "EventID" reads as 0, which never matches an event id.
            if ((!((event != null) && (intent.getLongExtra(
                    "EventID",
                    0L
                ) == event.id)))
                || (this@SpeakerDetailFragment.activity == null)
            ) {
                return
            }
            Timber.v("Received broadcast notification for schedule update")
            // The screen is rebuilt only when the update reports success and speakerId is not
            // exactly 0.
            if (intent.getBooleanExtra("Success", false)) {
                if (speakerId == null || speakerId != 0L) {
                    this@SpeakerDetailFragment.loadDetails()
                }
            }
        }
    }
}
