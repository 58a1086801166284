/*
 * Shows the signed-in user's profile: name, avatar and email with an unverified-email warning, a
 * preferences card for the selected event or organization, and one account-link card per identity
 * source of the current organization. Each resume registers a broadcast receiver, requests a
 * profile refresh and, when an organization can be resolved, fetches that organization's
 * identities on an IO coroutine and passes the result to applyOrganizationIdentities on the main
 * thread. setUpView then rebuilds the screen from the cached profile and the local greenDAO
 * tables, and the receiver reruns it whenever a broadcast reports success. Which state each
 * account-link card shows depends on the two public fetch flags and on userIdentities. Logging out
 * from the menu first counts saved session and exhibitor notes, can export them through a share
 * chooser, and asks for confirmation again when the chooser returns.
 */
package com.telrerix.eventsential.activity

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.ActivityProfileBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.LogoutWithNotesConfirmDialog
import com.telrerix.eventsential.dialog.LogoutWithNotesDialog
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.dialog.ShareFormatDialog
import com.telrerix.eventsential.export.ExhibitorExporter
import com.telrerix.eventsential.export.SessionExporter
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.IdentitySource
import com.telrerix.eventsential.greendao.OrgExternalIdentity
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.dao.ExhibitorDao
import com.telrerix.eventsential.greendao.dao.IdentitySourceDao
import com.telrerix.eventsential.greendao.dao.OrgExternalIdentityDao
import com.telrerix.eventsential.greendao.dao.SessionDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.ProductBranding
import com.telrerix.eventsential.util.SettingsManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

class ProfileActivity : BaseActivity() {
    /**
     * Assigned in onCreate before any other use; every later method reads its views through it.
     */
    private lateinit var binding: ActivityProfileBinding;

    /**
     * A single Drawable instance is shared by both disclosure image views, so the one color filter
     * applied in setUpView tints both of them.
     */
    private var disclosureDrawable: Drawable? = null

    /**
     * Public and not assigned anywhere in this class; showAccountLinkCard only reads it to decide
     * whether each card shows the retry state.
     */
    var hasFailedToFetchIdentities = false
    /**
     * Also only read here: while false, every account-link card shows just a spinner.
     */
    var hasFetchedIdentities = false
    /**
     * setUpView replaces this list on every run, and the unlink click handlers read it when the
     * button is tapped, so they see the latest contents rather than those present when the card
     * was built.
     */
    private var userIdentities = ArrayList<OrgExternalIdentity>()

    /**
     * Created in onCreate, registered in every onResume and unregistered in every onPause.
     */
    private var profileUpdateReceiver: ProfileUpdateReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Return early if Context is not valid
        if (contextInvalid) {
            // Finishes before any listener is attached, so nothing on the screen can be used.
            finish()
            return
        }

        // Must exist before onResume registers it.
        profileUpdateReceiver = ProfileUpdateReceiver()

        val toolbar = binding.toolbar.toolbar
        setUpActionBar(toolbar, ProductBranding.getProductBrandingColor(this), false)

        binding.editProfile.setOnClickListener {
            val intent = Intent(this, ProfileEditActivity::class.java);
            startActivity(intent);
        }

        binding.socialNetworks.setOnClickListener {
            val intent = Intent(this, ProfileSocialNetworksActivity::class.java);
            startActivity(intent);
        }

        binding.changePassword.setOnClickListener {
            val intent = Intent(this, ProfileChangePasswordActivity::class. java);
            startActivity(intent);
        }

