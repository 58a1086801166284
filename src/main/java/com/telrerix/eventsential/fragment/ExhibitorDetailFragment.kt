package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.ExhibitorContactActivity
import com.telrerix.eventsential.activity.ExhibitorModeQRScanActivity
import com.telrerix.eventsential.databinding.FragmentExhibitordetailBinding
import com.telrerix.eventsential.greendao.Exhibitor
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

import timber.log.Timber

/**
 * One exhibitor of the selected event ("ExhibitorID"): its booth, tags, description, contact
 * details, the user's selection and notes. Each exhibitor shown is logged to /Exhibitors/View
 * (logView); the contact row opens ExhibitorContactActivity, and an exhibitor the user represents
 * with lead generation offers ExhibitorModeQRScanActivity from the menu.
 */
class ExhibitorDetailFragment : BaseFragment() {
    private var _binding: FragmentExhibitordetailBinding? = null
    private val binding get() = _binding!!

    private var exhibitorId: Long = 0L
    private var _exhibitor: Exhibitor? = null
    /**
     * Loaded on first use and cached; setExhibitorId clears the cache.
     */
    private val exhibitor: Exhibitor?
        get() {
            if (_exhibitor == null) {
                _exhibitor = ESApp.instance.daoSession.exhibitorDao.load(exhibitorId)
            }
            return _exhibitor
        }

