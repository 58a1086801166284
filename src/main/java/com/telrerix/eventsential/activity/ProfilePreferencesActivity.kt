/*
 * Shows and edits the signed-in user's preferences for the selected event, or for the selected
 * organization when no event is selected. onResume re-reads the selection and the stored push
 * preference rows. It then starts server fetches through refreshProfile and lays out the screen
 * with setUpView. A broadcast receiver, registered in onResume and removed in onPause, calls
 * setUpView again when a profile update reports success. Switch and dialog changes are written to
 * local greenDAO tables or settings at once, while social participation and organization frequency
 * changes go to the server through two-second debounce timers.
 */
package com.telrerix.eventsential.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.ActivityProfilePreferencesBinding
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.EventPushPreferences
import com.telrerix.eventsential.greendao.MutedUser
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.TenantPushPreferences
import com.telrerix.eventsential.greendao.dao.MutedUserDao
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.ProductBranding
import com.telrerix.eventsential.util.AlarmScheduler
import com.telrerix.eventsential.util.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.greendao.query.CountQuery
import timber.log.Timber

/**
 * Keeps two mutually exclusive modes, event and organization, chosen from ESApp's selection. Most
 * fields are refreshed on every resume.
 */
class ProfilePreferencesActivity : BaseActivity() {

    /**
     * Set by any push preference switch listener and never reset while the activity lives. Once
     * true, onPause calls updateUAProperties, and setUpView stops reloading the push switches from
     * the stored rows.
     */
    private var appNotificationPreferencesChanged = false

    private var profileUpdateReceiver: ProfileUpdateReceiver? = null
    /**
     * Loaded by id in onResume. After that, at most one of these two is non-null, because
     * tenantPushPreferences is only loaded when selectedOrg is set, and selectedOrg is null
     * whenever an event is selected.
     */
    private var eventPushPreferences: EventPushPreferences? = null
    private var tenantPushPreferences: TenantPushPreferences? = null
    /**
     * Built once in onCreate and re-run on every setUpView. mutedUsers caches the last count so
     * the row's click handler can decide whether to open MutedUsersActivity.
     */
    private var qryMutedUsers: CountQuery<MutedUser>? = null
    private var mutedUsers = 0L
    private var selectedEvent: Event? = null
    private var selectedOrg: Tenant? = null

    /**
     * Created lazily on the first change and then reused, so restarting it delays the single
     * pending upload.
     */
    private var orgPreferencesUploadTimer: CountDownTimer? = null
    /**
     * Public so code outside the activity can set them. The two frequencies hold the codes
     * "Never", "Daily" or "Weekly", and null means not yet known.
     */
    var orgHasNotifications = false
    var orgEmailFrequency: String? = null
    var orgPushFrequency: String? = null

    private var socialParticipationUploadTimer: CountDownTimer? = null

    private lateinit var binding: ActivityProfilePreferencesBinding

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityProfilePreferencesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Leaves right after inflating the layout, before the receiver, the title or any listener
        // is set up.
        if (contextInvalid) {
            finish()
            return
        }
        profileUpdateReceiver = ProfileUpdateReceiver()
        selectedEvent = ESApp.instance.selectedEvent
        // An organization only counts when no event is selected, so the screen never mixes event
        // and organization modes.
        selectedOrg =
            if (selectedEvent == null) ESApp.instance.selectedOrg else null

        // toolbar items
        val actionBar = setUpActionBar(binding.toolbar.toolbar, ProductBranding.getProductBrandingColor(this), false)
        // For example, with an event selected the title is the event preferences string even if an
        // organization is also selected in ESApp.
        actionBar?.title =
            when {
                selectedEvent != null ->
                    getString(R.string.ActivityTitleProfileEventPreferences)

                selectedOrg != null ->
                    getString(R.string.ActivityTitleProfileOrgPreferences)

                else ->
                    getString(R.string.ActivityTitleProfilePreferences)
            }

        // Counts only rows whose IsActive is true, so inactive muted entries are not shown in the
        // total.
        qryMutedUsers =
            ESApp.instance
                .daoSession.mutedUserDao.queryBuilder()
                .where(MutedUserDao.Properties.IsActive.eq(true))
                .buildCount()
        binding.mutedUsersContainer.setOnClickListener {
            // With a count of 0 the row does nothing when tapped.
            if (mutedUsers > 0) {
                startActivity(Intent(this, MutedUsersActivity::class.java))
            }
        }