        // The red session-invalidation button is only visible and wired up outside production
        // builds.
        if (ESApp.instance.isProduction) {
            binding.invalidateSession.hide()
        } else {
            binding.invalidateSession.show()
            ViewCompat.setBackgroundTintList(binding.invalidateSession, ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.SystemRed)))
            binding.invalidateSession.setOnClickListener {
                invalidateSession()
            }
        }

        // Loaded once here; setUpView reapplies the branding color filter on each rebuild.
        this.disclosureDrawable = AppCompatResources.getDrawable(this, R.drawable.ic_disclosure)
    }

    override fun onResume() {
        super.onResume();

        // Quickly exit if context is invalid
        if (contextInvalid) {
            finish()
            return
        }

        // Registered before the login check below, so an early finish still leaves onPause to pair
        // this with an unregister.
        registerReceiver(profileUpdateReceiver, IntentFilter("RD_Palermo_Profile"))

        if (!ESAccountManager.isLoggedIn(this)) {
            Timber.e("Not logged in; finishing activity");
            this.finish();
            return;
        }

        // Determine the current org, preferring the selected event's org
        val selectedEvent = ESApp.instance.selectedEvent
        // With an event selected, the event's tenant is used and selectedOrg is ignored;
        // selectedOrg is used only when there is no event.
        var selectedOrg = if (selectedEvent == null) ESApp.instance.selectedOrg else null
        if (selectedOrg == null && selectedEvent != null) {
            // Loads the event's tenant from the local database; a missing row leaves selectedOrg
            // null, and no fetch happens.
            selectedOrg = ESApp.instance.daoSession.tenantDao.load(selectedEvent.tenantId)
        }

        // Attempt to update the user's own profile w/ no callback
        ESAccountManager.updateProfile(this, null)

        // If there is an org, attempt to fetch the user's identities from it
        if (selectedOrg != null) {
            // Runs asynchronously, so setUpView below builds the cards before the result arrives;
            // they show the spinner unless the flags are already set.
            this.fetchIdentities(selectedOrg.id)
        }

        // Set up the view
        this.setUpView()
    }

    override fun onPause() {
        // unregisterReceiver throws when the receiver is not registered, for example after
        // onResume returned early on an invalid context, so the exception is logged and ignored.
        try {this.unregisterReceiver(profileUpdateReceiver)}
        catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to unregister receiver")
        }
        super.onPause()
    }

    /**
     * Called from onResume and from the broadcast receiver. It rebuilds every card from scratch,
     * so repeated calls never stack duplicates; a missing profile finishes the activity instead.
     */
    fun setUpView() {
        val profile = ESAccountManager.getMyProfile(this)
        if (profile == null) {
            Timber.e("Profile not found; finishing activity");
            this.finish();
            return;
        }

        // Determine the selected org and event
        val selectedOrg = ESApp.instance.selectedOrg;
        val selectedEvent = ESApp.instance.selectedEvent;

        // Fetch the org which provides the account link cards
        val org: Tenant? =
            if (selectedOrg != null) selectedOrg
            else if (selectedEvent != null) ESApp.instance.daoSession.tenantDao.load(selectedEvent.tenantId)
            else null

        // Set the color of the disclosure icons
        val brandingColor = ProductBranding.getProductBrandingColor(this)
        // Tints the shared drawable with the branding color; if loading failed in onCreate, the
        // disclosure icons are left unchanged.
        disclosureDrawable?.let {
            it.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            binding.editProfileDisclosure.setImageDrawable(it)
            binding.socialNetworksDisclosure.setImageDrawable(it)
        }

        // Configure the user's name, avatar, and email address
        binding.avatar.avatarLayout.setAvatar(
            profile.displayPictureUrl, profile.givenName, profile.familyName,
            resources.getDimension(R.dimen.detail_initials_text_size).toInt(),
            this.brandingColor, false);
        // Name and email come straight from the cached profile returned by ESAccountManager.
        binding.name.text = profile.name;
        binding.email.text = profile.emailAddress;

        // If any of the user's email addresses match their profile and are verified,
        //      do not show the unverified email warning
        val shouldDisplayWarning: Boolean =
            ESAccountManager.getEmailAddresses().none { anEmailAddress ->
                profile.emailAddress.equals(anEmailAddress.emailAddress, true) &&
                anEmailAddress.isVerified
            }

        // Show or hide the unverified email warning
        binding.editProfileWarning.showIf(shouldDisplayWarning)

        // Show or hide the preferences card based on the selected event or org
        showPreferencesCard(selectedEvent, selectedOrg)

        // Configure the account link cards for the org
        this.userIdentities.clear()
        // Clearing both the list and the container first keeps the cards in step with the data
        // when setUpView runs again.
        binding.accountLinkCardsContainer.removeAllViews()
        if (org != null) {

            // Fetch the org's identity sources
            val orgIdentitySources = ArrayList(
                ESApp.instance.daoSession.identitySourceDao.queryBuilder()
                    .where(IdentitySourceDao.Properties.TenantId.eq(org.id))
                    .list())

            // Fetch all cached organization identities associated with any of the sources
            this.userIdentities = ArrayList(ESApp.instance.daoSession.orgExternalIdentityDao.queryBuilder()
                .where(OrgExternalIdentityDao.Properties.SourceId.`in`(orgIdentitySources.map { it.sourceId }))
                .list())
            // Identity sources come from the org's rows, and identities are matched through those
            // sources' ids; with no sources the IN clause is empty and the list is expected to be
            // empty.
            Timber.v("Found ${this.userIdentities.size} identities")

            // Add a card for each identity source
            orgIdentitySources.forEach { orgIdentitySource ->
                showAccountLinkCard(orgIdentitySource)
            }
        }
    }

    // region Account Link Cards

    private fun showAccountLinkCard(identitySource: IdentitySource) {
        // Builds one card in one of five states: fetch failed (retry), not fetched yet (spinner),
        // linked (active identity for this source), relink (only inactive identities for this
        // source), or set up (no identity for this source). Every path adds the card to the
        // container exactly once.
        Timber.v("Showing card for identity source ${identitySource.sourceId} " +
            "(auth: ${identitySource.supportsAuthentication}, " +
            "email: ${identitySource.supportsEmailLookup})")

        // The card is inflated with attachToRoot false so it picks up the container's layout
        // params, and each branch decides for itself when to add it.
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val card = inflater.inflate(R.layout.profile_account_link_card,
            binding.accountLinkCardsContainer, false) as RelativeLayout
        val titleView = card.findViewById<TextView>(R.id.accountLinkTitle)
        val spinnerView = card.findViewById<ProgressBar>(R.id.accountLinkSpinner)
        val bodyView = card.findViewById<TextView>(R.id.accountLinkBody)
        val profilesView = card.findViewById<TextView>(R.id.accountLinkProfiles)
        val dismissButton = card.findViewById<AppCompatButton>(R.id.accountLinkDismiss)
        val setupButton = card.findViewById<AppCompatButton>(R.id.accountLinkSetUp)
        val unlinkButton = card.findViewById<AppCompatButton>(R.id.accountLinkUnlink)
        val warningView = card.findViewById<ImageView>(R.id.accountLinkWarning)

        // The setup button is tinted the brand's dark primary color whatever state follows.
        ViewCompat.setBackgroundTintList(setupButton, ColorStateList.valueOf(
            ContextCompat.getColor(this, R.color.BrandingPrimaryDark)))

        // If retrieving the user's identities failed
        if (this.hasFailedToFetchIdentities) {

            // Show retry text
            bodyView.showText(getString(R.string.ProfileEditAccountLinkFailedToFetchMessage))

            // Show & configure retry button
            setupButton.show()
            setupButton.text = getString(R.string.ProfileEditAccountLinkFailedToFetchButton)
            // Tapping retry swaps the text for a spinner and refetches for the source's whole
            // tenant, not just this source; the result arrives through
            // applyOrganizationIdentities.
            setupButton.setOnClickListener {

                // Replace the retry text w/ the spinner
                spinnerView.show()
                bodyView.hide()

                // Hide the retry button
                setupButton.hide()

                // Attempt to refetch
                this.fetchIdentities(identitySource.tenantId)
            }

            // Hide the spinner, user profiles, and unlink button
            spinnerView.hide()
            profilesView.hide()
            dismissButton.hide()
            unlinkButton.hide()
            warningView.hide()

            // Show the card
            binding.accountLinkCardsContainer.addView(card);
            return
        }

        // If we have not attempted to fetch the identities yet, show the spinner
        if (!this.hasFetchedIdentities) {
            // Only the spinner is visible until a fetch result is applied.
            spinnerView.show()
            bodyView.hide()
            profilesView.hide()
            dismissButton.hide()
            setupButton.hide()
            unlinkButton.hide()
            warningView.hide()

            // Show the card
            binding.accountLinkCardsContainer.addView(card);
            return
        }

        // If any identities have been linked to the source...
        val sourceLinked = this.userIdentities.any {
            // isActive is compared with true because it is nullable; an identity whose isActive is
            // null counts as neither linked here nor relinkable in the check further down.
            it.sourceId == identitySource.sourceId && it.isActive == true
        }
        if (sourceLinked) {

            // Configure and show the title
            val title = identitySource.profileCardTitle ?:
                getString(R.string.ProfileEditAccountLinkTitle)
            // profileCardTitle and the card descriptions are optional per source, and each falls
            // back to a string resource.
            titleView.showText(title)

            // Configure and show the body
            val body = identitySource.cardDescriptionLinked ?:
                getString(R.string.ProfileEditAccountLinkBodyActive)
            bodyView.showText(body)

            // Retrieve list of identifiers for all active cached identities
            val linkedIdentifiers = this.userIdentities
                .filter { it.isActive == true }
                .fold("") { acc, identity ->
                    acc + if (identity.linkMethod == "EmailLookup") {
                        "${identity.emailAddress}\n"
                    } else if (identity.linkMethod == "Authentication") {
                        "${identity.authIdentifier}\n"
                    } else {""}
                }

            // Show and configure the identifiers
            profilesView.showText(linkedIdentifiers.removeSuffix("\n"))

            // Show and configure the unlink button
            unlinkButton.show()
            // At tap time exactly one active identity opens the confirmation prompt; zero or
            // several open OrgIdentitiesUnlinkActivity for this source.
            unlinkButton.setOnClickListener {

                // Retrieve all active identities
                val linkedIdentities = this.userIdentities.filter {
                    it.isActive == true
                }

                // If one active identity is found, ask to unlink it
                if (linkedIdentities.size == 1) {
                    displayUnlinkPrompt(linkedIdentities.single())
                }

                // If more than one identity is found, delegate to unlink activity
                else {
                    val intent = Intent(this, OrgIdentitiesUnlinkActivity::class.java)
                    startActivity(intent.putExtra("SourceID", identitySource.sourceId))
                }
            }

            // Hide the setup button and warning icon
            setupButton.hide()
            warningView.hide()
            dismissButton.hide()

            // Save the warning status of the associated org
            SettingsManager.setOrgAccountLinkAlertStatus(
                this, identitySource.tenantId, false)
        }
        else {

            // If any identities have previously been linked to the source then attempt to
            //      relink it.
            val willRelinkSource = this.userIdentities.any {
                // Reached only when no active identity exists for this source; an inactive one
                // means the user linked it before.
                it.sourceId == identitySource.sourceId && it.isActive == false
            }
            if (willRelinkSource) {

                // Configure the view as a relink request
                titleView.showText(
                    identitySource.profileCardTitle ?: getString(R.string.ProfileEditAccountLinkTitle))
                bodyView.showText(
                    identitySource.cardDescriptionUnlinked ?:
                    getString(R.string.ProfileEditAccountLinkBodyInactiveUnlinked))
                profilesView.hide()
                unlinkButton.hide()
                setupButton.show()
                setupButton.text = getString(R.string.ProfileEditAccountLinkLinkButton)

                // Show and configure relink button
                setupButton.setOnClickListener {
                    // Relinking always goes through the email screen, whatever the source
                    // supports.
                    val intent = Intent(this, OrgIdentityRelinkEmailActivity::class.java)
                    startActivity(intent.putExtra("SourceID", identitySource.sourceId))
                }

                // Hide the alerts
                warningView.hide()
                dismissButton.hide()

                // Clear the alert status
                SettingsManager.setOrgAccountLinkAlertStatus(this,
                    identitySource.tenantId, false)
            }

            // Otherwise link the source
            else {
                titleView.showText(
                    identitySource.profileCardTitle ?: getString(R.string.ProfileEditAccountLinkTitle))

                // The default body depends on whether the source supports authentication;
                // cardDescriptionUnlinked overrides either default.
                val body = if (identitySource.supportsAuthentication == true) {
                    getString(R.string.ProfileEditAccountLinkBodyInactiveAuth)
                }
                else {
                    getString(R.string.ProfileEditAccountLinkBodyInactiveEmail)
                }
                bodyView.showText(
                    identitySource.cardDescriptionUnlinked ?: body)

                // Determine if warning should be displayed
                val hasWarning = SettingsManager.getOrgAccountLinkAlertStatus(
                    this, identitySource.tenantId)
                warningView.showIf(hasWarning)
                dismissButton.showIf(hasWarning)
                if (hasWarning) {

                    // Configure dismissal button
                    dismissButton.setOnClickListener { dismissAccountLinkWarnings() }
                }

                // Show and configure setup button
                setupButton.show()
                setupButton.setText(getString(R.string.ProfileEditAccountLinkSetUp))
                setupButton.setOnClickListener {
                    setUpIdentity(identitySource)
                }
                profilesView.hide()
                unlinkButton.hide()
            }
        }

        // Hide the spinner
        spinnerView.hide()

        // Show the card
        binding.accountLinkCardsContainer.addView(card);
    }

    /**
     * Authentication is checked first, so a source that supports both authentication and email
     * lookup opens the auth screen. Email-only sources open profile editing scrolled to the
     * emails, and a source with neither logs an error and shows a toast.
     */
    private fun setUpIdentity(identitySource: IdentitySource) {
        if (identitySource.supportsAuthentication == true) {
            val intent = Intent(this, OrgIdentityAuthActivity::class.java)
            startActivity(intent
                .putExtra("id", identitySource.sourceId)
                .putExtra("TenantID", identitySource.tenantId))
        }
        else if (identitySource.supportsEmailLookup == true) {
            val intent = Intent(this, ProfileEditActivity::class.java)
            startActivity(intent.putExtra("Autoscroll", "AutoscrollToEmails"))
        }
        // If invalid, log an error and show a descriptive toast
        else {
            Timber.e("Source ${identitySource.sourceId} does not support either " +
                "authentication or email lookup!")
            Extensions.toast(this, R.string.ProfileEditAccountLinkInvalidConfig)
        }
    }

    /**
     * Hides the card when there is neither an event nor an org. Otherwise the event takes
     * precedence over the org, and only the title, body, logo, button tint and launch extra differ
     * between the two branches.
     */
    private fun showPreferencesCard(event: Event?, org: Tenant?) {

        // If neither organization nor event...
        if (event == null && org == null) {

            // Hide the preferences card
            binding.preferencesCard.hide()
        }

        // Configure for an event...
        else if (event != null) {

            // Show the card
            binding.preferencesCard.show()

            // Show and configure the logo
            val logoUrl = event.logoUrl
            // A blank URL or the literal text "null" is treated as having no logo.
            if (logoUrl.isNullOrBlank() || logoUrl == "null") {
                binding.preferencesLogo.hide()
            }
            else {

                // Show and configure the logo
                PicassoHttp.getInstance(this)?.
                    load(logoUrl.withMaxSize(720))?.
                    into(binding.preferencesLogo);
                binding.preferencesLogo.show();
            }

            // Configure the text
            binding.preferencesTitle.text = getString(R.string.ProfileEditEventPreferencesTitle)
            binding.preferencesBody.text = getString(R.string.ProfileEditEventPreferencesBody)
            binding.preferencesManage.text = getString(R.string.ProfileEditEventPreferencesManage)

            // Configure the button
            ViewCompat.setBackgroundTintList(binding.preferencesManage,
                ColorStateList.valueOf( event.brandingColor ?:
                    ContextCompat.getColor(this, R.color.BrandingPrimaryDark)))
            binding.preferencesManage.setOnClickListener {

                // Launch the activity w/ the ID of the current event
                Intent(this, ProfilePreferencesActivity::class.java).apply {
                    // ProfilePreferencesActivity receives EventID in this branch and TenantID in
                    // the org branch below.
                    putExtra("EventID", event.id)
                }.let { intent -> startActivity(intent) }
            }
        }

        // Configure for an organization
        else if (org != null) {

            // Show the card
            binding.preferencesCard.show()

            // Show and configure the logo
            val logoUrl = org.logoUrl
            if (logoUrl.isNullOrBlank() || logoUrl == "null") {
                binding.preferencesLogo.hide()
            } else {

                // Show and configure the logo
                PicassoHttp.getInstance(this)?.
                    load(logoUrl.withMaxSize(720))?.
                    into(binding.preferencesLogo);
                binding.preferencesLogo.show();
            }

            // Configure the text
            binding.preferencesTitle.text = getString(R.string.ProfileEditOrgPreferencesTitle)
            binding.preferencesBody.text = getString(R.string.ProfileEditOrgPreferencesBody)
            binding.preferencesManage.text = getString(R.string.ProfileEditOrgPreferencesManage)

            // Configure the button
            ViewCompat.setBackgroundTintList(binding.preferencesManage,
                ColorStateList.valueOf(org.brandingColor ?:
                    ContextCompat.getColor(this, R.color.BrandingPrimaryDark)))
            binding.preferencesManage.setOnClickListener {

                // Launch the activity w/ the ID of the current org
                Intent(this, ProfilePreferencesActivity::class.java).apply {
                    putExtra("TenantID", org.id)
                }.let { intent -> startActivity(intent) }
            }
        }
    }

    /**
     * Resolves the org with selectedOrg first and the event's tenant second, and returns silently
     * if neither exists. It clears the stored alert flag and then fades out the warning icon and
     * dismiss button on each card; any exception is logged rather than thrown.
     */
    private fun dismissAccountLinkWarnings() {

        // Determine the org whose warnings are dismissed
        val selectedEvent = ESApp.instance.selectedEvent
        var org = ESApp.instance.selectedOrg
        if (org == null && selectedEvent != null) {
            org = ESApp.instance.daoSession.tenantDao.load(selectedEvent.tenantId)
        }
        if (org == null) {
            return
        }

        try {

            // Clear the warning status of the associated org
            SettingsManager.setOrgAccountLinkAlertStatus(this, org.id, false)

            // Hide account link card warnings
            if (binding.accountLinkCardsContainer.childCount == 0) {
                // With no cards there is nothing to animate once the flag has been cleared.
                return
            }

            val animatorSet = AnimatorSet()
            val animators = ArrayList<Animator>()
            for (index in 0 until binding.accountLinkCardsContainer.childCount) {
                val accountLinkCardView = binding.accountLinkCardsContainer.getChildAt(index)
                // Every card comes from the same layout, so these views exist even on cards whose
                // branch hid them.
                val warningView = accountLinkCardView.findViewById<ImageView>(R.id.accountLinkWarning)
                val dismissButton = accountLinkCardView.findViewById<AppCompatButton>(R.id.accountLinkDismiss)
                // Disabled so the fading button cannot be tapped again; it stays in the layout at
                // zero alpha until the next rebuild hides it, because the flag is now false.
                dismissButton.isEnabled = false
                animators.add(ObjectAnimator.ofFloat(warningView, View.ALPHA, 1.0f, 0.0f))
                animators.add(ObjectAnimator.ofFloat(dismissButton, View.ALPHA, 1.0f, 0.0f))
            }
            animatorSet.playTogether(animators)
            animatorSet.start()
            animatorSet.duration = 500
        } catch (exception: Exception) {
            Timber.e(exception, "Failed to dismiss account link warnings")
        }
    }

    /**
     * Performs the network request on an IO thread and hands the response and this activity to
     * applyOrganizationIdentities on the main thread.
     */
    private fun fetchIdentities(tenantId: Long) {
        CoroutineScope(Dispatchers.IO).launch {

            // Attempt to fetch the identities
            val fetchResponse = ESAccountManager.getOrganizationIdentities(this@ProfileActivity, tenantId)

            // Apply response on main thread
            withContext(Dispatchers.Main) {
                applyOrganizationIdentities(fetchResponse, this@ProfileActivity)
            }
        }
    }

    /**
     * The loading dialog is shown on the main thread before the coroutine starts. sourceActors is
     * passed through unchanged to removeOrganizationIdentities, and the response goes to
     * applyRemoveResponse on the main thread.
     */
    private fun unlinkIdentities(tenantId: Long, sourceActors: List<String>) {

        // Show a loading dialog while unlinking
        val unlinkDesc = getString(R.string.ProfileEditAccountUnlinking)
        val loadingDialogFragment = LoadingDialogFragment.newInstance(unlinkDesc)
        loadingDialogFragment.show(supportFragmentManager, "LoadingDialogFragment")

        CoroutineScope(Dispatchers.IO).launch {

            // Attempt to unlink the identity
            Timber.d("Attempting to unlink identity...")
            val unlinkResponse = ESAccountManager.removeOrganizationIdentities(this@ProfileActivity, tenantId, sourceActors)

            // Apply response on main thread
            withContext(Dispatchers.Main) {
                applyRemoveResponse(this@ProfileActivity, unlinkResponse)
            }
        }
    }

    // endregion

    // region Menu

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu);
        // Returning true makes the inflated profile_overview menu visible.
        this.menuInflater.inflate(R.menu.profile_overview, menu);
        return true;
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home arrow closes the screen; logout shows a prompt and still falls
        // through to super.
        if (item.itemId == android.R.id.home) {
            finish();
            return true;
        }
        if (item.itemId == R.id.logout) {
            displayLogoutPrompt();
        }
        return super.onOptionsItemSelected(item);
    }

    // endregion

    // region Dialogs

    private fun displayLogoutPrompt() {

        // Counts sessions and exhibitors whose notes are non-null and non-empty. For example, 2
        // session notes and 0 exhibitor notes give 2, which is greater than 0, so the notes-aware
        // dialog is shown.
        val notesQuery = ESApp.instance.daoSession.sessionDao.queryBuilder()
            .where(SessionDao.Properties.Notes.isNotNull)
            .where(SessionDao.Properties.Notes.notEq("")).count()
        val notesDetailsQuery = ESApp.instance.daoSession.exhibitorDao.queryBuilder()
            .where(ExhibitorDao.Properties.Notes.isNotNull)
            .where(ExhibitorDao.Properties.Notes.notEq("")).count()

        // If there are notes show yes/no dialog
        if (notesQuery + notesDetailsQuery > 0L) {
            val logoutDialog = LogoutWithNotesDialog.newInstance()
            val args = Bundle()
            args.putString("title", getString(R.string.DialogLogOutTitle))
            logoutDialog.arguments = args
            // Positive exports the notes first (format not chosen yet), neutral logs out without
            // exporting, and negative only closes the dialog.
            logoutDialog.setListener(object : MultiButtonDialogFragmentListener {
                override fun onPositiveActionSelected() {
                    closeDialog()
                    exportNotes(null)
                }

                override fun onNegativeActionSelected() {
                    closeDialog()
                }

                override fun onNeutralActionSelected() {
                    closeDialog()
                    logOut()
                }
            })
            // Every dialog here uses the tag "YesNoDialogFragment", which is the tag closeDialog
            // looks up.
            logoutDialog.show(supportFragmentManager, "YesNoDialogFragment")
        } else {
            val dialog = MultiButtonDialogFragment.newInstance()
            val args = Bundle()
            // The no-notes dialog passes an iconId of 0, and only its positive button logs out.
            args.putInt("iconId", 0)
            args.putString("title", getString(R.string.DialogLogOutTitle))
            args.putString("message", getString(R.string.DialogLogOutMessageNoNotes))
            args.putString("yesButtonText", getString(R.string.LogOut))
            args.putString("noButtonText", getString(R.string.Cancel))
            dialog.arguments = args
            dialog.setListener(object : MultiButtonDialogFragmentListener {
                override fun onPositiveActionSelected() {
                    closeDialog()
                    logOut()
                }

                override fun onNegativeActionSelected() {
                    closeDialog()
                }

                override fun onNeutralActionSelected() {}
            })
            dialog.show(supportFragmentManager, "YesNoDialogFragment")
        }
    }

    private fun displayUnlinkPrompt(identity: OrgExternalIdentity) {

        // Use the auth identifier if present, otherwise the email address
        var identityContext = identity.authIdentifier
        // Falls back to the email address when the auth identifier is null or empty.
        if (identityContext.isNullOrEmpty()) {
            identityContext = identity.emailAddress
        }

        val dialog = MultiButtonDialogFragment.newInstance()
        val args = Bundle()
        args.putString("title", getString(R.string.ProfileEditAccountUnlinkDialogTitle))
        args.putString("message",
            getString(R.string.ProfileEditAccountUnlinkDialogMessage).replace("[identity]", identityContext))
        args.putString("yesButtonText",
            getString(R.string.ProfileEditAccountUnlinkDialogYesButton))
        args.putString("noButtonText", getString(android.R.string.cancel))
        dialog.arguments = args
        dialog.setListener(object : MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {

                // Determine the org from which to unlink
                val selectedEvent = ESApp.instance.selectedEvent
                // Uses the same org resolution as dismissAccountLinkWarnings, and nothing happens
                // if no org is found.
                var org = ESApp.instance.selectedOrg
                if (org == null && selectedEvent != null) {
                    org = ESApp.instance.daoSession.tenantDao.load(selectedEvent.tenantId)
                }
                if (org == null) {
                    return
                }

                // The identity's own id is sent as the single source actor to remove.
                this@ProfileActivity.unlinkIdentities(org.id, listOf(identity.id))
            }

            override fun onNegativeActionSelected() {
                closeDialog()
            }

            override fun onNeutralActionSelected() {}
        })
        dialog.show(supportFragmentManager, "YesNoDialogFragment")
    }
    // endregion

    private fun exportNotes(format: TextFormat?) {
        // With a null format, a format chooser reenters this method with HTML (positive) or plain
        // text (negative). With a format, session notes are written first and exhibitor notes are
        // appended to the builder the session exporter returns, then the text is shared through a
        // chooser.
        if (format == null) {
            val dialog = ShareFormatDialog()
            dialog.setListener(object : MultiButtonDialogFragmentListener {
                override fun onPositiveActionSelected() {
                    exportNotes(TextFormat.HTML)
                }

                override fun onNegativeActionSelected() {
                    exportNotes(TextFormat.PLAINTEXT)
                }

                override fun onNeutralActionSelected() {}
            })
            dialog.show(supportFragmentManager, "YesNoDialogFragment")
        } else {
            val builder = StringBuilder()
            val sessions = ESApp.instance.daoSession.sessionDao.queryBuilder()
                .where(SessionDao.Properties.Notes.isNotNull)
                .where(SessionDao.Properties.Notes.notEq("")).list()
            val exhibitors = ESApp.instance.daoSession.exhibitorDao.queryBuilder()
                .where(ExhibitorDao.Properties.Notes.isNotNull)
                .where(ExhibitorDao.Properties.Notes.notEq("")).list()

            // Setup the Sessions Exporter
            val sessionExporter = SessionExporter(this)
            val sessionBuilder = sessionExporter.exportNotes(sessions, format, builder)

            // Setup the Exhibitor Exporter
            val exhibitorExporter = ExhibitorExporter(this)
            val notes = exhibitorExporter.exportNotes(exhibitors, format, sessionBuilder).toString()
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            // The MIME type is text/plain even when HTML format is chosen.
            sendIntent.type = "text/plain"
            sendIntent.putExtra(Intent.EXTRA_TEXT, notes)
            // Any exception from launching the chooser is logged and a toast is shown instead.
            try {
                startActivityForResult(Intent.createChooser(
                    sendIntent, getString(R.string.MenuItemShareAllNotes)), Constants.REQUEST_CODE_SHARE)
            } catch (e: Exception) {
                Timber.e(e, "Failed to export all notes")
                Extensions.toast(this, R.string.ErrorExportTooLargeFatal)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The share request code triggers a logout confirmation whatever resultCode the chooser
        // returns, so the user is asked again even after cancelling the share.
        if (requestCode == Constants.REQUEST_CODE_SHARE) {
            val confirmLogoutDialog = LogoutWithNotesConfirmDialog.newInstance()
            val args = Bundle()
            args.putString("title", getString(R.string.DialogLogOutConfirmTitle))
            confirmLogoutDialog.arguments = args
            confirmLogoutDialog.setListener(object : MultiButtonDialogFragmentListener {
                override fun onPositiveActionSelected() {
                    closeDialog()
                    logOut()
                }

                override fun onNegativeActionSelected() {
                    closeDialog()
                }

                override fun onNeutralActionSelected() {}
            })
            confirmLogoutDialog.show(supportFragmentManager, "YesNoDialogFragment")
        }
    }

    private fun closeDialog() {
        try {
            // The safe cast yields null, and nothing is dismissed, when the tagged fragment is
            // missing or is not a MultiButtonDialogFragment.
            val f: MultiButtonDialogFragment? = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as? MultiButtonDialogFragment
            f?.dismiss()
        } catch (e: Exception) {
            Timber.w("Could not close dialog fragment")
        }
    }

    /**
     * Shows a loading dialog, ends the user session on an IO thread with a fixed reason, and
     * passes the result to applyLogout on the main thread.
     */
    private fun logOut() {

        val signOutDesc = getString(R.string.DialogMessageLoggingOut)
        val loadingDialogFragment = LoadingDialogFragment.newInstance(signOutDesc)
        loadingDialogFragment.show(supportFragmentManager, "LoadingDialogFragment")

        CoroutineScope(Dispatchers.IO).launch{

            // Attempt to sign out
            val signOutResult = ESAccountManager.terminateUserSession(this@ProfileActivity,
                "User explicitly logged out from profile screen")

            // Apply on main thread
            withContext(Dispatchers.Main) {
                applyLogout(this@ProfileActivity, signOutResult)
            }
        }
    }

    private fun invalidateSession() {

        // No loading dialog is shown here. The call's return value is not used, and
        // applyInvalidateSession runs on the main thread once it finishes.
        CoroutineScope(Dispatchers.IO).launch {

            // Attempt to invalidate current user session
            ESAccountManager.invalidateSession(this@ProfileActivity,
                "Manual invalidation button")

            // Apply response on main thread
            withContext(Dispatchers.Main) {
                applyInvalidateSession(this@ProfileActivity)
            }
        }
    }

    /**
     * An inner class so it can call setUpView on the activity. A missing "Success" extra counts as
     * false, and then the view is left as it is.
     */
    inner class ProfileUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getBooleanExtra("Success", false)) {
                setUpView()
            }
        }
    }
}
