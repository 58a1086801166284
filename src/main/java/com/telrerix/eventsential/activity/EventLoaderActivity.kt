/*
 * Shows a loading modal while an event's details are fetched in the background, then hands the
 * user off to EventMainActivity. loadEvent reads the Event from greenDAO and either opens it
 * straight away, when it was already loaded, or asks ESApp to fetch it. Two broadcast receivers,
 * registered in onResume and unregistered in onPause, report page-by-page progress and the final
 * result. showLoadComplete reveals the continue button, and openEvent stores tenant, selection,
 * push and social-participation state before starting the main screen. The hasStartedLoading and
 * hasFinishedLoading flags are shared by every step: they gate openEvent, decide whether onPause
 * resets the stored event, and are carried across recreation through the saved instance state.
 */
package com.telrerix.eventsential.activity

import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.widget.CompoundButton
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.ActivityEventloaderBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.EventPushPreferences
import com.telrerix.eventsential.greendao.SelectedTenant
import com.telrerix.eventsential.greendao.SocialParticipation
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.ProductBranding
import com.telrerix.eventsential.util.RSGaussianBlurTransformation
import com.telrerix.eventsential.util.Tools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.greendao.DaoException
import timber.log.Timber
import java.util.Date
import kotlin.math.floor

/**
 * Login and authentication failures reported by the load broadcast send the user to the login
 * chooser or to one of the event authentication activities, and this screen is finished.
 */
class EventLoaderActivity : BaseActivity() {
    /**
     * Loaded from the DAO by loadEvent and replaced on every later call; when no row exists the
     * activity finishes.
     */
    private var event: Event? = null
    /**
     * Comes from the SchemaChangeForceUpdate extra. When true, loadEvent resumes the fetch from
     * the stored version and catch-up values instead of restarting it, and does not open the
     * event.
     */
    private var isSchemaChanged = false
    /**
     * Defaults to 0 when the extra is missing. Both receivers drop any broadcast whose EventID
     * differs from this value.
     */
    private var eventId: Long = 0
    private lateinit var loadCompletedReceiver: LoadCompletedReceiver
    private lateinit var pageCompletedReceiver: PageCompletedReceiver
    /**
     * Stays 0 until the first progress broadcast with pages left, then is fixed at pagesLeft + 1
     * so that the first page already counts as done.
     */
    private var totalPages = 0
    /**
     * hasStartedLoading is written to the saved state as "Loading". hasFinishedLoading lets
     * openEvent run and stops onPause from resetting the stored event.
     */
    private var hasStartedLoading = false
    private var hasFinishedLoading = false
    /**
     * Switch values captured by the listeners. saveSocialParticipation copies one into an existing
     * record only when its matching hasTouched flag is set.
     */
    private var directoryPreference = false
    private var showEmailPreference = false
    private var messagingPreference = false
    private lateinit var binding: ActivityEventloaderBinding
    /**
     * Set by the switch listeners when the user changes a switch, so refreshSocialControls leaves
     * that switch alone and openEvent knows there is something to save.
     */
    private var hasTouchedDirectorySwitch = false
    private var hasTouchedShowEmailSwitch = false
    private var hasTouchedMessagingSwitch = false
    /**
     * Forwarded to EventMainActivity as IsAuthenticatingForRestricted when the event is opened.
     */
    private var justAuthenticated = false
    /**
     * Set true only in onResume, when the logged-in social controls are shown. openEvent saves
     * participation only when this is true.
     */
    var setPreferences = false
    /**
     * onCreate already calls loadEvent, so the first onResume skips it. Later resumes reload the
     * event from the database.
     */
    private var firstLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityEventloaderBinding.inflate(layoutInflater)
        setContentView(binding.root)

        //initialize receivers
        loadCompletedReceiver = LoadCompletedReceiver()
        pageCompletedReceiver = PageCompletedReceiver()

        //get extras
        eventId = intent.getLongExtra("EventID", 0)
        isSchemaChanged = intent.getBooleanExtra("SchemaChangeForceUpdate", false)
        justAuthenticated = intent.getBooleanExtra("IsAuthenticatingForRestricted", false)