        // social participation switches
        binding.swShowInDirectory.setOnCheckedChangeListener { _, isChecked ->
            val event = selectedEvent ?: return@setOnCheckedChangeListener
            // Fetches the single SocialParticipation row for the event, changes one flag, saves it
            // locally and restarts the upload timer. unique() throws when more than one row
            // matches, and that is the case the catch logs. A missing row is only logged, and
            // nothing is uploaded.
            try {
                val daoSession = ESApp.instance.daoSession
                val socialParticipationDao = daoSession.socialParticipationDao
                val socialParticipation =
                    socialParticipationDao.queryBuilder()
                        .where(SocialParticipationDao.Properties.EventId.eq(event.id))
                        .unique()
                if (socialParticipation != null) {
                    socialParticipation.directoryOption = isChecked
                    socialParticipationDao.update(socialParticipation)
                    startSocialParticipationUploadTimer()
                } else {
                    Timber.e("Social participation record was not found")
                }
            } catch (e: Exception) {
                Timber.e(e, "Social participation record was not unique")
            }
        }

        // Same lookup, save and debounce as the directory switch, but it changes showEmail.
        binding.swShowEmail.setOnCheckedChangeListener { _, isChecked ->
            val event = selectedEvent ?: return@setOnCheckedChangeListener
            try {
                val daoSession = ESApp.instance.daoSession
                val socialParticipationDao = daoSession.socialParticipationDao
                val socialParticipation =
                    socialParticipationDao.queryBuilder()
                        .where(SocialParticipationDao.Properties.EventId.eq(event.id))
                        .unique()
                if (socialParticipation != null) {
                    socialParticipation.showEmail = isChecked
                    socialParticipationDao.update(socialParticipation)
                    startSocialParticipationUploadTimer()
                } else {
                    Timber.e("Social participation record was not found")
                }
            } catch (e: Exception) {
                Timber.e(e, "Social participation record was not unique")
            }
        }

        // Same pattern again for messagingOption. All three switches share one timer, so their
        // changes go up in one upload.
        binding.swAvailableForMessaging.setOnCheckedChangeListener { _, isChecked ->
            val event = selectedEvent ?: return@setOnCheckedChangeListener
            try {
                val daoSession = ESApp.instance.daoSession
                val socialParticipationDao = daoSession.socialParticipationDao
                val socialParticipation =
                    socialParticipationDao.queryBuilder()
                        .where(SocialParticipationDao.Properties.EventId.eq(event.id))
                        .unique()
                if (socialParticipation != null) {
                    socialParticipation.messagingOption = isChecked
                    socialParticipationDao.update(socialParticipation)
                    startSocialParticipationUploadTimer()
                } else {
                    Timber.e("Social participation record was not found")
                }
            } catch (e: Exception) {
                Timber.e(e, "Social participation record was not unique")
            }
        }

        // date-time preferences switch
        binding.swUseLocalTime.setOnCheckedChangeListener { _, isChecked ->
            val event = selectedEvent ?: return@setOnCheckedChangeListener
            // Stores a per-event string: checked gives "UserTimeZone" and unchecked gives
            // "EventTimeZone". setUpView reads it back and checks the switch only for
            // "UserTimeZone".
            val setting = if (isChecked) "UserTimeZone" else "EventTimeZone"
            SettingsManager.setEventTimezoneDisplayPreference(this, event.id, setting)
        }

