/*
 * Shows one session's detail screen from the local greenDAO store and writes the user's actions
 * back to it. loadDetails does the main work. It reads the session through a cached getter and
 * checks role-based access, then fills every section: time, check-in, video, tags, abstract,
 * selection, parent and child sessions, resources, speakers, exhibitors, notes and post counts.
 * onActivityCreated loads the icons and onResume tints them, reloads the session and calls
 * loadDetails. A receiver registered between onResume and onPause reloads the screen after
 * schedule updates. Notes are saved on pause, before sharing and before switching to another
 * session id.
 */
package com.telrerix.eventsential.fragment

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AccountLoginChooserActivity
import com.telrerix.eventsential.activity.AttendeeQRScanActivity
import com.telrerix.eventsential.activity.ExhibitorDetailActivity
import com.telrerix.eventsential.activity.NoteEntryActivity
import com.telrerix.eventsential.activity.SessionDetailActivity
import com.telrerix.eventsential.activity.SpeakerDetailActivity
import com.telrerix.eventsential.activity.TimelineActivity
import com.telrerix.eventsential.activity.TimelinePostComposeActivity
import com.telrerix.eventsential.activity.WebViewActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.FragmentSessiondetailBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.dialog.ShareFormatDialog
import com.telrerix.eventsential.export.SessionExporter
import com.telrerix.eventsential.greendao.ContactlessInteraction
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.greendao.SessionSpeaker
import com.telrerix.eventsential.greendao.SocialParticipation
import com.telrerix.eventsential.greendao.Speaker
import com.telrerix.eventsential.greendao.SpeakerDesignation
import com.telrerix.eventsential.greendao.dao.ContactlessInteractionDao
import com.telrerix.eventsential.greendao.dao.EventBagItemDao
import com.telrerix.eventsential.greendao.dao.ExhibitorDao
import com.telrerix.eventsential.greendao.dao.HandoutDao
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.greendao.dao.SessionExhibitorDao
import com.telrerix.eventsential.greendao.dao.SessionSpeakerDao
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao
import com.telrerix.eventsential.greendao.dao.SpeakerDao
import com.telrerix.eventsential.greendao.dao.SpeakerDesignationDao
import com.telrerix.eventsential.greendao.dao.TimelinePostDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Extensions.configureDividers
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.isVisible
import com.telrerix.eventsential.util.Extensions.removeHidden
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.showIfNot
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toggleVisibility
import com.telrerix.eventsential.util.Tools

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TreeMap
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray

import timber.log.Timber

/**
 * The detail view for a session.
 */