    /**
     * The exhibitor whose view was last logged, so reloads of the same one don't log it again.
     */
    private var loggedExhibitorId: Long = 0L
    private var userHasChangedNotes = false
    private var isLoadingNotes = false
    private var receiver: ExhibitorsUpdateReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        exhibitorId = arguments?.getLong("ExhibitorID", 0L) ?: 0L
        receiver = ExhibitorsUpdateReceiver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentExhibitordetailBinding.inflate(inflater, container, false)
        binding.notes.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (!isLoadingNotes) userHasChangedNotes = true
            }
        })
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        activity?.registerReceiver(receiver, IntentFilter("RD_Palermo_ExhibitorsUpdated"))
        loadDetails(true)
    }

    override fun onPause() {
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
        _binding = null
    }

    /**
     * Points the fragment at another exhibitor (tablet detail pane); loadDetails shows it.
     */
    fun setExhibitorId(exhibitorId: Long) {
        saveNotesIfNecessary()
        this.exhibitorId = exhibitorId
        _exhibitor = null
    }

    /**
     * Shows the exhibitor. reloadNotes replaces the notes field with the stored notes; a reload
     * caused by the fragment's own changes leaves the user's typing alone.
     */
    fun loadDetails(reloadNotes: Boolean) {
        val activity = activity ?: return
        if (_binding == null) return
        val event = ESApp.instance.selectedEvent ?: return
        val exhibitor = exhibitor
        if (exhibitor == null || exhibitor.isActive == false) {
            binding.scrollView.hide()
            return
        }
        binding.scrollView.show()

        if (loggedExhibitorId != exhibitor.id) {
            loggedExhibitorId = exhibitor.id!!
            CoroutineScope(Dispatchers.IO).launch {
                logView(activity, exhibitor.id!!)
            }
        }

        binding.title.text = exhibitor.name
        if (!exhibitor.booth.isNullOrBlank() && exhibitor.booth != "null") {
            binding.booth.showText(
                getString(R.string.ExhibitorBooth)
                    .replace("[Booth]", EventTerminologyHelper.getExhibitorPropertyBooth(activity))
                    .replace("[boothNumber]", exhibitor.booth)
            )
        } else {
            binding.booth.hide()
        }
        // Exhibitor rows carry no logo or media of their own.
        binding.logo.hide()
        binding.contentContainer.hide()
        binding.adContainer.hide()

        // Tags: the first tag of a "featured" group is the badge, the rest are listed.
        binding.featured.hide()
        var hasFeatured = false
        val tagNames = ArrayList<String>()
        val tagDao = ESApp.instance.daoSession.tagDao
        for (exhibitorTag in exhibitor.tags) {
            val tag = tagDao.load(exhibitorTag.tagId) ?: continue
            if (tag.tagGroup?.role == "featured" && !hasFeatured) {
                hasFeatured = true
                binding.featured.text = tag.name
                binding.featured.background?.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                binding.featured.setTextColor(brandingColor)
                binding.featured.show()
            } else if (!tag.name.isNullOrBlank()) {
                tagNames.add(tag.name)
            }
        }
        if (tagNames.isNotEmpty()) binding.tags.showText(tagNames.joinToString(", ")) else binding.tags.hide()

        if (!exhibitor.aboutContent.isNullOrBlank() && exhibitor.aboutContent != "null") {
            binding.description.showText(Tools.trim(Tools.fromHtml(exhibitor.aboutContent)))
        } else {
            binding.description.hide()
        }
        binding.informationHeader.hide()
        binding.informationContainer.showIf(binding.tags.visibility == View.VISIBLE || binding.description.visibility == View.VISIBLE)

        // Selection: none, selected or visited, as in the exhibitor list.
        updateToggle(exhibitor.interestLevel ?: 0)
        binding.toggle.setOnClickListener {
            val level = when (exhibitor.interestLevel ?: 0) {
                0 -> 1
                1 -> 2
                else -> 0
            }
            exhibitor.interestLevel = level
            ESApp.instance.updateExhibitorFlag(exhibitor.id, event.id, level)
            updateToggle(level)
        }

        // Contact details.
        bindRow(binding.emailRow, binding.email, exhibitor.email) { openUri("mailto:$it") }
        bindRow(binding.phoneRow, binding.phone, exhibitor.phone) { openUri("tel:$it") }
        bindRow(binding.faxRow, binding.fax, exhibitor.fax, null)
        bindRow(binding.websiteRow, binding.website, exhibitor.url) { openUrl(it) }
        binding.addressRow.hide()
        binding.scheduleAppointmentRow.hide()
        // Contacting needs an account; ExhibitorContactActivity turns away logged-out users.
        binding.contactRow.show()
        binding.contactRow.setOnClickListener {
            val i = Intent(activity, ExhibitorContactActivity::class.java)
            i.putExtra("ExhibitorID", exhibitor.id)
            i.putExtra("ContextEventID", event.id)
            startActivity(i)
        }
        bindRow(binding.facebookRow, binding.facebook, exhibitor.facebookUrl) { openUrl(it) }
        bindRow(binding.twitterRow, binding.twitter, exhibitor.twitterUrl) { openUrl(it) }
        bindRow(binding.linkedinRow, binding.linkedin, exhibitor.linkedinUrl) { openUrl(it) }
        bindRow(binding.youtubeRow, binding.youtube, exhibitor.youtubeUrl) { openUrl(it) }
        binding.socialMediaHeader.showIf(
            binding.facebookRow.visibility == View.VISIBLE || binding.twitterRow.visibility == View.VISIBLE ||
                binding.linkedinRow.visibility == View.VISIBLE || binding.youtubeRow.visibility == View.VISIBLE
        )
        binding.socialMediaContainer.showIf(binding.socialMediaHeader.visibility == View.VISIBLE)

        // Related content is not shown here.
        binding.sessionsHeader.hide()
        binding.sessionsItemsContainer.hide()
        binding.speakersHeader.hide()
        binding.speakersItemsContainer.hide()
        binding.resourcesHeader.hide()
        binding.resourcesContainer.hide()
        binding.resourcesNoItemsContainer.hide()
        binding.customItemsContainer.hide()

        // Notes are typed in place.
        binding.notesLink.hide()
        binding.notesDisclosure.hide()
        binding.notes.show()
        if (reloadNotes || !userHasChangedNotes) {
            isLoadingNotes = true
            binding.notes.setText(exhibitor.notes)
            isLoadingNotes = false
            userHasChangedNotes = false
        }

        activity.invalidateOptionsMenu()
    }

    private fun updateToggle(level: Int) {
        val ctx = activity ?: return
        val drawable = when (level) {
            1 -> R.drawable.exhibitor_selected_selector
            2 -> R.drawable.exhibitor_visited_selector
            else -> R.drawable.exhibitor_unselected_selector
        }
        binding.toggle.setImageDrawable(AppCompatResources.getDrawable(ctx, drawable))
    }

    /**
     * Shows a contact row with its value, or hides it when the value is blank or "null".
     */
    private fun bindRow(row: RelativeLayout, label: TextView, value: String?, onClick: ((String) -> Unit)?) {
        if (value.isNullOrBlank() || value == "null") {
            row.hide()
            return
        }
        label.text = value
        row.show()
        if (onClick != null) {
            row.setOnClickListener { onClick(value.trim()) }
        }
    }

    private fun openUri(uri: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        } catch (e: Exception) {
            Timber.w(e, "Unable to open $uri")
            activity?.toast(R.string.ErrorUnableToLoadURL)
        }
    }

    private fun openUrl(url: String) {
        openUri(if (url.contains("://")) url else "http://$url")
    }

    /**
     * Writes changed notes to the exhibitor row and marks it interacted with.
     */
    private fun saveNotesIfNecessary() {
        if (_binding == null || !userHasChangedNotes || exhibitorId == 0L) return
        val exhibitorDao = ESApp.instance.daoSession.exhibitorDao
        val stored = exhibitorDao.load(exhibitorId) ?: return
        stored.notes = binding.notes.text.toString()
        exhibitorDao.update(stored)
        _exhibitor = stored
        userHasChangedNotes = false
    }

    /**
     * True when the user represents this exhibitor and the event lets that exhibitor scan leads:
     * for all exhibitors, or for selected ones that have lead generation.
     */
    private fun canScanLeads(): Boolean {
        val event = ESApp.instance.selectedEvent ?: return false
        val exhibitor = exhibitor ?: return false
        val json = try {
            event.exhibitorRepresentation?.let { JSONObject(it) }
        } catch (e: Exception) {
            Timber.e(e, "Failed to parse exhibitor representation object")
            null
        } ?: return false
        if (json.optLong("exhibitorID") != exhibitor.id) return false
        return event.hasLeadGeneration.equals("All", ignoreCase = true) ||
            (event.hasLeadGeneration.equals("Selected", ignoreCase = true) && json.optBoolean("hasLeadGeneration") &&
                exhibitor.hasLeadGeneration == true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (canScanLeads()) {
            inflater.inflate(R.menu.exhibitor_mode, menu)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.qrCode) {
            val event = ESApp.instance.selectedEvent ?: return true
            val i = Intent(activity, ExhibitorModeQRScanActivity::class.java)
            i.putExtra("ExhibitorID", exhibitorId)
            i.putExtra("Name", exhibitor?.name)
            i.putExtra("ContextEventID", event.id)
            startActivity(i)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Reloads after exhibitor updates of the selected event, keeping notes being typed.
     */
    inner class ExhibitorsUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val event = ESApp.instance.selectedEvent ?: return
            if (intent.getLongExtra("EventID", 0L) == event.id && intent.getBooleanExtra("Success", false)) {
                _exhibitor = null
                loadDetails(false)
            }
        }
    }
}