        Timber.i("Launched loader activity for event $eventId")

        // Runs before the toolbar setup so that the branding color can come from the event.
        // loadEvent may call finish(), but the rest of onCreate still runs.
        loadEvent()

        //set up toolbar
        val brandingColor = event?.brandingColor ?: ProductBranding.getProductBrandingColor(this)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val actionBar: ActionBar? =
            setUpActionBar(toolbar, brandingColor, false)
        actionBar?.apply {
            setDisplayHomeAsUpEnabled(false)
            setHomeButtonEnabled(false)
            setDisplayShowHomeEnabled(false)
        }

        if (ESApp.getInstance().isTabletMode) {
            setUpStatusBar(0)
        }

        ViewCompat.setBackgroundTintList(binding.modal.retryButton, ColorStateList.valueOf(brandingColor))
        ViewCompat.setBackgroundTintList(binding.modal.continueButton, ColorStateList.valueOf(brandingColor))
        binding.modal.progress.indeterminateTintList = ColorStateList.valueOf(brandingColor)
        binding.modal.progress.indeterminateTintMode = PorterDuff.Mode.SRC_ATOP
        binding.modal.progress.progressTintList = ColorStateList.valueOf(brandingColor)
        binding.modal.progress.progressTintMode = PorterDuff.Mode.SRC_ATOP