        // organization preferences options
        val preferenceKeys =
            arrayOf<CharSequence>(
                getString(R.string.NotificationFrequencyNever),
                getString(R.string.NotificationFrequencyDaily),
                getString(R.string.NotificationFrequencyWeekly)
            )
        // Does nothing unless an organization is selected.
        binding.orgPreferencesEmailNotificationContainer.setOnClickListener {
            if (selectedOrg == null) {
                return@setOnClickListener
            }
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.ProfileEditOrganizationEmailNotificationFrequency))
            // The which index follows the order of preferenceKeys, so reordering that array means
            // changing this mapping too. For example, tapping the third item gives which = 2 and
            // stores "Weekly", and any index other than 1 or 2 falls back to "Never". The label is
            // refreshed at once and the upload is debounced.
            builder.setItems(preferenceKeys) { _, which ->
                orgEmailFrequency =
                    when (which) {
                        1 -> "Daily"
                        2 -> "Weekly"
                        else -> "Never"
                    }
                updateOrgPreferencesControls()
                startOrgPreferencesUploadTimer()
            }
            builder.show()
        }

        // Same dialog as the email one, but it sets orgPushFrequency. Both frequencies are always
        // sent together in one upload.
        binding.orgPreferencesPushNotificationContainer.setOnClickListener {
            if (selectedOrg == null) {
                return@setOnClickListener
            }
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.ProfileEditOrganizationPushNotificationFrequency))
            builder.setItems(preferenceKeys) { _, which ->
                orgPushFrequency =
                    when (which) {
                        1 -> "Daily"
                        2 -> "Weekly"
                        else -> "Never"
                    }
                updateOrgPreferencesControls()
                startOrgPreferencesUploadTimer()
            }
            builder.show()
        }
    }

    public override fun onPause() {
        super.onPause()
        // unregisterReceiver throws for a receiver that is not registered. That happens here when
        // onResume left early through contextInvalid, so the catch keeps the rest of onPause
        // running.
        try {
            unregisterReceiver(profileUpdateReceiver)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to unregister receiver")
        }

        updateSelectedOrgs()

        // Only true when a push preference switch was toggled during this activity's life.
        if (appNotificationPreferencesChanged) {
            ESApp.instance.updateUAProperties(this)
        }
    }

    public override fun onResume() {
        super.onResume()

        if (contextInvalid) {
            finish()
            return
        }
        // Registered before the login check, so a logged-out user's onPause still finds the
        // receiver registered.
        registerReceiver(
            profileUpdateReceiver, IntentFilter("RD_Palermo_Profile")
        )
        if (!ESAccountManager.isLoggedIn(this)) {
            Timber.e("Not logged in; finishing activity")
            finish()
            return
        }
        // Re-read on every resume, so a selection or preference change made while paused is picked
        // up. greenDAO load returns null when no row has that id, and setUpView treats null as
        // having no push settings for that mode.
        selectedEvent = ESApp.instance.selectedEvent
        selectedOrg = if (selectedEvent == null) ESApp.instance.selectedOrg else null
        eventPushPreferences =
            selectedEvent?.let {
                ESApp.instance.daoSession.eventPushPreferencesDao.load(it.id)
            }
        tenantPushPreferences =
            selectedOrg?.let {
                ESApp.instance.daoSession.tenantPushPreferencesDao.load(it.id)
            }
        // refreshProfile only starts asynchronous work, so setUpView first draws from local data.
        // The receiver redraws if a success broadcast arrives later.
        refreshProfile()
        setUpView()
    }

    /**
     * Each fetch returns early when it does not apply to the current mode. The profile update is
     * requested every time.
     */
    private fun refreshProfile() {
        fetchSocialParticipationStatus()
        fetchOrganizationPreferences()
        ESAccountManager.updateProfile(this, null)
    }

    // Note: This method does not fetch profile data (use refreshProfile for that),
    // it connects controls with local values and manages view presentation.
    private fun setUpView() {
        // Without a stored profile the screen closes. The check runs again on every redraw
        // triggered by the receiver.
        if (ESAccountManager.getMyProfile(this) == null) {
            Timber.e("Profile not found; finishing activity")
            finish()
            return
        }
        // Copied to locals so the null checks below give smart casts even though the fields are
        // mutable vars.
        val event = selectedEvent
        val org = selectedOrg

        // Hidden by default and shown again only for events whose timeDisplay is "Virtual". This
        // matters because setUpView runs repeatedly.
        binding.dateTimeHeader.hide()
        binding.dateTimeContainer.hide()
        binding.dateTimeHelp.hide()

        if (event != null) {
            binding.notificationsHeader.show()
            binding.notificationsContainer.show()
            binding.swNotifyAnnouncements.show()
            binding.swNotifySessions.show()
            binding.notificationsHelp.show()

            // hasSocial is nullable, and null is treated like false.
            if (event.hasSocial == true) {
                updateSocialParticipationControls()
                binding.socialStatusContainer.show()
                binding.swShowInDirectory.show()
                binding.swShowEmail.show()
                binding.swAvailableForMessaging.show()
                binding.socialStatusDivider.show()
                binding.swDirectoryDivider.show()
                binding.swShowEmailDivider.show()
                binding.swMessagingDivider.show()
            } else {
                binding.socialStatusContainer.hide()
                binding.swShowInDirectory.hide()
                binding.swShowEmail.hide()
                binding.swAvailableForMessaging.hide()
                binding.socialStatusDivider.hide()
                binding.swDirectoryDivider.hide()
                binding.swShowEmailDivider.hide()
                binding.swMessagingDivider.hide()
            }

            // A null timeDisplay counts as "InPerson", so only an explicit "Virtual" shows the
            // time zone switch.
            if ((event.timeDisplay ?: "InPerson") == "Virtual") {
                binding.dateTimeHeader.show()
                binding.dateTimeContainer.show()
                binding.dateTimeHelp.show()

                val setting =
                    SettingsManager.getEventTimezoneDisplayPreference(this, event.id)
                binding.swUseLocalTime.silentlySetChecked(setting == "UserTimeZone")
            }
        } else if (org != null) {
            // In organization mode the social rows are always hidden. With stored tenant
            // preferences the announcements switch is relabelled for organizations; without them
            // the whole notifications section is hidden. With neither an event nor an
            // organization, this block leaves the rows as they are.
            binding.socialStatusContainer.hide()
            binding.swShowInDirectory.hide()
            binding.swShowEmail.hide()
            binding.swAvailableForMessaging.hide()
            binding.socialStatusDivider.hide()
            binding.swDirectoryDivider.hide()
            binding.swShowEmailDivider.hide()
            binding.swMessagingDivider.hide()

            if (tenantPushPreferences != null) {
                binding.swNotifyAnnouncements.setText(R.string.ProfileEditNotifyOrgAnnouncements)
                binding.swNotifyMessages.show()
            } else {
                binding.notificationsHeader.hide()
                binding.notificationsContainer.hide()
                binding.notificationsHelp.hide()
            }
        }

        // Re-counted on every call, so returning from MutedUsersActivity updates the number at
        // resume.
        mutedUsers = qryMutedUsers?.count() ?: 0L
        binding.mutedUsersValue.text = mutedUsers.toString()

        // Listeners are attached on every setUpView, replacing the previous ones. Each one updates
        // the in-memory row, saves it with insertOrReplace and marks the change for onPause.
        if (eventPushPreferences != null) {
            binding.swNotifyAnnouncements.setOnCheckedChangeListener { _, isChecked ->
                eventPushPreferences?.let {
                    appNotificationPreferencesChanged = true
                    it.setAnnouncements(isChecked)
                    ESApp.instance
                        .daoSession.eventPushPreferencesDao.insertOrReplace(it)
                }
            }
            binding.swNotifyAnnouncements.show()

            binding.swNotifyMessages.setOnCheckedChangeListener { _, isChecked ->
                eventPushPreferences?.let {
                    appNotificationPreferencesChanged = true
                    it.setPrivateMessages(isChecked)
                    ESApp.instance
                        .daoSession.eventPushPreferencesDao.insertOrReplace(it)
                }
            }
            binding.swNotifyMessages.show()

            // Session reminders are stored per event in SettingsManager rather than in the push
            // preference row, and the alarms are rescheduled after every change.
            binding.swNotifySessions.setOnCheckedChangeListener { _, isChecked ->
                val eventId = selectedEvent?.id ?: return@setOnCheckedChangeListener
                SettingsManager.setSessionRemindersEnabled(this, eventId, isChecked)
                AlarmScheduler.schedule(this)
            }
        } else if (tenantPushPreferences != null) {
            // Organization counterpart of the event listeners. It writes to the tenant row and
            // leaves the sessions switch without a listener.
            binding.swNotifyAnnouncements.setOnCheckedChangeListener { _, isChecked ->
                tenantPushPreferences?.let {
                    appNotificationPreferencesChanged = true
                    it.setAnnouncements(isChecked)
                    ESApp.instance
                        .daoSession.tenantPushPreferencesDao.insertOrReplace(it)
                }
            }
            binding.swNotifyAnnouncements.show()

            binding.swNotifyMessages.setOnCheckedChangeListener { _, isChecked ->
                tenantPushPreferences?.let {
                    appNotificationPreferencesChanged = true
                    it.setPrivateMessages(isChecked)
                    ESApp.instance
                        .daoSession.tenantPushPreferencesDao.insertOrReplace(it)
                }
            }
            binding.swNotifyMessages.show()
        } else {
            // With no stored push row for either mode, all three notification switches are hidden.
            binding.swNotifyAnnouncements.hide()
            binding.swNotifyMessages.hide()
            binding.swNotifySessions.hide()
        }

        // Switch states come from storage only until the user toggles one. After that, redraws
        // from the receiver or from resume leave the switches as the user set them.
        if (!appNotificationPreferencesChanged) {
            eventPushPreferences?.let {
                binding.swNotifyAnnouncements.silentlySetChecked(it.announcements)
                binding.swNotifyMessages.silentlySetChecked(it.privateMessages)
            }
            tenantPushPreferences?.let {
                binding.swNotifyAnnouncements.silentlySetChecked(it.announcements)
                binding.swNotifyMessages.silentlySetChecked(it.privateMessages)
            }
            if (event != null) {
                // Read per event, independent of whether a push preference row exists.
                val enabled = SettingsManager.getSessionRemindersEnabled(this, event.id)
                binding.swNotifySessions.silentlySetChecked(enabled)
            }
        }
    }

    /**
     * Runs only for an event with hasSocial set to true. The request runs on the IO dispatcher,
     * and its response is handled on the main thread with this activity passed in.
     */
    private fun fetchSocialParticipationStatus() {
        val event = selectedEvent ?: return
        if (event.hasSocial != true) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            val response = ESAccountManager.pullSocialParticipationFromAPI(
                this@ProfilePreferencesActivity, event.id
            )
            withContext(Dispatchers.Main) {
                response.handleSocialParticipationStatus(this@ProfilePreferencesActivity)
            }
        }
    }

    /**
     * Runs only for an organization whose hasBologna is true. It uses the same IO-then-main-thread
     * sequence as the social participation fetch.
     */
    private fun fetchOrganizationPreferences() {
        val org = selectedOrg ?: return
        if (org.hasBologna != true) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            val response = ESAccountManager.pullOrganizationPreferencesFromAPI(
                this@ProfilePreferencesActivity, org.id
            )
            withContext(Dispatchers.Main) {
                response.handleOrganizationPreferences(this@ProfilePreferencesActivity)
            }
        }
    }

    /**
     * Public and reads only local data, so it can be called again after new values are stored. An
     * approval of null shows as pending. Each switch falls back to the event's default when the
     * row's value is null, or when there is no row at all.
     */
    fun updateSocialParticipationControls() {
        val event = selectedEvent ?: return
        val socialParticipation =
            ESApp.instance.daoSession.socialParticipationDao
                .queryBuilder()
                .where(SocialParticipationDao.Properties.EventId.eq(event.id))
                .unique()
        if (socialParticipation != null) {
            binding.socialStatusValue.text =
                when (socialParticipation.isApproved) {
                    true -> getString(R.string.ProfileSocialStatusApproved)
                    false -> getString(R.string.ProfileSocialStatusPending)
                    null -> getString(R.string.ProfileSocialStatusPending)
                }
            val directoryOption =
                socialParticipation.directoryOption
                    ?: event.socialDirectoryDefault
            binding.swShowInDirectory.silentlySetChecked(directoryOption)
            val showEmail =
                socialParticipation.showEmail
                    ?: event.socialShowEmailDefault
            binding.swShowEmail.silentlySetChecked(showEmail)
            val messagingOption =
                socialParticipation.messagingOption
                    ?: event.socialMessagingDefault
            binding.swAvailableForMessaging.silentlySetChecked(messagingOption)
        } else {
            binding.socialStatusValue.text = getString(R.string.ProfileSocialStatusPending)
            binding.swShowInDirectory.silentlySetChecked(event.socialDirectoryDefault)
            binding.swShowEmail.silentlySetChecked(event.socialShowEmailDefault)
            binding.swAvailableForMessaging.silentlySetChecked(event.socialMessagingDefault)
        }
    }

    /**
     * Public like the org fields it reads. The org section is shown only when orgHasNotifications
     * is true, and any frequency other than the three codes, including null, shows an empty label.
     */
    fun updateOrgPreferencesControls() {
        binding.orgPreferencesHeader.showIf(orgHasNotifications)
        binding.orgPreferencesContainer.showIf(orgHasNotifications)
        binding.orgPreferencesHelp.showIf(orgHasNotifications)
        binding.orgPreferencesEmailNotificationFrequencyValue.text =
            when (orgEmailFrequency) {
                "Never" -> getString(R.string.NotificationFrequencyNever)
                "Daily" -> getString(R.string.NotificationFrequencyDaily)
                "Weekly" -> getString(R.string.NotificationFrequencyWeekly)
                else -> ""
            }
        binding.orgPreferencesPushNotificationFrequencyValue.text =
            when (orgPushFrequency) {
                "Never" -> getString(R.string.NotificationFrequencyNever)
                "Daily" -> getString(R.string.NotificationFrequencyDaily)
                "Weekly" -> getString(R.string.NotificationFrequencyWeekly)
                else -> ""
            }
    }

    private fun updateSelectedOrgs() {
        // Called from onPause, so it runs each time the screen leaves the foreground.
        ESAccountManager.updateSelectedOrgs(this)
    }

    private fun startSocialParticipationUploadTimer() {
        // If the timer exists, cancel followed by start restarts the full two seconds, so rapid
        // changes collapse into one upload two seconds after the last one. For example, toggles at
        // 0 s and 1.5 s upload once, at 3.5 s.
        socialParticipationUploadTimer?.let {
            it.cancel()
            socialParticipationUploadTimer?.start()
        } ?: run {
            // don't upload right away as the person may change the option again
            socialParticipationUploadTimer =
                object : CountDownTimer(2000, 2000) {
                    override fun onTick(millisUntilFinished: Long) {
                    }

                    override fun onFinish() {
                        uploadSocialParticipation()
                    }
                }
            socialParticipationUploadTimer?.start()
        }
    }

    /**
     * Reads the row again at upload time, so the latest local values of all three flags and the
     * row's version are sent together, whichever switch started the timer.
     */
    private fun uploadSocialParticipation() {
        val event = selectedEvent ?: return
        val socialParticipation =
            ESApp.instance.daoSession.socialParticipationDao.queryBuilder()
                .where(SocialParticipationDao.Properties.EventId.eq(event.id))
                .unique()
        CoroutineScope(Dispatchers.IO).launch {
            val response = ESAccountManager.pushSocialParticipationToAPI(
                this@ProfilePreferencesActivity,
                socialParticipation.eventId,
                socialParticipation.directoryOption,
                socialParticipation.messagingOption,
                socialParticipation.showEmail,
                socialParticipation.version
            )
            withContext(Dispatchers.Main) {
                response.handleSocialParticipationUpload()
            }
        }
    }

    /**
     * Same restart-or-create debounce as the social participation timer, shared by the email and
     * push frequency dialogs.
     */
    private fun startOrgPreferencesUploadTimer() {
        orgPreferencesUploadTimer?.let {
            it.cancel()
            orgPreferencesUploadTimer?.start()
        } ?: run {
            // don't upload right away as the person may change the options again
            orgPreferencesUploadTimer =
                object : CountDownTimer(2000, 2000) {
                    override fun onTick(millisUntilFinished: Long) {
                    }

                    override fun onFinish() {
                        uploadOrgPreferences()
                    }
                }
            orgPreferencesUploadTimer?.start()
        }
    }

    private fun uploadOrgPreferences() {
        val org = selectedOrg ?: return
        // Nothing is sent until both frequencies have a value. Changing only one of them uploads
        // nothing while the other is still null.
        val emailFrequency = orgEmailFrequency ?: return
        val pushFrequency = orgPushFrequency ?: return
        CoroutineScope(Dispatchers.IO).launch {
            val response = ESAccountManager.pushOrganizationPreferencesToAPI(
                this@ProfilePreferencesActivity, org.id,
                emailFrequency, pushFrequency
            )
            withContext(Dispatchers.Main) {
                response.handleOrgPreferencesUpload()
            }
        }
    }

    /**
     * An inner class so it can call setUpView. Only intents whose "Success" extra is true cause a
     * redraw, and a missing extra counts as false.
     */
    inner class ProfileUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            if (intent.getBooleanExtra("Success", false)) {
                setUpView()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar's home button closes this screen instead of navigating up.
        if (item.itemId == android.R.id.home) {
            // close this activity
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