class SessionDetailFragment : ContentDetailFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView. The binding accessor throws while this is
     * null, so UI code must only run while the view exists.
     */
    private var _binding: FragmentSessiondetailBinding? = null
    private val binding get() = _binding!!

    // Model data
    private var _session: Session? = null
    /**
     * Loads the session from the DAO by sessionId on first read and caches it in _session.
     * refreshSession and setSessionId clear the cache so the next read queries again. When no row
     * has that id, the value stays null and each read repeats the query.
     */
    private val session: Session?
        get() {
            if (_session == null) {
                _session = ESApp.instance.daoSession.sessionDao.load(sessionId)
            }

            return _session
        }

    /**
     * Comes from the "SessionID" argument in onCreate or from setSessionId. A value of 0 means no
     * session for saveNotesIfNecessary and the schedule receiver.
     */
    internal var sessionId: Long = 0L

    internal var socialPosts = -1 // -1 means unknown, positive value means number of posts
    /**
     * Loaded in onResume for the selected event. The post button opens the composer only when this
     * is non-null and isApproved is true.
     */
    internal var socialParticipation: SocialParticipation? = null

    // Main menu
    private var menu: Menu? = null

    // Unselected toggle icon
    private var unselected: Drawable? = null

    // Selected toggle icon
    private var selected: Drawable? = null

    // Unselected parent toggle icon
    private var parentUnselected: Drawable? = null

    // Selected parent toggle icon
    private var parentSelected: Drawable? = null

    // Unlocked visibility icon
    private var lockUnselected: Drawable? = null

    // Locked visibility icon
    private var lockSelected: Drawable? = null

    // Small unselected toggle icon (used with child session select all)
    private var smallUnselected: Drawable? = null

    // Small selected toggle icon (used with child session select all)
    private var smallSelected: Drawable? = null

    // Unselected toggle icon for related exhibitors
    private var exhibitorUnselected: Drawable? = null

    // Selected toggle icon for related exhibitors
    private var exhibitorSelected: Drawable? = null

    // Visited toggle icon for related exhibitors
    private var exhibitorVisited: Drawable? = null

    // Disclosure arrow icon
    private var disclosureArrow: Drawable? = null

    // Speech balloon icon
    private var posts: Drawable? = null

    // New post icon
    private var postCompose: Drawable? = null

    /**
     * Rebuilt at the start of every loadDetails. It is matched against the JSON access-requirement
     * arrays of the session, its parent and its children, and handed to removeHidden for the child
     * list.
     */
    private val userRoles = HashSet<String>()

    /**
     * Set by the notes TextWatcher and cleared by saveNotesIfNecessary. While it is set,
     * loadDetails does not overwrite the tablet notes field with the stored value, so text being
     * typed survives a reload.
     */
    private var userHasChangedNotes = false

    /**
     * Created once in onCreate, registered in onResume and unregistered in onPause.
     */
    private var receiver: ScheduleUpdateReceiver? = null
    /**
     * Resolved once when the fragment is constructed, using the application instance. It labels
     * the child section and is lowercased for the add/remove confirmation messages.
     */
    private val childSessionsLabelText = EventTerminologyHelper.getSubSessionNameCollective(ESApp.instance)

    /**
     * Rebuilds the whole screen for the current sessionId. It returns early when there is no
     * activity or selected event, when the session is missing or inactive, or after showing the
     * access-denied panel. Otherwise sections are filled top to bottom. Later steps read
     * visibility set by earlier ones, such as the information header reading tags and video, so
     * the order matters. Called from onResume, the schedule receiver and openSessionDetails.
     */
    fun loadDetails() {
        val ctx = activity ?: return
        val event = ESApp.instance.selectedEvent ?: return
        userRoles.clear()
        // Roles are read per event id on every load, so a role change shows up on the next
        // onResume or broadcast-driven reload.
        userRoles.addAll(Tools.getUserRoles(event.id!!))

        // The getter is read once into s. A null or inactive session stops the load, but only the
        // null case hides the content and, on phones, shows a toast.
        val s = session
        if (s == null || s.isActive != true) {
            // Session has been deleted
            if (session == null) {
                binding.innerContainer.hide()
                if (!ESApp.instance.isTabletMode) {
                    activity?.also { Extensions.toast(it, getString(R.string.ErrorUnableToLoadItem)) }
                }
            }

            return
        }

        // Access is checked only when visibility is set to something other than "Visible" and
        // accessRequirements is non-blank. In that case it starts denied and is granted when any
        // entry of the JSON array is one of userRoles. Example: requirements ["Staff","VIP"] with
        // roles {VIP} grants access. An empty array, or text that fails to parse, leaves it
        // denied.
        var accessDenied = false
        if (!s.visibility.isNullOrBlank() && !s.visibility.equals("Visible", ignoreCase = true)) {
            if (!s.accessRequirements.isNullOrBlank()) {
                accessDenied = true
                try {
                    val requirementsArray = JSONArray(s.accessRequirements)
                    if (requirementsArray.length() > 0) {
                        for (i in 0 until requirementsArray.length()) {
                            val requirement = Tools.optString(requirementsArray, i)
                            if (userRoles.contains(requirement)) {
                                accessDenied = false
                                break
                            }
                        }
                    }
                } catch (e: Exception) {
                    Timber.e(e, "Failed to check user roles for access permissions")
                }
            }
        }

        if (accessDenied) {
            // The panel replaces the content. The session's own locked-item instructions are used
            // when present, otherwise the event's. Clearing the stored menu removes the share
            // actions, and onOptionsItemSelected also refuses while this panel is visible.
            binding.accessDeniedTitle.text = getString(R.string.AccessDeniedMessage).replace("[ScreenName]", s.name!!)
            binding.accessDeniedInstructions.showText(if (!s.lockedItemInstructions.isNullOrBlank()) s.lockedItemInstructions else event.lockedItemInstructions)
            binding.accessDenied.show()
            binding.innerContainer.hide()

            menu?.clear()
            return
        }

        // A child must appear in this session's pipe-separated childSessionIds and must also name
        // this session as its parent and be active. Example: "12|15" yields at most sessions 12
        // and 15, ordered by start time then name, then filtered by removeHidden with the user's
        // roles. A null id string gives an empty list without a query.
        val childSessionIds = s.childSessionIds
        val childSessionIdList = childSessionIds?.split("|")
        var childSessions = if (childSessionIdList.isNullOrEmpty()) ArrayList<Session>() else {
            ESApp.instance.daoSession.sessionDao
                .queryBuilder()
                .where(SessionDao.Properties.ParentSessionId.eq(sessionId), SessionDao.Properties.IsActive.eq(true), SessionDao.Properties.Id.`in`(childSessionIdList))
                .orderAsc(SessionDao.Properties.StartTime, SessionDao.Properties.Name)
                .list()
                .removeHidden(userRoles)
        }

        binding.innerContainer.show()

        binding.title.showText(s.name)

        // The short date and time formats serve the parent and child rows, and the full date
        // serves the header. All four are switched to the event's display time zone, so shown
        // times do not follow the device's default zone.
        val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT)
        val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        val longDateFormat = DateFormat.getDateInstance(DateFormat.FULL)
        val dayFormat = SimpleDateFormat("E", Locale.getDefault())
        val eventTimeZone = Tools.getEventDisplayTimezone(ctx, event)
        dateFormat.timeZone = eventTimeZone
        timeFormat.timeZone = eventTimeZone
        longDateFormat.timeZone = eventTimeZone
        dayFormat.timeZone = eventTimeZone
        // The second line holds "&ndash;", an HTML entity, so that part goes through
        // Tools.fromHtml. It reads like "9:00 AM – 10:30 AM" followed by the zone label for the
        // start time.
        val date = longDateFormat.format(s.startTime) + "\n" + Tools.fromHtml(timeFormat.format(s.startTime) + " &ndash; " + timeFormat.format(s.endTime) + " " + Tools.getTimeZoneLabel(eventTimeZone, s.startTime))
        binding.date.showText(date)
        binding.location.showText(s.location)

        // Highlight sessions that are featured
        binding.featured.hide()
        // The badge takes the name of the first tag whose group role is "featured" and is tinted
        // with the branding color; later featured tags are ignored. Tags with no stored row are
        // skipped. A failure while reading a group is logged and the loop moves on.
        val tagDao = ESApp.instance.daoSession.tagDao
        for (sessionTag in s.tags) {
            val tag = tagDao.load(sessionTag?.tagId) ?: continue
            try {
                val tagGroup = tag.tagGroup
                if (tagGroup != null && tagGroup.role != null && tagGroup.role == "featured") {
                    binding.featured.text = tag.name
                    binding.featured.background.setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP)
                    binding.featured.setTextColor(getBrandingColor())
                    binding.featured.show()
                    break
                }
            } catch (e: Exception) {
                Timber.w(e, "Unable to check tag featured status")
            }
        }

        // ContactlessInteraction check-in
        if (!event.hasSessionCheckin.isNullOrBlank() && !event.hasSessionCheckin.equals("None", ignoreCase = true)) {
            // Set appropriate onclick listener depending on session check-in mode
            if (event.hasSessionCheckin.equals("Scanning", ignoreCase = true)) {
                // Check-in mode "Scanning" opens the QR scanner. Any other mode that is not blank
                // or "None" records the check-in on the device directly.
                binding.checkinButton.setOnClickListener { doQRCheckin() }
            } else {
                binding.checkinButton.setOnClickListener { doVirtualCheckin() }
            }

            // The event's own singular term for a session fills the header and the not-started and
            // ended messages.
            val sessionName = EventTerminologyHelper.getSessionName(ctx, EventTerminologyHelper.TerminologyStyle.SINGULAR)
            binding.checkinHeader.showText(getString(R.string.SessionCheckinHeader).replace("[Session]", sessionName))
            binding.checkinContainer.show()

            // Set check-in color and check pending/approved status
            ViewCompat.setBackgroundTintList(binding.checkinButton, ColorStateList.valueOf(getBrandingColor()))
            // Any local SessionCheckin interaction for this session whose status is not "failed"
            // counts as pending, including ones still "unsent". An active event-bag item of the
            // same type counts as approved. Either one replaces the button with the checked-in
            // label.
            val hasCheckinPending = ESApp.instance.daoSession.contactlessInteractionDao
                .queryBuilder()
                .where(
                    ContactlessInteractionDao.Properties.EventId.eq(event.id),
                    ContactlessInteractionDao.Properties.OtherItemId.eq(s.id),
                    ContactlessInteractionDao.Properties.Type.eq("SessionCheckin"),
                    ContactlessInteractionDao.Properties.Status.notEq("failed")
                )
                .count() > 0
            val hasCheckinApproved = ESApp.instance.daoSession.eventBagItemDao
                .queryBuilder()
                .where(
                    EventBagItemDao.Properties.EventId.eq(event.id),
                    EventBagItemDao.Properties.OtherItemId.eq(s.id),
                    EventBagItemDao.Properties.IsActive.eq(true),
                    EventBagItemDao.Properties.Type.eq("SessionCheckin")
                )
                .count() > 0
            if (hasCheckinPending || hasCheckinApproved) {
                binding.checkedIn.show()
                binding.checkedIn.setTextColor(getBrandingColor())
                binding.checkinButton.hide()
                binding.checkinLabel.hide()
            } else {
                binding.checkedIn.hide()

                // Check to see if the current time is outside of the session time range (plus 15 minutes before and after)
                val now = Calendar.getInstance()
                // The window is the session's time widened by 15 minutes on each side, using
                // strict comparisons. Example: for a 10:00–11:00 session the button is enabled
                // after 9:45 and before 11:15. At 9:30 the not-started message shows; at 11:20 the
                // ended message shows. The last branch runs only when the current time equals one
                // of the widened bounds to the millisecond.
                val sessionStartTime = Calendar.getInstance()
                sessionStartTime.time = s.startTime
                sessionStartTime.add(Calendar.MINUTE, -15)
                val sessionEndTime = Calendar.getInstance()
                sessionEndTime.time = s.endTime
                sessionEndTime.add(Calendar.MINUTE, 15)
                if (now.after(sessionStartTime) && now.before(sessionEndTime)) {
                    // Within valid check-in range
                    binding.checkinButton.isEnabled = true
                    binding.checkinButton.setTextColor(Color.WHITE)
                    binding.checkinButton.text = getString(R.string.SessionCheckInAvailableButton)
                    binding.checkinLabel.hide()
                } else if (now.before(sessionStartTime)) {
                    // Not yet time
                    binding.checkinButton.isEnabled = false
                    binding.checkinButton.setTextColor(ContextCompat.getColor(ctx, R.color.MaterialDisabledTextColorInverse))
                    binding.checkinButton.text = getString(R.string.SessionCheckInUnavailableButton)
                    binding.checkinLabel.showText(getString(R.string.SessionCheckInNotStartedMessage).replace("[Session]", sessionName))
                } else if (now.after(sessionEndTime)) {
                    // Too late
                    binding.checkinButton.isEnabled = false
                    binding.checkinButton.setTextColor(ContextCompat.getColor(ctx, R.color.MaterialDisabledTextColorInverse))
                    binding.checkinButton.text = getString(R.string.SessionCheckInUnavailableButton)
                    // The ended message may use the term in either case, so both the capitalized
                    // and lowercase placeholders are replaced.
                    binding.checkinLabel.showText(getString(R.string.SessionCheckInEndedMessage).replace("[Session]", sessionName).replace("[session]", sessionName.lowercase(Locale.getDefault())))
                } else {
                    binding.checkinButton.isEnabled = false
                    binding.checkinButton.setTextColor(ContextCompat.getColor(ctx, R.color.MaterialDisabledTextColorInverse))
                    binding.checkinButton.text = getString(R.string.SessionCheckInUnavailableButton).replace("[Session]", sessionName)
                }
            }
        } else {
            // ContactlessInteractions not turned on for this Event
            binding.checkinHeader.hide()
            binding.checkinContainer.hide()
        }

        // Embedded video (if necessary)
        val videoUrl = s.videoContentUrl
        // The video block shows only when the URL is non-blank. With resource access, the button
        // opens the URL, with the gateway token appended, in WebViewActivity. Without access, it
        // shows the restricted label and clears any earlier listener, so a reused view cannot
        // still open the video.
        if (!videoUrl.isNullOrBlank()) {
            binding.embeddedVideoContainer.show()
            binding.embeddedVideoLabel.showText(s.videoAdditionalText)
            binding.embeddedVideoButton.setTextColor(getBrandingColor())
            ViewCompat.setBackgroundTintList(binding.embeddedVideoButton, ColorStateList.valueOf(Color.WHITE))
            // Video access uses the same rule as the handout list: no requirement, or a logged-in
            // user who meets the event's session-resource requirement.
            if (hasResourceAccess(ctx, event)) {
                binding.embeddedVideoButton.text = s.videoButtonLabel ?: getString(R.string.EmbeddedVideoView)
                binding.embeddedVideoButton.setOnClickListener { openVideo(ctx, Tools.appendGatewayToken(ctx, videoUrl)) }
            } else {
                binding.embeddedVideoButton.text = getString(R.string.EmbeddedVideoViewAccessRestricted)
                binding.embeddedVideoButton.setOnClickListener(null)
            }
        } else {
            binding.embeddedVideoContainer.hide()
        }

        // Tags
        binding.tags.hide()
        try {
            // Builds HTML for the tag block. Each non-blank custom field becomes one line, with a
            // bold label when the event defines one. Then comes one line per tag group, with
            // groups sorted by name and tag names joined by commas in s.tags order. Example: "AI"
            // and "Cloud" in "Topic" plus "Intro" in "Level" give "<b>Level:</b>
            // Intro<br/><b>Topic:</b> AI, Cloud".
            val tagList = StringBuilder()
            if (!s.custom1.isNullOrBlank()) {
                if (!event.sessionCustom1Label.isNullOrBlank()) tagList.append("<b>").append(event.sessionCustom1Label).append(":</b> ")
                tagList.append(s.custom1).append("<br/>")
            }

            if (!s.custom2.isNullOrBlank()) {
                if (!event.sessionCustom2Label.isNullOrBlank()) tagList.append("<b>").append(event.sessionCustom2Label).append(":</b> ")
                tagList.append(s.custom2).append("<br/>")
            }

            if (s.tags != null && s.tags.size > 0) {
                val groupMap = TreeMap<String, String>()
                val tagDao = ESApp.instance.daoSession.tagDao
                val tagGroupDao = ESApp.instance.daoSession.tagGroupDao
                for (sessionTag in s.tags) {
                    val tag = tagDao.load(sessionTag.tagId) ?: continue
                    val tagGroup = tagGroupDao.load(tag.groupId)
                    if (tagGroup == null) {
                        Timber.w("TagGroup is null")
                        continue
                    }

                    if (groupMap.containsKey(tagGroup.name)) {
                        groupMap[tagGroup.name] = groupMap[tagGroup.name] + ", " + tag.name
                    } else {
                        groupMap[tagGroup.name] = tag.name
                    }
                }

                // Entries come out of the TreeMap in ascending group-name order, so lastKey
                // identifies the final line.
                val it = groupMap.entries.iterator()
                while (it.hasNext()) {
                    val entry = it.next()
                    tagList.append("<b>").append(entry.key).append(":</b> ").append(entry.value)
                    if (entry.key != groupMap.lastKey()) {
                        // Only add the <br/> when it's NOT the last item in the list
                        tagList.append("<br/>")
                    }
                }
            }

            if (tagList.isNotEmpty()) {// Prevent label from displaying if there aren't any tags
                binding.tags.showText(Tools.fromHtml(tagList.toString()))
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to build list of tags")
        }

        // Abstract
        if (!s.aboutContent.isNullOrBlank() && s.aboutContent != "null") {
            // The stored abstract may be the literal text "null", which counts as empty. Otherwise
            // the HTML is rendered and trimmed before display.
            binding.details.showText(Tools.trim(Tools.fromHtml(s.aboutContent)))
        } else {
            binding.details.hide()
        }

        // Spacer between tags and abstract
        binding.informationSpacer.showIf(binding.tags.isVisible && binding.details.isVisible)

        // Selection checkbox
        val sessionName = s.name

        // Only interestLevel 1 counts as selected; 0, 2 or null all show as unselected. A session
        // with children uses the parent icons and also sets the select-all row label.
        when (s.interestLevel) {
            1 -> { // Yes
                if (childSessions.isNotEmpty()) {
                    binding.toggle.setImageDrawable(parentSelected)
                    updateChildSessionsSelectAllButton(true)
                } else {
                    binding.toggle.setImageDrawable(selected)
                }
            }

            else -> {
                if (childSessions.isNotEmpty()) {
                    binding.toggle.setImageDrawable(parentUnselected)
                    updateChildSessionsSelectAllButton(false)
                } else {
                    binding.toggle.setImageDrawable(unselected)
                }
            }
        }

        // The id and current level are kept on view tags, so click handlers read the latest state
        // after each toggle. The select-all button carries the same level, and both of its
        // handlers update both tags to keep them in step.
        binding.toggle.setTag(R.id.scheduleListItemId, s.id)
        binding.toggle.setTag(R.id.scheduleListItemIsSelected, s.interestLevel)
        binding.childSessionsSelectButton.setTag(R.id.scheduleListItemIsSelected, s.interestLevel)
        if (childSessions.isNotEmpty()) {
            // With children, a tap asks for confirmation. On confirm, it flips this session and
            // bulk-updates every listed child to the same level. Here 0 becomes 1 and any other
            // value becomes 0. The casts throw when a tag is null, for example when interestLevel
            // is null; the catch only logs, so nothing changes.
            binding.toggle.setOnClickListener { v ->
                try {
                    val id = v.getTag(R.id.scheduleListItemId) as Long
                    val isSelected = v.getTag(R.id.scheduleListItemIsSelected) as Int
                    val newIsSelected = if (isSelected == 0) 1 else 0
                    // The message fills "[sub-sessions]" with the lowercased collective term and
                    // "[parentSessionName]" with this session's name.
                    val message: String = (if (isSelected == 1) resources.getString(R.string.RemoveChildSessions) else resources.getString(R.string.AddChildSessions))
                        .replace("[sub-sessions]", childSessionsLabelText.lowercase(Locale.getDefault()))
                        .replace("[parentSessionName]", sessionName)
                    val actionLabel: Int = if (isSelected == 1) R.string.Remove else R.string.Add
                    val l = v as ImageView
                    AlertDialog.Builder(ctx).run {
                        setMessage(message)
                        setNegativeButton(R.string.Cancel) { _, _ -> }
                        setPositiveButton(actionLabel) { _, _ ->
                            // Update interest level for session
                            updateSessionSelection(id, newIsSelected)

                            // Update child session selection status
                            updateChildSessionSelections(childSessions, id, newIsSelected)

                            // Update appearance of parent session (this session)
                            l.setImageDrawable(if (newIsSelected == 1) parentSelected else parentUnselected)
                            l.setTag(R.id.scheduleListItemIsSelected, newIsSelected)
                            l.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                            updateChildSessionsSelectAllButton(newIsSelected == 1)
                            binding.childSessionsSelectButton.setTag(R.id.scheduleListItemIsSelected, newIsSelected)
                        }
                    }.show()
                } catch (e: Exception) {
                    Timber.e(e, "Exception caught while attempting to update session selection")
                }
            }
        } else {
            // Without children no dialog is shown: 1 becomes 0 and any other value, including 2,
            // becomes 1. The stored flag, the icon and the tag are updated together.
            binding.toggle.setOnClickListener { v ->
                try {
                    val id = v.getTag(R.id.scheduleListItemId) as Long
                    val isSelected = v.getTag(R.id.scheduleListItemIsSelected) as Int
                    val newIsSelected = if (isSelected == 1) 0 else 1
                    updateSessionSelection(id, newIsSelected)
                    (v as ImageView).setImageDrawable(if (newIsSelected == 1) selected else unselected)
                    v.setTag(R.id.scheduleListItemIsSelected, newIsSelected)
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                } catch (e: Exception) {
                    Timber.e(e, "Exception caught while attempting to update session selection")
                }
            }
        }

        // Parent session (if necessary)
        val parentSession = s.parent
        if (parentSession != null) {
            // Hidden parents are only shown when the user has a matching role; locked ones are shown but may deny access
            var showParent = !(!parentSession.visibility.isNullOrBlank() && parentSession.visibility.equals("Hidden", ignoreCase = true))
            // parentAccessAllowed starts true and becomes false only after a non-empty
            // requirements array parses. A parse failure therefore leaves access allowed, unlike
            // the check on this session. Example: visibility "Locked" with ["Speaker"] and no such
            // role shows the row, but a tap opens the access-denied UI.
            var parentAccessAllowed = true
            if (!parentSession.visibility.isNullOrBlank() && !parentSession.visibility.equals("Visible", ignoreCase = true)) {
                if (!parentSession.accessRequirements.isNullOrBlank()) {
                    try {
                        val parentRequirementsArray = JSONArray(parentSession.accessRequirements)
                        if (parentRequirementsArray.length() > 0) {
                            parentAccessAllowed = false
                            for (i in 0 until parentRequirementsArray.length()) {
                                val requirement = Tools.optString(parentRequirementsArray, i)
                                if (userRoles.contains(requirement)) {
                                    parentAccessAllowed = true
                                    showParent = true
                                    break
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Timber.e(e, "Failed to check user roles against restricted parent session ${parentSession.name}")
                    }
                }
            }

            if (!showParent) {
                binding.parentSessionHeader.hide()
                binding.parentSessionContainer.hide()
            } else {
                binding.parentSessionName.showText(parentSession.name)
                // The parent line is built from weekday, short date, start and end times and the
                // zone label of the start time. The &ndash; entity is why the whole string goes
                // through fromHtml.
                val parentDate = dayFormat.format(parentSession.startTime) + " " + dateFormat.format(parentSession.startTime) + " " + timeFormat.format(parentSession.startTime) + " &ndash; " + timeFormat.format(parentSession.endTime) + " " + Tools.getTimeZoneLabel(eventTimeZone, parentSession.startTime)
                binding.parentSessionDate.showText(Tools.fromHtml(parentDate))
                binding.parentSessionLocation.showText(parentSession.location)
                binding.parentSessionDisclosure.setImageDrawable(disclosureArrow)
                binding.parentSessionContainer.setTag(R.id.scheduleListItemId, parentSession.id)
                // An allowed parent opens through openSessionDetails: a new activity on phones, or
                // the tagged detail fragment on tablets. A locked parent shows the access-denied
                // UI with its own instructions, or the event's when it has none.
                binding.parentSessionContainer.setOnClickListener {
                    try {
                        if (parentAccessAllowed) {
                            openSessionDetails(parentSession.id!!)
                        } else {
                            openAccessDeniedUI(parentSession.name, if (!parentSession.lockedItemInstructions.isNullOrBlank()) parentSession.lockedItemInstructions else event.lockedItemInstructions)
                        }
                    } catch (e: Exception) {
                        Timber.w(e, "Unable to open session")
                        activity?.also { Extensions.toast(it, getString(R.string.ErrorUnableToLoadAsset).replace("[resource]", EventTerminologyHelper.getResourceName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.SINGULAR).lowercase(Locale.getDefault())), Toast.LENGTH_LONG) }
                    }
                }

                binding.parentSessionHeader.show()
                binding.parentSessionContainer.show()
            }
        } else {
            binding.parentSessionHeader.hide()
            binding.parentSessionContainer.hide()
        }

        // Child sessions (if necessary)
        if (childSessions.isNotEmpty()) {
            // Child rows are rebuilt on every load, so old rows are removed before new ones are
            // inflated.
            binding.childSessionsHeader.show()
            binding.childSessionsContainer.show()
            binding.childSessionsContainer.removeAllViews()
            binding.childSessionsLabel.text = childSessionsLabelText

            val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            for (childSession in childSessions) {
                // innerContainer is passed only so the inflated row gets layout params;
                // attachToRoot is false and the row is added to childSessionsContainer below.
                val item = inflater.inflate(R.layout.listitem_related_session, binding.innerContainer as ViewGroup, false) as RelativeLayout
                val toggle = item.findViewById<ImageView>(R.id.sessionToggle)
                val lock = item.findViewById<ImageView>(R.id.lock)
                val itemName = item.findViewById<TextView>(R.id.sessionName)
                val sessionDate = item.findViewById<TextView>(R.id.sessionDate)
                val sessionLocation = item.findViewById<TextView>(R.id.sessionLocation)
                val disclosure = item.findViewById<ImageView>(R.id.disclosure)
                var childAccessAllowed = true
                // Only visibility "Locked" triggers the role check. A non-empty array with no
                // matching role shows the lock icon and sends taps to the access-denied UI. As
                // with the parent, a parse failure leaves access allowed.
                if (!childSession.visibility.isNullOrBlank() && childSession.visibility.equals("Locked", ignoreCase = true)) {
                    if (!childSession.accessRequirements.isNullOrBlank()) {
                        try {
                            val childRequirementsArray = JSONArray(childSession.accessRequirements)
                            if (childRequirementsArray.length() > 0) {
                                childAccessAllowed = false
                                for (i in 0 until childRequirementsArray.length()) {
                                    val requirement = Tools.optString(childRequirementsArray, i)
                                    if (userRoles.contains(requirement)) {
                                        childAccessAllowed = true
                                        break
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Timber.e(e, "Failed to check user roles against restricted child session ${childSession.name}")
                        }
                    }
                }

                lock.showIfNot(childAccessAllowed)
                itemName.showText(childSession.name)
                disclosure.setImageDrawable(disclosureArrow)
                val itemDate = dayFormat.format(childSession.startTime) + " " + dateFormat.format(childSession.startTime) + " " + timeFormat.format(childSession.startTime) + " &ndash; " + timeFormat.format(childSession.endTime) + " " + Tools.getTimeZoneLabel(eventTimeZone, childSession.startTime)
                sessionDate.text = Tools.fromHtml(itemDate)
                sessionLocation.showText(childSession.location)
                // The lock icon follows the toggle: the branding-tinted drawable when selected,
                // the default tint otherwise. The two lock drawables were mutated in
                // onActivityCreated, so their color filters stay separate.
                if (childSession.interestLevel != 1) { // No
                    toggle.setImageDrawable(unselected)
                    lock.setImageDrawable(lockUnselected)
                } else { // Yes
                    toggle.setImageDrawable(selected)
                    lock.setImageDrawable(lockSelected)
                }

                toggle.setTag(R.id.scheduleListItemId, childSession.id)
                toggle.setTag(R.id.scheduleListItemName, childSession.name)
                toggle.setTag(R.id.scheduleListItemIsSelected, childSession.interestLevel)
                // Safe casts are used here: a missing id tag ignores the tap, and a missing level
                // counts as 0. 1 becomes 0 and anything else becomes 1. Only this child is
                // updated; the parent toggle and the select-all row are left unchanged.
                toggle.setOnClickListener { v ->
                    val id = v.getTag(R.id.scheduleListItemId) as? Long ?: return@setOnClickListener
                    val isSelected = v.getTag(R.id.scheduleListItemIsSelected) as? Int ?: 0
                    val newIsSelected = if (isSelected == 1) 0 else 1
                    updateSessionSelection(id, newIsSelected)
                    (v as? ImageView)?.setImageDrawable(if (newIsSelected == 1) selected else unselected)
                    v.setTag(R.id.scheduleListItemIsSelected, newIsSelected)
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                }
                item.setTag(R.id.scheduleListItemId, childSession.id)
                item.setOnClickListener {
                    try {
                        if (childAccessAllowed) {
                            openSessionDetails(childSession.id!!)
                        } else {
                            openAccessDeniedUI(childSession.name, if (!childSession.lockedItemInstructions.isNullOrBlank()) childSession.lockedItemInstructions else event.lockedItemInstructions)
                        }
                    } catch (e: Exception) {
                        Timber.w(e, "Unable to open session")
                        activity?.also { Extensions.toast(it, getString(R.string.ErrorUnableToLoadAsset).replace("[resource]", EventTerminologyHelper.getResourceName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.SINGULAR).lowercase(Locale.getDefault())), Toast.LENGTH_LONG) }
                    }
                }
                binding.childSessionsContainer.addView(item)
            }

            // Dividers are set once all rows are added, so the last row can be treated differently
            // from the others.
            binding.childSessionsContainer.configureDividers()
            // Shows the same confirmation as the parent toggle, but uses this fragment's sessionId
            // instead of a view tag. Here 1 becomes 0 and anything else becomes 1. On confirm, it
            // updates this session, all listed children, the parent toggle icon, both level tags
            // and the row label.
            binding.childSessionsSelectButton.setOnClickListener { v ->
                try {
                    val isSelected = v.getTag(R.id.scheduleListItemIsSelected) as? Int ?: 0
                    val newIsSelected = if (isSelected == 1) 0 else 1
                    val message: String =
                        (if (isSelected == 1) resources.getString(R.string.RemoveChildSessions)
                        else resources.getString(R.string.AddChildSessions))
                            .replace("[sub-sessions]", childSessionsLabelText.lowercase(Locale.getDefault()))
                            .replace("[parentSessionName]", sessionName)
                    val actionLabel: Int = if (isSelected == 1) R.string.Remove else R.string.Add

                    AlertDialog.Builder(ctx).run {
                        setMessage(message)
                        setNegativeButton(R.string.Cancel) { _, _ -> }
                        setPositiveButton(actionLabel) { _, _ ->
                            // Update interest level for session
                            updateSessionSelection(sessionId, newIsSelected)

                            // Update child session selection status
                            updateChildSessionSelections(childSessions, sessionId, newIsSelected)

                            // Update appearance of parent session (this session)
                            binding.toggle.setImageDrawable(if (newIsSelected == 1) parentSelected else parentUnselected)
                            binding.toggle.setTag(R.id.scheduleListItemIsSelected, newIsSelected)
                            binding.childSessionsSelectIcon.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                            updateChildSessionsSelectAllButton(newIsSelected == 1)
                            binding.childSessionsSelectButton.setTag(R.id.scheduleListItemIsSelected, newIsSelected)
                        }
                    }.show()
                } catch (e: Exception) {
                    Timber.e(e, "Exception caught while attempting to update session selection")
                }
            }
        } else {
            binding.childSessionsHeader.hide()
            binding.childSessionsContainer.hide()
        }

        // Related Resources
        var handouts = ESApp.instance.daoSession.handoutDao.queryBuilder().where(
            HandoutDao.Properties.SessionId.eq(sessionId),
            HandoutDao.Properties.IsActive.eq(true)
        ).orderAsc(HandoutDao.Properties.SortOrder, HandoutDao.Properties.Name).list()

        // The resources header is always shown, using the event's collective term; only the list
        // or the empty message below it changes.
        binding.resourcesHeader.showText(getString(R.string.RelatedResourcesHeader).replace("[Resources]", EventTerminologyHelper.getResourceName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.COLLECTIVE)))
        // When handouts exist but access is missing, the list is hidden and a message is shown
        // that depends on login state. Logged-in users also get a button that toggles the event's
        // access instructions, when the event has any.
        if (handouts.size > 0) {
            // Data has access restrictions, but the client is not allowed access.  Hide any resources and warn the user with messaging.
            if (!hasResourceAccess(ctx, event)) {
                binding.resourcesContainer.hide()
                binding.resourcesNoItemsContainer.show()
                binding.resourcesNoItemsMainText.text = if (!ESAccountManager.isLoggedIn(ctx)) {
                    getString(R.string.AccessDeniedResourcesNotLoggedIn).replace("[resources]", EventTerminologyHelper.getResourceName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.COLLECTIVE).lowercase(Locale.getDefault()))
                } else {
                    getString(R.string.AccessDeniedResources).replace("[resources]", EventTerminologyHelper.getResourceName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.COLLECTIVE).lowercase(Locale.getDefault()))
                }

                if (ESAccountManager.isLoggedIn(ctx)) {
                    if (!event.sessionResourceAccessInstructions.isNullOrBlank()) {
                        binding.resourcesNoItemsDetailsButton.show()
                        binding.resourcesNoItemsDetailsButton.setTextColor(getBrandingColor())
                        binding.resourcesNoItemsDetailsButton.setOnClickListener {
                            binding.resourcesNoItemsDetailsText.toggleVisibility()
                        }
                        binding.resourcesNoItemsDetailsText.text = event.sessionResourceAccessInstructions
                    }
                }
            } else {
                binding.resourcesContainer.removeAllViews()
                val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                for (handout in handouts) {
                    // Handouts without a real file URL, either null or the literal text "null",
                    // get no row.
                    if (handout.fileUrl == null || handout.fileUrl == "null") continue

                    val item = inflater.inflate(R.layout.listitem_related_resource, binding.innerContainer as ViewGroup, false) as RelativeLayout
                    val itemName = item.findViewById<TextView>(R.id.title)
                    val description = item.findViewById<TextView>(R.id.description)
                    val disclosure = item.findViewById<ImageView>(R.id.disclosure)
                    itemName.showText(handout.name)
                    description.showText(handout.aboutContent)
                    disclosure.setImageDrawable(disclosureArrow)
                    item.isFocusable = true

                    // Append the gateway token to real URLs (the stored value can be the string "null")
                    var fileUrl: String? = handout.fileUrl
                    if (!fileUrl.isNullOrEmpty() && fileUrl != "null") fileUrl = Tools.appendGatewayToken(ctx, fileUrl)
                    // The final URL is kept on the row tag, and the click handler reads it from
                    // there.
                    item.tag = fileUrl
                    item.setOnClickListener { v ->
                        try {
                            val url = v.tag as String
                            var uri: Uri? = null
                            try {
                                uri = Uri.parse(if (!url.startsWith("http")) "http://$url" else url)
                            } catch (e: Exception) {
                                Timber.w(e, "Unable to open resource")
                            }

                            if (uri != null) {
                                startActivity(Intent(Intent.ACTION_VIEW, uri))
                            } else {
                                activity?.also { Extensions.toast(it, getString(R.string.ErrorUnableToLoadAsset).replace("[resource]", EventTerminologyHelper.getResourceName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.SINGULAR).lowercase(Locale.getDefault())), Toast.LENGTH_LONG) }
                            }
                        } catch (e: Exception) {
                            Timber.w(e, "Unable to open resource")
                            activity?.also { Extensions.toast(it, getString(R.string.ErrorUnableToLoadAsset).replace("[resource]", EventTerminologyHelper.getResourceName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.SINGULAR).lowercase(Locale.getDefault())), Toast.LENGTH_LONG) }
                        }
                    }
                    binding.resourcesContainer.addView(item)
                }

                binding.resourcesContainer.show()
                binding.resourcesContainer.configureDividers()
                binding.resourcesNoItemsContainer.hide()
            }
        } else {
            binding.resourcesContainer.hide()
            binding.resourcesNoItemsContainer.show()
            // The empty message fills both "[resources]" and "[session]" with the lowercased event
            // terms. The details button and text are hidden because there is nothing to explain.
            binding.resourcesNoItemsMainText.text = getString(R.string.SessionResourcesNoItems).replace("[resources]", EventTerminologyHelper.getResourceName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.COLLECTIVE).lowercase(Locale.getDefault())).replace("[session]", EventTerminologyHelper.getSessionName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.SINGULAR).lowercase(Locale.getDefault()))
            binding.resourcesNoItemsDetailsButton.hide()
            binding.resourcesNoItemsDetailsText.hide()
        }

        // Related Speakers
        val sessionSpeakerDao = ESApp.instance.daoSession.sessionSpeakerDao
        val speakerDao = ESApp.instance.daoSession.speakerDao
        // Join rows supply each speaker's sort order and designation. associateBy keeps the last
        // join row when a speaker id repeats. Only active speakers are loaded; any speaker without
        // a join row is logged and dropped.
        val sessionSpeakers = sessionSpeakerDao.queryBuilder().where(SessionSpeakerDao.Properties.SessionId.eq(sessionId)).orderAsc(SessionSpeakerDao.Properties.SortOrder).list()
        val sessionSpeakerMap = sessionSpeakers.associateBy { it.speakerId }
        val speakers = speakerDao.queryBuilder().where(SpeakerDao.Properties.Id.`in`(sessionSpeakerMap.keys), SpeakerDao.Properties.IsActive.eq(true)).list()
        // Limited to this event's designations. Null designation ids are left out of the id list
        // (SQLite binds no null); those speakers simply end up with no designation.
        val speakerDesignations = ESApp.instance.daoSession.speakerDesignationDao.queryBuilder()
            .where(SpeakerDesignationDao.Properties.EventId.eq(event.id), SpeakerDesignationDao.Properties.Id.`in`(sessionSpeakers.mapNotNull { it.speakerDesignationId }.distinct())).list()
            .associateBy { it.id }
        val speakerItems = ArrayList<SpeakerItem>()
        for (speaker in speakers) {
            val sessionSpeaker = sessionSpeakerMap[speaker.id]
            if (sessionSpeaker == null) {
                Timber.e("Failed to find session speaker record for speaker ID " + speaker.id)
            } else {
                val designation = if (sessionSpeaker.speakerDesignationId != null) speakerDesignations[sessionSpeaker.speakerDesignationId] else null
                speakerItems.add(SpeakerItem(speaker, sessionSpeaker, designation))
            }
        }

        // Sorted by designation sortOrder, then designation name, then the join row's sortOrder,
        // with nulls treated as 0 or "". Example: Moderator (order 1), Panelist (order 2) and
        // speakers with no designation (0) put the undesignated speakers first, then Moderator,
        // then Panelist.
        val sortedSpeakerItems = speakerItems.sortedWith(compareBy<SpeakerItem> { it.designation?.sortOrder ?: 0 }.thenBy { it.designation?.name ?: "" }.thenBy { it.sessionSpeaker.sortOrder ?: 0 })
        if (sortedSpeakerItems.isNotEmpty()) {
            binding.speakersContainer.show()
            binding.speakersContainer.removeAllViews()
            val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Speakers are split into sections. A new section starts whenever the previous item
            // had no designation or a different designation id. A section header prefers the
            // designation's groupName, then its name, then the generic speakers header. Each
            // finished section gets its dividers when the next section begins.
            var lastSpeakerDesignationId: Long? = null
            var itemsContainer: LinearLayout? = null
            val speakerHeader = getString(R.string.RelatedSpeakersHeader).replace("[Speakers]", EventTerminologyHelper.getSpeakerName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.COLLECTIVE))
            for (speakerItem in sortedSpeakerItems) {
                val designation = speakerItem.designation
                if (lastSpeakerDesignationId == null || lastSpeakerDesignationId != designation?.id) {
                    // Every section view is inflated fresh and appended to speakersContainer,
                    // which was cleared above, so reloads do not duplicate sections.
                    val section = inflater.inflate(R.layout.content_detail_section, binding.innerContainer as ViewGroup, false) as LinearLayout
                    binding.speakersContainer.addView(section)
                    val sectionHeader = section.findViewById<TextView>(R.id.header)
                    sectionHeader.showText(if (!speakerItem.designation?.groupName.isNullOrBlank()) speakerItem.designation?.groupName else if (!speakerItem.designation?.name.isNullOrBlank()) speakerItem.designation?.name else speakerHeader)
                    if (itemsContainer != null) itemsContainer.configureDividers()
                    itemsContainer = section.findViewById<LinearLayout>(R.id.itemsContainer)
                }

                itemsContainer?.addView(renderSpeaker(speakerItem.speaker, inflater))
                lastSpeakerDesignationId = designation?.id
            }
        } else {
            binding.speakersContainer.hide()
        }

        // Related Exhibitors
        val sessionExhibitorDao = ESApp.instance.daoSession.sessionExhibitorDao
        val exhibitorDao = ESApp.instance.daoSession.exhibitorDao
        // Related exhibitors come through the join table, filtered to active ones and ordered by
        // name. Featured labels are computed once for the whole list rather than per row.
        val sessionExhibitors = sessionExhibitorDao.queryBuilder().where(SessionExhibitorDao.Properties.SessionId.eq(sessionId)).list()
        val exhibitors = exhibitorDao.queryBuilder().where(
            ExhibitorDao.Properties.Id.`in`(sessionExhibitors.map { it.exhibitorId }),
            ExhibitorDao.Properties.IsActive.eq(true)
        ).orderAsc(ExhibitorDao.Properties.Name).list()
        if (exhibitors.isNotEmpty()) {
            val featuredExhibitors = getFeaturedExhibitors(exhibitors)
            binding.exhibitorsItemsContainer.removeAllViews()
            val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            for (exhibitor in exhibitors) {
                val item = inflater.inflate(R.layout.listitem_related_exhibitor, binding.innerContainer as ViewGroup, false) as RelativeLayout
                val toggle = item.findViewById<ImageView>(R.id.exhibitorToggle)
                val itemName = item.findViewById<TextView>(R.id.exhibitorName)
                val itemBooth = item.findViewById<TextView>(R.id.exhibitorDetails)
                val itemFeatured = item.findViewById<TextView>(R.id.featured)
                val disclosure = item.findViewById<ImageView>(R.id.selectionArrow)
                itemName.text = exhibitor.name
                when (exhibitor.interestLevel) {
                    1 -> {
                        toggle.setImageDrawable(exhibitorSelected)
                    }

                    2 -> {
                        toggle.setImageDrawable(exhibitorVisited)
                    }

                    else -> {
                        toggle.setImageDrawable(exhibitorUnselected)
                    }
                }

                toggle.setTag(R.id.exhibitorListItemExhibitorId, exhibitor.id)
                toggle.setTag(R.id.exhibitorListItemInterestLevel, exhibitor.interestLevel)
                toggle.setOnClickListener { v ->
                    try {
                        val id = v.getTag(R.id.exhibitorListItemExhibitorId) as Long
                        val interestLevel = v.getTag(R.id.exhibitorListItemInterestLevel) as Int
                        // Cycles 0 → 1 → 2 → 0; a value above 2 or below 0 resets to 0. Example: a
                        // visited exhibitor (2) returns to unselected on the next tap. A null
                        // stored level makes the Int cast throw, and the catch only logs.
                        val newInterestLevel = if (interestLevel >= 2 || interestLevel < 0) 0 else interestLevel + 1
                        updateExhibitorSelection(id, newInterestLevel)
                        val v2 = v as ImageView
                        when (newInterestLevel) {
                            0 -> {
                                v2.setImageDrawable(exhibitorUnselected)
                            }

                            1 -> {
                                v2.setImageDrawable(exhibitorSelected)
                            }

                            else -> { // 2
                                v2.setImageDrawable(exhibitorVisited)
                            }
                        }

                        v.setTag(R.id.exhibitorListItemInterestLevel, newInterestLevel)
                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    } catch (e: Exception) {
                        Timber.e(e, "Exception caught while attempting to update exhibitor selection")
                    }
                }

                // A non-blank booth fills both the booth term and the number into the template and
                // shows the line; otherwise the line is hidden.
                if (!exhibitor.booth.isNullOrBlank()) itemBooth.text = getString(R.string.ExhibitorBooth).replace("[Booth]", EventTerminologyHelper.getExhibitorPropertyBooth(ESApp.instance)).replace("[boothNumber]", exhibitor.booth!!).also { itemBooth.show() } else itemBooth.hide()
                if (featuredExhibitors.containsKey(exhibitor.id)) {
                    itemFeatured.text = featuredExhibitors[exhibitor.id]
                    itemFeatured.show()
                } else itemFeatured.hide()

                disclosure.setImageDrawable(disclosureArrow)
                item.isFocusable = true
                // The tap reads the exhibitor id from the row tag, which is set just below.
                item.setOnClickListener { v ->
                    val id = v.tag as Long
                    openExhibitorDetails(id)
                }

                item.tag = exhibitor.id
                binding.exhibitorsItemsContainer.addView(item)
            }

            binding.exhibitorsHeader.showText(getString(R.string.RelatedExhibitorsHeader).replace("[Exhibitors]", EventTerminologyHelper.getExhibitorName(ESApp.instance, EventTerminologyHelper.TerminologyStyle.COLLECTIVE)))
            binding.exhibitorsItemsContainer.show()
            binding.exhibitorsItemsContainer.configureDividers()
        } else {
            binding.exhibitorsHeader.hide()
            binding.exhibitorsItemsContainer.hide()
        }

        // Details divider
        binding.detailsDivider.showIf(!session?.aboutContent.isNullOrBlank() && event.hasSocial == true)

        // Posts
        binding.postsLink.showIf(event.hasSocial == true)
        // The post button text uses the lowercased singular session term; the button and link show
        // only when the event has social enabled.
        binding.postButton.showIf(event.hasSocial == true)
        binding.postButton.text = getString(R.string.SessionPostButton).replace("[session]", EventTerminologyHelper.getSessionName(ctx, EventTerminologyHelper.TerminologyStyle.SINGULAR).lowercase(Locale.getDefault()))

        // Information header/container visibility
        val informationVisibility = !(session?.aboutContent.isNullOrBlank() && event.hasSocial != true) || binding.tags.isVisible || binding.embeddedVideoContainer.isVisible
        // The information section shows when there is an abstract or social is on, or when tags or
        // a video are visible. Example: no abstract, hasSocial false, no tags and no video hides
        // both the header and the container. This reads visibility set earlier in the method, so
        // it must stay after those sections.
        binding.informationHeader.showIf(informationVisibility)
        binding.informationContainer.showIf(informationVisibility)

        // Notes
        if (ESApp.instance.isTabletMode) {
            // Tablets edit notes inline; the text is stored later by saveNotesIfNecessary. Phones
            // show a read-only preview that opens NoteEntryActivity, drawn in the hint color when
            // there are no notes.
            binding.notes.show()
            binding.notesLink.hide()
            binding.notesDisclosure.hide()
            if (!userHasChangedNotes) binding.notes.setText(s.notes)
        } else {
            binding.notes.hide()
            binding.notesLink.show()
            binding.notesLink.setOnClickListener {
                val i = Intent(ctx, NoteEntryActivity::class.java)
                i.putExtra("SessionID", sessionId)
                startActivity(i)
            }
            binding.notesDisclosure.show()
            if (!s.notes.isNullOrBlank()) {
                binding.notesLink.text = s.notes
                binding.notesLink.setTextColor(ContextCompat.getColor(ctx, R.color.MaterialPrimaryTextColor))
            } else {
                binding.notesLink.setText(R.string.NotesLinkEmpty)
                binding.notesLink.setTextColor(ContextCompat.getColor(ctx, R.color.MaterialHintTextColor))
            }
        }
        // Custom items and post counts come last. refreshSocialStats shows the local count at
        // once, and fetchSocialStats starts only for events with social enabled.
        loadRelatedCustomItems()

        // Social stats
        refreshSocialStats()
        if (event.hasSocial == true) {
            fetchSocialStats()
        }
    }

    /**
     * Inflates one speaker row for the caller to add. The name falls back to first plus last name
     * when name is blank or the literal "null". The speaker id goes on the row tag after the
     * listener is set, because the listener reads the tag only when clicked.
     */
    private fun renderSpeaker(s: Speaker, inflater: LayoutInflater): RelativeLayout {
        val item = inflater.inflate(R.layout.listitem_related_speaker, binding.innerContainer as ViewGroup, false) as RelativeLayout
        val avatar = item.findViewById<AvatarLayout>(R.id.photo)
        val itemName = item.findViewById<TextView>(R.id.name)
        val itemTitle = item.findViewById<TextView>(R.id.title)
        val itemCompany = item.findViewById<TextView>(R.id.company)
        val disclosure = item.findViewById<ImageView>(R.id.disclosure)
        avatar.setAvatar(s.photoUrl, s.firstName, s.lastName, getBrandingColor())
        if (!s.name.isNullOrBlank() && s.name != "null") {
            itemName.text = s.name
        } else {
            itemName.text = s.firstName + " " + s.lastName
        }

        itemTitle.showText(s.title)
        itemCompany.showText(s.company)
        disclosure.setImageDrawable(disclosureArrow)
        item.isFocusable = true
        item.setOnClickListener { v ->
            val id = v.tag as Long
            openSpeakerDetails(id)
        }

        item.tag = s.id
        return item
    }

    /**
     * Maps exhibitor id to the name of that exhibitor's first tag whose group role is "featured".
     * Exhibitors without such a tag are absent, so their row hides the label. Tags with no stored
     * row are skipped, and errors while reading a group are logged.
     */
    private fun getFeaturedExhibitors(exhibitors: List<Exhibitor>): Map<Long, String> {
        val featuredExhibitors = mutableMapOf<Long, String>()
        val tagDao = ESApp.instance.daoSession.tagDao
        exhibitors.forEach { exhibitor ->
            for (exhibitorTag in exhibitor.tags) {
                val tag = tagDao.load(exhibitorTag.tagId) ?: continue
                try {
                    val tagGroup = tag.tagGroup
                    if (tagGroup?.role != null && tagGroup.role == "featured") {
                        featuredExhibitors[exhibitor.id!!] = tag.name
                        break
                    }
                } catch (e: Exception) { Timber.w(e, "Unable to check tag featured status") }
            }
        }

        return featuredExhibitors
    }

    /**
     * Shows a loading dialog, then runs checkApprovalStatusCoroutine on the IO dispatcher with the
     * activity, the event id and this fragment. With no activity or selected event it returns
     * before any dialog appears.
     */
    private fun checkApprovalStatus() {
        val ctx = activity ?: return
        val eventId = ESApp.instance.selectedEvent?.id ?: return

        // The dialog is shown only when a fragment manager is available; the coroutine is launched
        // either way.
        fragmentManager?.also { fm ->
            val dialog = LoadingDialogFragment.newInstance(getString(R.string.DialogMessageCheckingApprovalStatus))
            dialog.show(fm, "LoadingDialogFragment")
        }

        CoroutineScope(Dispatchers.IO).launch {
            checkApprovalStatusCoroutine(ctx, eventId, this@SessionDetailFragment)
        }
    }

    /**
     * Runs fetchSocialStatsCoroutine on the IO dispatcher with the activity and this fragment; it
     * does nothing without an activity.
     */
    private fun fetchSocialStats() {
        val ctx = activity ?: return
        CoroutineScope(Dispatchers.IO).launch {
            fetchSocialStatsCoroutine(ctx, this@SessionDetailFragment)
        }
    }

    /**
     * Shown when a logged-in user is not approved to post. OK only closes the dialog. The negative
     * button, labelled for checking status, starts checkApprovalStatus. The neutral action does
     * nothing.
     */
    private fun displayApprovalPrompt() {
        fragmentManager?.also { fm ->
            val dialog = MultiButtonDialogFragment.newInstance()
            val args = Bundle()
            args.putInt("iconId", 0)
            args.putString("title", getString(R.string.DialogUnapprovedTitle))
            args.putString("message", getString(R.string.DialogUnapprovedMessageTimeline))
            args.putString("yesButtonText", getString(android.R.string.ok))
            args.putString("noButtonText", getString(R.string.DialogUnapprovedCheckStatus))
            dialog.arguments = args
            dialog.setListener(object : MultiButtonDialogFragmentListener {
                override fun onPositiveActionSelected() { }

                override fun onNeutralActionSelected() { }

                override fun onNegativeActionSelected() { checkApprovalStatus() }
            })
            dialog.show(fm, "YesNoDialogFragment")
        }
    }

    /**
     * Reads the session id argument (0 when absent), enables the options menu and creates the
     * receiver. No views exist yet, so nothing here touches the binding.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)


        val b = arguments
        if (b != null) {
            sessionId = b.getLong("SessionID")
        }

        receiver = ScheduleUpdateReceiver()
    }

    /**
     * With no container, it returns a bare View and never inflates the binding. Otherwise the
     * binding is created here and released in onDestroyView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (container == null) return View(activity)

        _binding = FragmentSessiondetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Wires handlers that do not depend on which session is shown, and loads the icon drawables.
     * Tinting waits for onResume, where the branding color is applied before loadDetails places
     * the icons.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val ctx = activity ?: return

        //region UI event handlers
        // Posts link
        binding.postsLink.setOnClickListener {
            // The timeline is opened for this session through "EventItemID", the same id
            // refreshSocialStats counts posts for.
            val i = Intent(ctx, TimelineActivity::class.java)
            i.putExtra("EventItemID", sessionId)
            startActivity(i)
        }

        // New post button
        binding.postButton.setOnClickListener {
            // Not logged in leads to the login chooser, tagged "TimelinePost". Logged in without
            // approved participation shows the approval prompt. Only an approved participant
            // reaches the composer for this session.
            if (!ESAccountManager.isLoggedIn(ctx)) {
                val event = ESApp.instance.selectedEvent ?: return@setOnClickListener
                val i = Intent(ctx, AccountLoginChooserActivity::class.java)
                i.putExtra("LoginMessage", "TimelinePost")
                i.putExtra("EventID", event.id)
                startActivity(i)
            } else if (socialParticipation == null || socialParticipation?.isApproved != true) displayApprovalPrompt()
            else {
                // Logged in user with approved participation in the content
                val i = Intent(ctx, TimelinePostComposeActivity::class.java)
                i.putExtra("EventItemID", sessionId)
                startActivity(i)
            }
        }

        // Information
        binding.notes.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // Do nothing
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Any change to the text marks notes for saving on pause, before sharing, or
                // before switching sessions.
                userHasChangedNotes = true
            }

            override fun afterTextChanged(s: Editable) {
                // Do nothing
            }
        })
        //endregion

        unselected = AppCompatResources.getDrawable(ctx, R.drawable.schedule_unselected_selector)
        selected = AppCompatResources.getDrawable(ctx, R.drawable.schedule_selected_selector)
        parentUnselected = AppCompatResources.getDrawable(ctx, R.drawable.parent_session_unselected)
        parentSelected = AppCompatResources.getDrawable(ctx, R.drawable.parent_session_selected)
        // Both lock drawables come from the same resource; mutate gives each its own state, so the
        // selected and unselected tints set in onResume do not overwrite each other.
        lockUnselected = AppCompatResources.getDrawable(ctx, R.drawable.ic_menu_locked)?.mutate()
        lockSelected = AppCompatResources.getDrawable(ctx, R.drawable.ic_menu_locked)?.mutate()
        smallSelected = AppCompatResources.getDrawable(ctx, R.drawable.schedule_selected_selector_small)
        smallUnselected = AppCompatResources.getDrawable(ctx, R.drawable.schedule_unselected_selector_small)
        exhibitorUnselected = AppCompatResources.getDrawable(ctx, R.drawable.exhibitor_unselected)
        exhibitorSelected = AppCompatResources.getDrawable(ctx, R.drawable.exhibitor_selected)
        exhibitorVisited = AppCompatResources.getDrawable(ctx, R.drawable.exhibitor_visited)
        disclosureArrow = AppCompatResources.getDrawable(ctx, R.drawable.ic_disclosure)
        posts = AppCompatResources.getDrawable(ctx, R.drawable.cus_conversation)
        postCompose = AppCompatResources.getDrawable(ctx, R.drawable.cus_compose)
    }

    override fun onResume() {
        super.onResume()

        val ctx = activity ?: return
        val event = ESApp.instance.selectedEvent ?: return
        // Registration happens only after an activity and a selected event are confirmed; onPause
        // unregisters in a try for the cases where this line never ran.
        ctx.registerReceiver(receiver, IntentFilter("RD_Palermo_ScheduleUpdated"))
        try {
            // unique() returns null when no row matches and throws when several match; the catch
            // then treats the user as having no participation.
            socialParticipation = ESApp.instance.daoSession.socialParticipationDao.queryBuilder().where(SocialParticipationDao.Properties.EventId.eq(event.id)).unique()
        } catch (e: Exception) { // just in case
            socialParticipation = null
            Timber.e("Social participation record was not unique!")
        }

        // Tints are applied before loadDetails, which places these drawables on the views, so
        // icons appear in the branding color. The unselected lock uses the default agenda toggle
        // color instead.
        selected?.setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP)
        parentSelected?.setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP)
        lockUnselected?.setColorFilter(ContextCompat.getColor(ctx, R.color.DefaultAgendaToggleColor), PorterDuff.Mode.SRC_ATOP)
        lockSelected?.setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP)
        smallSelected?.setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP)
        exhibitorSelected?.setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP)
        posts?.setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP)
        binding.postsLink.setCompoundDrawablesWithIntrinsicBounds(posts, null, null, null)
        binding.postsLink.setTextColor(getBrandingColor())
        postCompose?.setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP)
        binding.postButton.setCompoundDrawablesWithIntrinsicBounds(postCompose, null, null, null)
        binding.postButton.setTextColor(getBrandingColor())
        binding.childSessionsSelectLabel.setTextColor(getBrandingColor())
        disclosureArrow?.setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP)
        binding.notesDisclosure.setImageDrawable(disclosureArrow)
        // Notes may have changed in NoteEntryActivity while this screen was paused, so the session
        // is reloaded from the DAO before the screen is rebuilt.
        refreshSession()
        loadDetails()
    }

    override fun onPause() {
        // Notes are saved before the receiver is removed. Unregistering throws if the receiver was
        // never registered, for example when onResume returned early without an event; the catch
        // absorbs that.
        saveNotesIfNecessary()
        try {
            activity?.unregisterReceiver(receiver)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to unregister receiver")
        }

        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Dropping the binding here lets the view hierarchy be released while the fragment
        // instance lives on.
        _binding = null
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A granted camera permission retries doQRCheckin, which now opens the scanner. A denial,
        // or an empty result from a cancelled request, shows a toast.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val ctx = activity ?: return
        if (requestCode == Constants.REQUEST_CODE_PERMISSION_CAMERA) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) doQRCheckin()
            else Extensions.toast(ctx, R.string.QRScanNoPermissions, Toast.LENGTH_LONG)
        }
    }

    /**
     * Opens the scanner only when camera permission is already granted. Otherwise it requests the
     * permission with the shared camera request code, and onRequestPermissionsResult continues
     * from there.
     */
    private fun doQRCheckin() {
        val ctx = activity ?: return
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            val i = Intent(ctx, AttendeeQRScanActivity::class.java)
            startActivity(i)
        } else {
            ActivityCompat.requestPermissions(ctx, arrayOf(Manifest.permission.CAMERA), Constants.REQUEST_CODE_PERMISSION_CAMERA)
        }
    }

    /**
     * Updates the UI first, then stores a new "unsent" SessionCheckin interaction with a random
     * UUID and the current time. It then passes every unsent interaction for the event to ESApp
     * for sending. It reads the cached _session, which loadDetails fills before the check-in
     * button becomes clickable. A null event or session only logs and shows an error toast.
     */
    private fun doVirtualCheckin() {
        val ctx = activity ?: return
        val event = ESApp.instance.selectedEvent
        val session = _session
        if (event != null && session != null) {
            binding.checkedIn.show()
            binding.checkedIn.setTextColor(getBrandingColor())
            binding.checkinButton.hide()
            binding.checkinLabel.hide()
            val interaction = ContactlessInteraction(UUID.randomUUID().toString(), event.id, null, null, null, session.id, "SessionCheckin", "Checkin", session.name, null, Date(), "unsent", null, null)
            ESApp.instance.daoSession.contactlessInteractionDao.insertOrReplace(interaction)
            val unsentInteractions = ESApp.instance.daoSession.contactlessInteractionDao.queryBuilder().where(ContactlessInteractionDao.Properties.EventId.eq(event.id), ContactlessInteractionDao.Properties.Status.eq("unsent")).list()
            ESApp.instance.updateContactlessInteractions(ctx, event.id!!, event.lastEventBagVersion, unsentInteractions)
            Extensions.toast(ctx, R.string.SessionCheckinSuccessful)
        } else {
            Timber.e("Couldn't process check-in request; event (${event?.id}) or session (${session?.id} were invalid")
            Extensions.toast(ctx, R.string.SessionCheckinError)
        }
    }

    /**
     * Saves notes under the old id first, since saveNotesIfNecessary uses sessionId. It then
     * switches the id, drops the cached session and post count, and scrolls to the top. Callers
     * then call loadDetails, as openSessionDetails does. The default 0 means no session.
     */
    fun setSessionId(sessionId: Long = 0L) {
        saveNotesIfNecessary()
        this.sessionId = sessionId
        _session = null
        socialPosts = -1
        binding.scrollView.scrollTo(0, 0)
    }

    /**
     * Reading the getter right after clearing the cache forces the reload now instead of on the
     * next access.
     */
    private fun refreshSession() {
        _session = null
        session
    }

    /**
     * Shows the custom items related to this session.
     */
    private fun loadRelatedCustomItems() {
        if (activity == null) return
        val s = session ?: return
        // The container is hidden first, so a session without related custom item ids shows
        // nothing. Otherwise the superclass method receives the container, the id string and the
        // "Session" type.
        binding.customItemsContainer.hide()
        if (s.relatedCustomItemIds.isNullOrBlank()) return
        super.loadRelatedCustomItems(binding.customItemsContainer, s.relatedCustomItemIds, "Session")
    }

    /**
     * Uses socialPosts once it is known. While it is -1, it counts local timeline posts for this
     * session that are not removed and not from muted users. A count of exactly 1 uses the
     * singular string; any other count fills "[n]", so 0 gives the plural text with "0".
     */
    internal fun refreshSocialStats() {
        if (activity == null) return
        val postCount = if (socialPosts == -1) {
            ESApp.instance.daoSession.timelinePostDao.queryBuilder()
                .where(TimelinePostDao.Properties.EventItemId.eq(sessionId), TimelinePostDao.Properties.IsRemoved.notEq(true), TimelinePostDao.Properties.UserId.notIn(ESAccountManager.mutedUsersList)).count()
        } else {
            socialPosts.toLong()
        }

        if (postCount == 1L) {
            binding.postsLink.setText(R.string.SessionPostsButtonSingle)
        } else {
            binding.postsLink.text = getString(R.string.SessionPostsButton).replace("[n]", postCount.toString())
        }
    }

    /**
     * The current session id is passed along with the speaker id, so the speaker screen receives
     * which session it was opened from.
     */
    private fun openSpeakerDetails(id: Long?) {
        val ctx = activity ?: return
        val i = Intent(ctx, SpeakerDetailActivity::class.java)
        i.putExtra("SpeakerID", id)
        i.putExtra("SessionID", sessionId)
        startActivity(i)
    }

    /**
     * Same as openSpeakerDetails, with the exhibitor id and the current session id.
     */
    private fun openExhibitorDetails(id: Long?) {
        val ctx = activity ?: return
        val i = Intent(ctx, ExhibitorDetailActivity::class.java)
        i.putExtra("ExhibitorID", id)
        i.putExtra("SessionID", sessionId)
        startActivity(i)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.session_detail, menu)
        // Kept so loadDetails can clear the menu when access is denied.
        this.menu = menu
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val ctx = activity ?: return false
        // While the access-denied panel is visible, every menu action is blocked with a toast and
        // reported as handled.
        if (binding.accessDenied.isVisible) {
            Extensions.toast(ctx, R.string.AccessDeniedToast)
            return true
        }

        when (item.itemId) {
            R.id.shareAsText -> shareText(null, false)
            R.id.shareAsEvent -> shareCalendarEvent()
            R.id.shareNotes -> shareText(null, true)
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    /**
     * Saves any pending changes to the notes field to the session record.
     */
    private fun saveNotesIfNecessary() {
        // Loads a fresh row instead of the cached one, then writes the notes text, the current
        // time and the modified flag. The cache is refreshed afterwards so later reads see the new
        // notes. The changed flag is cleared even when the row no longer exists, and the edit is
        // then dropped.
        if (sessionId != 0L && userHasChangedNotes) {
            val sessionLocal = ESApp.instance.daoSession.sessionDao.load(sessionId)
            if (sessionLocal != null) {
                sessionLocal.notes = binding.notes.text.toString()
                sessionLocal.lastModified = Date()
                sessionLocal.isModified = true // mark as interacted
                ESApp.instance.daoSession.sessionDao.update(sessionLocal)
                refreshSession()
            }

            userHasChangedNotes = false
        }
    }

    /**
     * Phones open a new SessionDetailActivity. Tablets reuse the fragment tagged
     * "SessionDetailFragment" when it exists, switching its id and reloading it. Otherwise a new
     * one is placed in detailFragmentStub, and it reads the id from its arguments in onCreate.
     */
    private fun openSessionDetails(sessionId: Long) {
        val ctx = activity ?: return
        if (!ESApp.instance.isTabletMode) {
            val i = Intent(ctx, SessionDetailActivity::class.java)
            i.putExtra("SessionID", sessionId)
            startActivity(i)
        } else {
            var sessionDetailFragment = fragmentManager?.findFragmentByTag("SessionDetailFragment") as? SessionDetailFragment
            if (sessionDetailFragment == null) {
                sessionDetailFragment = SessionDetailFragment()
                val args = Bundle()
                args.putLong("SessionID", sessionId)
                sessionDetailFragment.arguments = args
                fragmentManager?.beginTransaction()?.replace(R.id.detailFragmentStub, sessionDetailFragment, "SessionDetailFragment")?.commit()
            } else {
                sessionDetailFragment.setSessionId(sessionId)
                sessionDetailFragment.loadDetails()
            }
        }
    }

    private fun openVideo(ctx: Context, videoUrl: String?) {
        // The URL reaches WebViewActivity through the "URL" extra; loadDetails has already
        // appended the gateway token.
        val i = Intent(ctx, WebViewActivity::class.java)
        i.putExtra("URL", videoUrl)
        startActivity(i)
    }

    /**
     * Delegates to ESApp with the selected event's id; it does nothing when no event is selected.
     */
    private fun updateSessionSelection(sessionId: Long, newInterestLevel: Int) {
        val event = ESApp.instance.selectedEvent ?: return
        ESApp.instance.updateSessionFlag(sessionId, event.id!!, newInterestLevel)
    }

    /**
     * Sends the whole child list with the parent id and the new level to ESApp in one bulk call.
     */
    private fun updateChildSessionSelections(childSessions: List<Session>, parentId: Long, newInterestLevel: Int) {
        val event = ESApp.instance.selectedEvent ?: return
        ESApp.instance.bulkUpdateSessionFlags(childSessions, parentId, event.id!!, newInterestLevel)
    }

    /**
     * When the children are selected, the row shows the selected icon and offers "unselect all";
     * otherwise it shows the unselected icon and "select all".
     */
    private fun updateChildSessionsSelectAllButton(childrenSelected: Boolean) {
        if (childrenSelected) {
            binding.childSessionsSelectIcon.setImageDrawable(smallSelected)
            binding.childSessionsSelectLabel.setText(R.string.ChildSessionsUnselectAll)
        } else {
            binding.childSessionsSelectIcon.setImageDrawable(smallUnselected)
            binding.childSessionsSelectLabel.setText(R.string.ChildSessionsSelectAll)
        }
    }

    /**
     * Delegates to ESApp with the selected event's id; it does nothing when no event is selected.
     */
    private fun updateExhibitorSelection(exhibitorId: Long, newInterestLevel: Int) {
        val event = ESApp.instance.selectedEvent ?: return
        ESApp.instance.updateExhibitorFlag(exhibitorId, event.id!!, newInterestLevel)
    }

    /**
     * Called first with a null format, which shows the format dialog. Its positive answer calls
     * back in with HTML and its negative answer with plain text. With a format set, pending notes
     * are saved so the export includes them, an analytics event is logged, and SessionExporter
     * writes into sb. Dates here use event.timeZone, not the display time zone used on screen.
     */
    private fun shareText(textFormat: TextFormat?, notesOnly: Boolean) {
        val ctx = activity ?: return
        val event = ESApp.instance.selectedEvent ?: return
        val s = session ?: return
        if (textFormat == null) {
            // Prompt the user for which data format is desired
            if (fragmentManager == null) {
                Extensions.toast(ctx, R.string.ErrorFailedToExport, Toast.LENGTH_SHORT)
                return
            } else {
                fragmentManager?.let { fragmentManager ->
                    val dialog = ShareFormatDialog()
                    dialog.setListener(object : MultiButtonDialogFragmentListener {
                        override fun onPositiveActionSelected() {
                            shareText(TextFormat.HTML, notesOnly)
                            dialog.dismiss()
                        }

                        override fun onNeutralActionSelected() { }

                        override fun onNegativeActionSelected() {
                            shareText(TextFormat.PLAINTEXT, notesOnly)
                            dialog.dismiss()
                        }
                    })
                    dialog.show(fragmentManager, "YesNoDialogFragment")
                }
            }

            return
        }

        val dateFormat = DateFormat.getDateInstance(DateFormat.FULL)
        val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        dateFormat.timeZone = event.timeZone
        timeFormat.timeZone = event.timeZone

        // Save any pending note changes before sharing
        saveNotesIfNecessary()
        val exporter = SessionExporter(ctx)
        val sb = StringBuilder()
        val text = if (notesOnly) {
            Analytics.logEvent_shared_content(null, event, "Session Notes", "summary")
            exporter.exportNotes(s, textFormat, sb)
        } else {
            Analytics.logEvent_shared_content(null, event, "Session", "summary")
            exporter.export(s, textFormat, sb, dateFormat, timeFormat)
        }

        val share = Intent()
        share.action = Intent.ACTION_SEND
        // The MIME type follows the chosen format, so receiving apps can treat HTML as markup.
        if (textFormat === TextFormat.HTML) {
            share.type = "text/html"
        } else {
            share.type = "text/plain"
        }

        share.putExtra(Intent.EXTRA_TEXT, text.toString())
        try {
            startActivity(Intent.createChooser(share, if (notesOnly) getString(R.string.MenuItemShareNotes) else getString(R.string.MenuItemShareAsSummary)))
        } catch (e: Exception) {
            // Any failure to start the chooser is logged and shows the export-too-large toast, if
            // an activity is still attached.
            Timber.e(e, "Failed to export session summary")
            activity?.also { Extensions.toast(it, R.string.ErrorExportTooLargeFatal) }
        }
    }

    /**
     * SessionExporter builds the share intent for the calendar event. If starting the chooser
     * throws, the user gets a missing-feature toast instead of a crash.
     */
    private fun shareCalendarEvent() {
        val ctx = activity ?: return
        val event = ESApp.instance.selectedEvent ?: return
        val s = session ?: return
        val exporter = SessionExporter(ctx)
        val share = exporter.exportCalendarEvent(s)
        Analytics.logEvent_shared_content(null, event, "Session", "calendar event")
        try {
            startActivity(Intent.createChooser(share, getString(R.string.MenuItemShareAsEvent)))
        } catch (e: Exception) { // Calendar app not available (don't crash the app over this)
            Extensions.toast(ctx, R.string.ErrorMissingFeature, Toast.LENGTH_LONG)
        }
    }

    /**
     * Used by both the embedded video button and the handout list, so one rule decides resource
     * access for the session screen.
     */
    private fun hasResourceAccess(ctx: Context, event: Event): Boolean {
        // Data has no access restrictions
        if (event.sessionResourceRequirementId.isNullOrBlank()) return true

        // If the client is not logged in, then they obviously do not have access.
        if (!ESAccountManager.isLoggedIn(ctx)) return false

        // Check if the client has the session resources permission based on the ID.
        return ESAccountManager.canAccessResource(event.id, null, event.sessionResourceRequirementId)
    }

    /**
     * Reloads only when the broadcast's EventID equals the selected event's id, Success is true
     * and a session is set. A missing EventID reads as 0, which matches only a selected event
     * whose id is 0.
     */
    inner class ScheduleUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (activity == null) return
            if (ESApp.instance.selectedEvent != null) {
                val isThisEvent = (ESApp.instance.selectedEvent?.let { intent.getLongExtra("EventID", 0L) == it.id } ?: false)
                if (isThisEvent && activity != null && intent.getBooleanExtra("Success", false) && sessionId != 0L) {
                    loadDetails()
                }
            }
        }
    }

    /**
     * Bundles a speaker with its join row and optional designation, so loadDetails can sort and
     * group speakers using all three.
     */
    data class SpeakerItem(
        val speaker: Speaker,
        val sessionSpeaker: SessionSpeaker,
        val designation: SpeakerDesignation?
    )
}