        // Restarts the fetch from scratch, with no last version, catch-up from 1 and no caught-up
        // bound, the same as a first load in loadEvent. It then resets the modal from the failed
        // state back to the spinner.
        binding.modal.retryButton.setOnClickListener {
            if (event == null) {
                Timber.e("Event was null, can't retry")
                return@setOnClickListener
            }

            ESApp.getInstance().fetchEventDetails(
                null,
                eventId,
                event?.isPreview == true,
                event?.previewCode,
                null,
                true,
                1,
                null
            )
            Extensions.show(binding.modal.loadingSpinner)
            Extensions.makeInvisible(binding.modal.loadingComplete)
            binding.modal.progress.isIndeterminate = true
            binding.modal.loadingLabel.setText(R.string.EventLoaderLoading)
            binding.modal.loadingLabel.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.MaterialPrimaryTextColor
                )
            )
            Extensions.hide(binding.modal.retryButton)
        }

        // Does nothing until hasFinishedLoading is set, because openEvent returns early.
        binding.modal.continueButton.setOnClickListener {
            openEvent()
        }

        //set up blurred image
        if (binding.backdrop != null && !event?.logoUrl.isNullOrBlank() && event?.logoUrl != "null") {
            PicassoHttp.getInstance(applicationContext)
                ?.load(
                    event?.logoUrl?.withMaxSize(
                        Tools.getScreenWidth(
                            this
                        )
                    )
                )
                ?.transform(RSGaussianBlurTransformation(this, 12))
                ?.into(binding.backdrop)
        }

        // The two keys are written as alternatives by onSaveInstanceState. A restored
        // "LoadingFinished" goes through showLoadComplete so that hasFinishedLoading is set again.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("Loading")) {
                hasStartedLoading = true
                binding.modal.progress.isIndeterminate = true
            } else if (savedInstanceState.getBoolean("LoadingFinished")) {
                showLoadComplete()
            }
        }
    }

    /**
     * Both unregister calls share one try block. If the first throws, for example because the
     * receiver was never registered, the second is not attempted.
     */
    override fun onPause() {
        try {
            unregisterReceiver(loadCompletedReceiver)
            unregisterReceiver(pageCompletedReceiver)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to unregister receiver")
        }

        //if we haven't completely loaded, flag the event as unloaded so the load restarts
        if (!hasFinishedLoading) {
            val dao = ESApp.getInstance().daoSession.eventDao
            val currentEvent = dao.load(eventId)
            currentEvent.isSelected = false
            currentEvent.lastVersion = null
            currentEvent.catchUpFrom = 1
            currentEvent.caughtUpThrough = null
            dao.update(currentEvent)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        //receiver for background load completion
        registerReceiver(loadCompletedReceiver, IntentFilter("RD_Palermo_EventLoaded"))

        //receiver for updating progress
        registerReceiver(
            pageCompletedReceiver,
            IntentFilter("RD_Palermo_PreloadPageCompleted")
        )

        // Reloading picks up changes made while paused, such as the reset done in onPause, and may
        // open or refetch the event.
        if (!firstLoad) {
            loadEvent()
        } else {
            firstLoad = false
        }

        //get profile
        val profile = ESAccountManager.getMyProfile(this)

        //Refresh user profile display
        if (profile != null) {
            binding.modal.avatar.avatarLayout.setAvatar(
                profile.displayPictureUrl, profile.givenName, profile.familyName,
                brandingColor
            )
            binding.modal.name.text = profile.name
            binding.modal.email.text = profile.emailAddress
            Extensions.show(binding.modal.userProfile)
        } else {
            Extensions.hide(binding.modal.userProfile)
        }

        //set up social controls
        if (event?.hasSocial == true) {
            if (profile != null) {
                binding.modal.body.setText(R.string.EventLoaderLoggedInSocialOnBody)
                Extensions.show(binding.modal.loggedInSocialOnContainer)
                Extensions.hide(binding.modal.loggedOutSocialOnContainer)
                Extensions.hide(binding.modal.tagline)

                try {
                    //get preferences
                    setPreferences = true
                    // unique() returns null when no row matches and throws DaoException when more
                    // than one does, which the catch below handles.
                    val participation = ESApp.getInstance().daoSession.socialParticipationDao.queryBuilder()
                        .where(SocialParticipationDao.Properties.EventId.eq(event?.id))
                        .unique()
                    val participationCheckbox = binding.modal.socialParticipationCheckbox
                    val directorySwitch = binding.modal.directorySwitch
                    val emailSwitch = binding.modal.showEmailSwitch
                    val messagingSwitch = binding.modal.messagingSwitch

                    if (participation != null) {
                        // Only isApproved == true counts as done; null and false both show the
                        // incomplete icon.
                        participationCheckbox.setImageResource(if (participation.isApproved == true) R.drawable.profile_progress_done else R.drawable.profile_progress_incomplete)
                        directorySwitch.silentlySetChecked(participation.directoryOption == true)
                        emailSwitch.silentlySetChecked(participation.showEmail == true)
                        messagingSwitch.silentlySetChecked(participation.messagingOption == true)
                    } else {
                        //no preference has been set yet, so use the default switch states
                        participationCheckbox.setImageResource(R.drawable.profile_progress_incomplete)
                        directorySwitch.silentlySetChecked(true)
                        emailSwitch.silentlySetChecked(false)
                        messagingSwitch.silentlySetChecked(true)
                    }

                    // The listeners are attached after the initial states are set, so those
                    // initial values do not mark any switch as touched.
                    directorySwitch.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                        hasTouchedDirectorySwitch = true
                        directoryPreference = isChecked
                    }

                    emailSwitch.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                        hasTouchedShowEmailSwitch = true
                        showEmailPreference = isChecked
                    }

                    binding.modal.messagingSwitch.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                        hasTouchedMessagingSwitch = true
                        messagingPreference = isChecked
                    }
                } catch (e: DaoException) {
                    Timber.e("Unable to load social participation data: SocialParticipation record was not unique. Deleting all SocialParticipation records for this event.")
                    ESApp.getInstance().daoSession.socialParticipationDao.queryBuilder()
                        .where(SocialParticipationDao.Properties.EventId.eq(event?.id))
                        .buildDelete()
                        .forCurrentThread()
                        .executeDeleteWithoutDetachingEntities()
                }
            } else {
                binding.modal.body.setText(R.string.EventLoaderLoggedOutSocialOnBody)
                Extensions.hide(binding.modal.loggedInSocialOnContainer)
                Extensions.show(binding.modal.loggedOutSocialOnContainer)
                Extensions.show(binding.modal.tagline)
            }
        } else {
            if (profile != null) {
                binding.modal.body.setText(R.string.EventLoaderLoggedInSocialOffBody)
            } else {
                binding.modal.body.setText(R.string.EventLoaderLoggedOutSocialOffBody)
            }
            Extensions.hide(binding.modal.loggedInSocialOnContainer)
            Extensions.hide(binding.modal.loggedOutSocialOnContainer)
            Extensions.hide(binding.modal.tagline)
        }
    }

    /**
     * Ends in one of three ways: it finishes when the event row is missing, it starts a resumed
     * fetch when the schema changed, or it either opens the event or starts a full fetch.
     */
    private fun loadEvent() {
        event = ESApp.getInstance().daoSession.eventDao.load(eventId)
        // A local copy lets the nullable property be smart-cast below.
        val event = event
        if (event == null) {
            Timber.e("Event data not found")
            Extensions.toast(this, R.string.ErrorUnableToLoadEvent)
            finish()
            return
        }

        // Passes the stored lastVersion, catchUpFrom and caughtUpThrough so the fetch continues
        // where it stopped. It returns without setting hasStartedLoading.
        if (isSchemaChanged) {
            ESApp.getInstance().fetchEventDetails(
                null,
                eventId,
                event.isPreview,
                event.previewCode,
                event.lastVersion,
                true,
                event.catchUpFrom,
                event.caughtUpThrough
            )
            Extensions.toast(this, R.string.EventLoaderIsForced)
            return
        }

        //see if the event previously loaded
        if (event.isSelected == true && !event.navMenuItems.isNullOrEmpty()) {
            hasFinishedLoading = true
            openEvent()
        } else {
            //rebuild and show loading
            hasStartedLoading = true
            ESApp.getInstance().fetchEventDetails(
                null,
                eventId,
                event.isPreview,
                event.previewCode,
                null,
                true,
                1,
                null
            )
        }
    }

    /**
     * Guarded by hasFinishedLoading. Saves preferences, ensures a SelectedTenant row exists, marks
     * the event selected, stores push preferences, then starts the main screen and finishes this
     * one.
     */
    internal fun openEvent() {
        if (!hasFinishedLoading) return

        // Disabled before the database work, so a second tap cannot run openEvent again.
        binding.modal.continueButton.isEnabled = false

        //only save preferences when the user has changed one of the switches
        if (setPreferences && (hasTouchedDirectorySwitch || hasTouchedShowEmailSwitch || hasTouchedMessagingSwitch)) {
            saveSocialParticipation()
        }

        // Without a tenant id no SelectedTenant row can be made, so the activity finishes and
        // nothing else is written.
        val tenantId = event?.tenantId
        if (tenantId == null) {
            Timber.e("TenantID was null, unable to load event")
            Extensions.toast(this, R.string.ErrorUnableToLoadEvent)
            finish()
            return
        }

        // A new row is inserted only when none exists for this tenant; an existing row is not
        // changed.
        val selectedTenant =
            ESApp.getInstance().daoSession.selectedTenantDao.queryBuilder()
                .where(SelectedTenantDao.Properties.TenantId.eq(tenantId))
                .unique()
        if (selectedTenant == null) {
            val newSelectedTenant = SelectedTenant(tenantId, true, Date(), true, false)
            ESApp.getInstance().daoSession.selectedTenantDao.insert(newSelectedTenant)
        }

        // isSelected = true is what loadEvent's already-loaded check reads on the next visit.
        event?.let { event ->
            event.isSelected = true
            ESApp.getInstance().daoSession.eventDao.update(event)
            ESApp.getInstance().selectedEvent = event
            Analytics.logEvent_event_selected(event)
        }

        // insertOrReplace overwrites any existing row with the same key, so these four true flags
        // replace whatever was stored before.
        val pushPrefs = EventPushPreferences(
            eventId,
            true,
            true,
            true,
            true
        )
        ESApp.getInstance().daoSession.eventPushPreferencesDao.insertOrReplace(pushPrefs)
        ESApp.getInstance().updateUAProperties(this)

        // OverrideTransition is copied only when this activity was started with it.
        val main = Intent(this, EventMainActivity::class.java)
        main.putExtra("EventID", eventId)
        main.putExtra("ContextEventID", eventId)
        if (intent.hasExtra("OverrideTransition")) {
            main.putExtra(
                "OverrideTransition",
                intent.getStringExtra("OverrideTransition")
            )
        }

        if (justAuthenticated) {
            main.putExtra("IsAuthenticatingForRestricted", true)
        }

        startActivity(main)
        // Finishing the loader keeps it out of the back stack behind the main screen.
        finish()
    }

    /**
     * An existing record changes only the fields whose switch was touched. A new record takes all
     * three values straight from the switches, including the untouched defaults set in onResume.
     */
    private fun saveSocialParticipation() {
        try {
            val participation = ESApp.getInstance().daoSession.socialParticipationDao.queryBuilder()
                .where(SocialParticipationDao.Properties.EventId.eq(event?.id))
                .unique()
            val newParticipation: SocialParticipation? =
                if (participation != null) {
                    if (hasTouchedDirectorySwitch) {
                        participation.directoryOption = directoryPreference
                    }
                    if (hasTouchedShowEmailSwitch) {
                        participation.showEmail = showEmailPreference
                    }
                    if (hasTouchedMessagingSwitch) {
                        participation.messagingOption = messagingPreference
                    }
                    participation
                } else {
                    SocialParticipation(
                        event?.id,
                        null,
                        binding.modal.directorySwitch.isChecked,
                        binding.modal.messagingSwitch.isChecked,
                        binding.modal.showEmailSwitch.isChecked,
                        Date(),
                        null
                    )
                }
            // The local row is written before the upload starts, so the local choice is stored
            // even if the network call fails.
            ESApp.getInstance().daoSession.socialParticipationDao.insertOrReplace(
                newParticipation
            )
            newParticipation?.let { pushSocialParticipationToAPI(it) }
        } catch (e: DaoException) {
            Timber.e(e, "Unable to set directory preference: SocialParticipation record was not unique. Deleting all SocialParticipation records for this event.")
            ESApp.getInstance().daoSession.socialParticipationDao.queryBuilder()
                .where(SocialParticipationDao.Properties.EventId.eq(event?.id))
                .buildDelete()
                .forCurrentThread()
                .executeDeleteWithoutDetachingEntities()
        }
    }

    /**
     * Shows a blocking dialog, runs the upload on Dispatchers.IO and dismisses the dialog on the
     * main thread. The scope is not bound to the activity, which openEvent finishes right after
     * calling this.
     */
    private fun pushSocialParticipationToAPI(sp: SocialParticipation) {
        val message = getString(R.string.DialogMessageSavingParticipation)
        LoadingDialogFragment.newInstance(message)
            .show(supportFragmentManager, "LoadingDialogFragment")

        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            // A missing showEmail is sent as false and a missing version as "0".
            ESAccountManager.pushSocialParticipationToAPI(
                this@EventLoaderActivity,
                sp.eventId!!,
                sp.directoryOption!!,
                sp.messagingOption!!,
                sp.showEmail ?: false,
                sp.version ?: "0"
            )
            // If the dialog is already gone, the as? cast and ?. call do nothing.
            // dismissAllowingStateLoss does not throw after the state has been saved.
            withContext(Dispatchers.Main) {
                // the request has finished, so close the saving dialog
                (supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? DialogFragment)
                    ?.dismissAllowingStateLoss()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only one key is written; neither is written when no load has started.
        if (hasStartedLoading && !hasFinishedLoading) {
            outState.putBoolean("Loading", true)
        } else if (hasFinishedLoading) {
            outState.putBoolean("LoadingFinished", true)
        }
    }

    /**
     * Refresh the social participation controls from the stored record, leaving switches the user has touched alone.
     */
    private fun refreshSocialControls() {
        try {
            val participation = ESApp.getInstance().daoSession.socialParticipationDao.queryBuilder()
                .where(SocialParticipationDao.Properties.EventId.eq(event?.id))
                .unique()
            // With no record the controls keep their current state and only an error is logged.
            if (participation != null) {
                binding.modal.socialParticipationCheckbox.setImageResource(if (participation.isApproved == true) R.drawable.profile_progress_done else R.drawable.profile_progress_incomplete)

                if (!hasTouchedDirectorySwitch) {
                    binding.modal.directorySwitch.silentlySetChecked(participation.directoryOption == true)
                } else {
                    Timber.v("Directory switch has been touched by the user, so leaving it alone")
                }

                if (!hasTouchedShowEmailSwitch) {
                    binding.modal.showEmailSwitch.silentlySetChecked(participation.showEmail == true)
                } else {
                    Timber.v("Email privacy switch has been touched by the user, so leaving it alone")
                }

                if (!hasTouchedMessagingSwitch) {
                    binding.modal.messagingSwitch.silentlySetChecked(participation.messagingOption == true)
                } else {
                    Timber.v("Messaging switch has been touched by the user, so leaving it alone")
                }

            } else {
                Timber.e("Unable to set social participation preferences: no SocialParticipation record exists.")
            }
        } catch (e: DaoException) {
            Timber.e(e, "Unable to set directory preference: SocialParticipation record was not unique. Deleting all SocialParticipation records for this event.")
            ESApp.getInstance().daoSession.socialParticipationDao.queryBuilder()
                .where(SocialParticipationDao.Properties.EventId.eq(event?.id))
                .buildDelete()
                .forCurrentThread()
                .executeDeleteWithoutDetachingEntities()
        }
    }

    /**
     * Sets hasFinishedLoading before touching the views, so the continue button and onPause both
     * see the load as done.
     */
    private fun showLoadComplete() {
        hasFinishedLoading = true

        Extensions.makeInvisible(binding.modal.loadingSpinner)
        Extensions.show(binding.modal.loadingComplete)
        // The bar is switched to determinate and filled as 100 of 100, replacing any page-based
        // max set by the progress receiver.
        binding.modal.progress.isIndeterminate = false
        binding.modal.progress.max = 100
        binding.modal.progress.progress = 100
        binding.modal.loadingLabel.setText(R.string.EventLoaderComplete)
        Extensions.show(binding.modal.continueButton)

        // The continue button starts 100dp below its place and slides up to 0 over 750 ms.
        val animateDistancePx = Tools.convertDipsIntoPx(this, 100).toFloat()
        binding.modal.continueButton.translationY = animateDistancePx
        val transYAnim: ObjectAnimator = ObjectAnimator.ofFloat(
            binding.modal.continueButton,
            "translationY", animateDistancePx, 0f
        )
        transYAnim.interpolator = FastOutSlowInInterpolator()
        transYAnim.duration = 750
        transYAnim.start()
    }

    /**
     * On success, EventDetailsLoaded = true marks only the details step: it refreshes the social
     * controls for a logged-in user and leaves loading in progress. A success without that flag
     * completes the load. Failures are ignored once loading has finished.
     */
    inner class LoadCompletedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getLongExtra("EventID", 0) != eventId) {
                return
            }

            if (intent.getBooleanExtra("Success", false)) {
                if (intent.getBooleanExtra("EventDetailsLoaded", false)) {
                    if (ESAccountManager.isLoggedIn(this@EventLoaderActivity)) {
                        refreshSocialControls()
                    }
                } else {
                    showLoadComplete()
                }
            } else if (!hasFinishedLoading) {
                val reason = intent.getStringExtra("Reason")
                // LoginRequired opens the login chooser with the RestrictedEvent message and
                // finishes this screen.
                if (reason == "LoginRequired") {
                    Timber.d("User needs to log in!")
                    val loginChooser =
                        Intent(
                            this@EventLoaderActivity,
                            AccountLoginChooserActivity::class.java
                        )
                    loginChooser.putExtra("LoginMessage", "RestrictedEvent")
                    loginChooser.putExtra("EventID", eventId)
                    startActivity(loginChooser)
                    finish()
                } else if (reason == "AuthFailed") {
                    // "External" is matched ignoring case. Any other non-null value except the
                    // literal text "null" goes to email authentication; a null or "null" value
                    // does nothing here.
                    if (event?.authentication != null && event?.authentication.equals("External", ignoreCase = true)) {
                        val externalAuth = Intent(
                            this@EventLoaderActivity,
                            EventAuthExternalActivity::class.java
                        )
                        externalAuth.putExtra("EventID", eventId)
                        externalAuth.putExtra("ContextEventID", eventId)
                        startActivity(externalAuth)
                        finish()
                    } else if (event?.authentication != null && event?.authentication != "null") {
                        val emailAuth = Intent(
                            this@EventLoaderActivity,
                            EventAuthAddEmailActivity::class.java
                        )

                        //if we are already signed in with an unverified email address, prepopulate it
                        if (ESAccountManager.isLoggedIn(context)) {
                            val profile = ESAccountManager.getMyProfile(context)
                            val emailAddress = profile?.emailAddress

                            // The email field is filled only when the signed-in account has a
                            // non-blank address that is not yet verified.
                            if (profile != null && !emailAddress.isNullOrBlank() && !ESAccountManager.isEmailAddressVerified(
                                    emailAddress
                                )) {
                                emailAuth.putExtra("EmailAddress", emailAddress)
                            }
                        }

                        emailAuth.putExtra("EventID", eventId)
                        emailAuth.putExtra("ContextEventID", eventId)
                        startActivity(emailAuth)
                        finish()
                    }
                } else {
                    //show that the load failed
                    Timber.e("Event details download failed")
                    Extensions.makeInvisible(binding.modal.loadingSpinner)
                    Extensions.makeInvisible(binding.modal.loadingComplete)
                    binding.modal.progress.isIndeterminate = false
                    binding.modal.progress.max = 100
                    binding.modal.progress.progress = 0
                    binding.modal.loadingLabel.setTextColor(Color.RED)
                    Extensions.toast(
                        this@EventLoaderActivity,
                        R.string.ErrorUnableToLoadEvent,
                        Toast.LENGTH_LONG
                    )
                    binding.modal.loadingLabel.setText(R.string.EventLoaderFailed)
                    Extensions.show(binding.modal.retryButton)
                }
            }
        }
    }

    /**
     * Example: a first broadcast with 4 pages left sets totalPages to 5, giving progress 1 and
     * floor(20.0) = 20 percent. A later one with 1 page left gives progress 4, which is 80
     * percent. Broadcasts with 0 pages left change nothing; completion comes from
     * LoadCompletedReceiver.
     */
    inner class PageCompletedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getLongExtra("EventID", 0) != eventId) {
                return
            }

            // Any exception while reading the extras or updating the views is logged, and that
            // broadcast is dropped.
            try {
                val pagesLeft = intent.getIntExtra("PreloadPagesLeft", 0)
                val percentage: String

                if (pagesLeft > 0) {
                    if (totalPages == 0) {
                        totalPages = pagesLeft + 1
                    }

                    val progress = totalPages - pagesLeft

                    val percent = floor(
                        (progress.toDouble() / totalPages) * 100
                    )
                        .toInt()

                    percentage = percent.toString()
                    binding.modal.progress.isIndeterminate = false
                    // The bar counts pages rather than percent; the percentage appears only in the
                    // label, in place of the [num] token.
                    binding.modal.progress.max = totalPages
                    binding.modal.progress.progress = progress
                    binding.modal.loadingLabel.text =
                        getString(R.string.EventLoaderLoadingPercent).replace("[num]", percentage)
                }
            } catch (e: Exception) {
                Timber.e(e, "Failed to set progress indicator")
            }
        }
    }
}
