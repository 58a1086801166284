/*
 * Shows one attendee's profile for an event, built from local greenDAO data: a directory profile
 * (looked up by user id or built from the arguments) and a roster entry (looked up by id or email
 * hash). loadDetails resets the per-person state, fills the directory and roster sections, and
 * collects contact fields in the contact* fields and contactNotesSb. It then calls setUpMenu, and
 * the menu actions reuse that state for adding to contacts, sharing, favoriting by email hash and
 * muting by user id. Details are shown only when the event's profileAccessRoleId is among the
 * cached user roles. onResume loads the participation record and runs the first load, and the
 * inner receiver reloads the profile on a matching broadcast.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AccountLoginChooserActivity
import com.telrerix.eventsential.activity.ConversationDetailActivity
import com.telrerix.eventsential.activity.HLProfileActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.FragmentSocialprofileBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.dialog.ShareFormatDialog
import com.telrerix.eventsential.export.SocialProfileExporter
import com.telrerix.eventsential.greendao.EventDirectoryEntry
import com.telrerix.eventsential.greendao.SocialParticipation
import com.telrerix.eventsential.greendao.dao.EventDirectoryEntryDao
import com.telrerix.eventsential.greendao.dao.SocialExternalIdentityDao
import com.telrerix.eventsential.greendao.dao.SocialParticipationDao
import com.telrerix.eventsential.greendao.dao.UserRoleDao
import com.telrerix.eventsential.model.ESAccountInfo
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Extensions.configureDividers
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

import java.util.HashSet

/**
 * Gets its subject from the arguments in onCreate, or from setContent when the fragment is reused
 * in tablet mode; every view update goes through the nullable binding, so the view must exist.
 */
class SocialProfileFragment : BaseFragment() {
    /**
     * Public field that other code sets directly. A value of 0 means no event: checkApprovalStatus
     * returns early, the update receiver ignores broadcasts, and the send-message path falls back
     * to the tenant id.
     */
    @JvmField
	var eventId: Long = 0
	private var scrollView: ScrollView? = null
	/**
	 * Assigned in onCreateView and cleared in onDestroyView. The binding getter throws if it is
	 * read outside that window, so loadDetails, setContent and the click handlers depend on a live
	 * view.
	 */
	private var _binding: FragmentSocialprofileBinding? = null
	private val binding get() = _binding!!
	/**
	 * Both drawables are loaded once in onActivityCreated and tinted with the branding color on
	 * every onResume.
	 */
	private var messageDrawable: Drawable? = null
	private var disclosureArrow: Drawable? = null
	/**
	 * Key for the directory profile lookup, messaging, muting and the external identity query.
	 */
	private var userId: String? = null
	/**
	 * Roster entry id; loadDetails matches it together with the event id and the "Roster" type.
	 */
	private var id: String? = null
	/**
	 * The intent* values come from the arguments. They are used only to build a stand-alone
	 * directory entry when no roster entry matches and the user id and both names are present.
	 */
	private var intentGivenName: String? = null
	private var intentFamilyName: String? = null
	private var intentTitle: String? = null
	private var intentOrg: String? = null
	private var intentPictureUrl: String? = null
	private var intentEmailHash: String? = null
	/**
	 * Taken from the directory profile first and from the roster entry only if still blank. It
	 * drives the hash-based roster lookup, the favorite state and own-profile detection.
	 */
	private var emailHash: String? = null
	/**
	 * Copied from the located profile's stub flag. When it is true, bio and contact details stay
	 * hidden even if access is granted.
	 */
	private var hideDetails = false
	private var hideSendMessageButton = false
	private var directoryProfile: EventDirectoryEntry? = null
	private var rosterEntry: EventDirectoryEntry? = null
	/**
	 * Pixel sizes read from dimension resources, cut to Int; initialsTextSize is passed to every
	 * setAvatar call.
	 */
	private var initialsTextSize = 0
	private var photoSize = 0
	/**
	 * Contact fields for the add-to-contacts and share actions. Directory values are written
	 * first, and roster values only fill fields that are still blank.
	 */
	private var contactName: String? = null
	private var contactTitle: String? = null
	private var contactCompany: String? = null
	private var contactNotes: String? = null
	/**
	 * Gathers website, social and custom-field lines during loadDetails. It is emptied at the
	 * start of each load and copied into contactNotes at the end.
	 */
	private val contactNotesSb = StringBuilder()
	private var contactEmail: String? = null
	private var contactPhone: String? = null
	/**
	 * Participation record for eventId. Null covers both "no row" and "more than one row".
	 * Messaging needs a non-null record whose isApproved is true.
	 */
	var socialParticipation: SocialParticipation? = null
	/**
	 * True until the first onResume load. Later resumes only re-tint the drawables and do not
	 * reload content.
	 */
	private var refreshContent = true
	/**
	 * Captured in onCreateOptionsMenu. Until then, the menu changes in loadDetails and setUpMenu
	 * do nothing.
	 */
	private var menu: Menu? = null
	/**
	 * Fetched lazily in loadDetails and cleared by setContent, so the next load fetches it again.
	 */
	private var accountInfo: ESAccountInfo? = null
	/**
	 * Recomputed near the end of loadDetails by matching the email hash or the user id against the
	 * stored user profile.
	 */
	private var isMyProfile = false
	/**
	 * Re-entry flag checked and set by checkApprovalStatus.
	 */
	private var isCheckingApprovalStatus = false

	/**
	 * Missing keys fall back to the Bundle defaults: null strings, 0 for EventID and false for
	 * HideSendMessageButton. setHasOptionsMenu makes the host call onCreateOptionsMenu.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		if (arguments != null) {
			id = requireArguments().getString("id")
			userId = requireArguments().getString("UserID")
			eventId = requireArguments().getLong("EventID")
			hideSendMessageButton = requireArguments().getBoolean("HideSendMessageButton")
			intentGivenName = requireArguments().getString("GivenName")
			intentFamilyName = requireArguments().getString("FamilyName")
			intentTitle = requireArguments().getString("Title")
			intentOrg = requireArguments().getString("Company")
			intentPictureUrl = requireArguments().getString("URL")
			intentEmailHash = requireArguments().getString("EmailHash")
		}
		setHasOptionsMenu(true)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		_binding = FragmentSocialprofileBinding.inflate(inflater, container, false)

		// In tablet mode the content starts invisible rather than gone, so it keeps its layout
		// space; setContent or loadDetails shows it once there is a subject.
		if (ESApp.instance.isTabletMode) {
			binding.outerContainer.makeInvisible()
		}

		return binding.root
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		val activity = activity ?: return

		// Runs after the view exists, so binding is usable here. The message icon is attached now
		// and tinted later in onResume.
		photoSize = resources.getDimension(R.dimen.detail_photo_size).toInt()
		initialsTextSize = resources.getDimension(R.dimen.detail_initials_text_size).toInt()

		messageDrawable = AppCompatResources.getDrawable(activity, R.drawable.nav_conversations)
		binding.sendMessage.setCompoundDrawablesWithIntrinsicBounds(messageDrawable, null, null, null)

		disclosureArrow = AppCompatResources.getDrawable(activity, R.drawable.ic_disclosure)
	}

	override fun onResume() {
		super.onResume()

		// Load participation information.
		try {
			// greenDAO's unique() throws when more than one row matches. The catch treats that
			// case the same as no record, which leads to an approval check further down.
			socialParticipation = ESApp.instance.daoSession.socialParticipationDao.queryBuilder()
					.where(SocialParticipationDao.Properties.EventId.eq(eventId))
					.unique()
		} catch (ex: Exception) {
			Timber.e("Social participation record was not unique!")
			socialParticipation = null
		}

		// The one disclosureArrow instance is set on all six rows, so a single color filter tints
		// every arrow. The tint runs on every resume, even when content is not reloaded.
		messageDrawable?.setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP)
		binding.sendMessage.setTextColor(getBrandingColor())

		disclosureArrow?.setColorFilter(getBrandingColor(), PorterDuff.Mode.SRC_ATOP)
		binding.profileEmailDisclosure.setImageDrawable(disclosureArrow)
		binding.profilePhoneDisclosure.setImageDrawable(disclosureArrow)
		binding.profileWebsiteDisclosure.setImageDrawable(disclosureArrow)
		binding.rosterEmailDisclosure.setImageDrawable(disclosureArrow)
		binding.rosterPhoneDisclosure.setImageDrawable(disclosureArrow)
		binding.rosterWebsiteDisclosure.setImageDrawable(disclosureArrow)

		// Content loads only on the first resume. Later changes of subject must call loadDetails
		// themselves.
		if (refreshContent) {
			loadDetails()

			// With no local participation record, a non-modal approval check starts without a
			// loading dialog.
			if (socialParticipation == null) {
				checkApprovalStatus(false)
			}

			refreshContent = false
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
		_binding = null
	}

	/**
	 * Rebuilds both profile sections for the current eventId, userId and id. It returns without
	 * touching the views when the fragment is detached or the event is not in the local database.
	 */
	fun loadDetails() {
		val activity = activity ?: return
		val event = ESApp.instance.daoSession.eventDao.load(eventId) ?: return

		if (accountInfo == null) {
			accountInfo = ESAccountManager.getAccountInfo(activity)
		}

		// Clears the per-person results, since the method runs again for refreshes and new
		// subjects. Without the removeAllViews and setLength(0) calls, identity rows and note
		// lines would pile up.
		directoryProfile = null
		rosterEntry = null
		contactNotes = null
		contactName = null
		contactTitle = null
		contactCompany = null
		contactEmail = null
		emailHash = null
		contactPhone = null

		binding.externalIdentitiesContainer.removeAllViews()
		contactNotesSb.setLength(0)

		val daoSession = ESApp.instance.daoSession

		// hideDetails is set only when a profile is found, so a miss keeps the value from the
		// previous load.
		userId?.let { userId ->
			val eventUserProfile = Tools.locateEventUserProfile(daoSession, eventId, userId)

			if (eventUserProfile != null) {
				directoryProfile = eventUserProfile.profile
				hideDetails = eventUserProfile.isStub

				if (!directoryProfile?.emailHash.isNullOrBlank()) {
					emailHash = directoryProfile?.emailHash
				}
			}
		}

		// The roster match is limited to this event and to rows of type "Roster". Its hash is used
		// only if the directory profile had none.
		if (id != null) {
			rosterEntry = daoSession.eventDirectoryEntryDao.queryBuilder()
					.where(EventDirectoryEntryDao.Properties.Id.eq(id),
							EventDirectoryEntryDao.Properties.EventId.eq(event.id),
							EventDirectoryEntryDao.Properties.Type.eq("Roster"))
					.unique()

			if (emailHash.isNullOrBlank() && rosterEntry != null && !rosterEntry?.emailHash.isNullOrBlank()) {
				emailHash = rosterEntry?.emailHash
			}
		}

		// If no roster entry was found yet and the hash is present, locate the roster entry by hash.
		if (rosterEntry == null && !emailHash.isNullOrBlank()) {
			// Fallback lookup by email hash. A query exception is logged and leaves entries null,
			// and when several rows match, the first one is used.
			var entries: List<EventDirectoryEntry>? = null

			try {
				entries = daoSession.eventDirectoryEntryDao.queryBuilder()
						.where(EventDirectoryEntryDao.Properties.EventId.eq(event.id),
								EventDirectoryEntryDao.Properties.Type.eq("Roster"),
								EventDirectoryEntryDao.Properties.EmailHash.eq(emailHash))
						.list()
			} catch (ex: Exception) {
				Timber.e(ex, "Database exception when attempting to locate roster entry")
			}

			rosterEntry = entries?.firstOrNull()
		}

		// Without a roster entry, synthesize an EventDirectoryEntry object from the passed-in data.
		if (rosterEntry == null
				&& !userId.isNullOrBlank()
				&& !intentGivenName.isNullOrBlank()
				&& !intentFamilyName.isNullOrBlank()) {
			directoryProfile = EventDirectoryEntry(
					userId,
					event.id,
					null,
					null,
					intentEmailHash,  // emailHash
					intentGivenName,  // givenName
					intentFamilyName,  // familyName
					intentTitle,  // title
					intentOrg,  // organization
					null, null,
					intentPictureUrl,  // pictureUrl
					null, null, null,
					false,
					true,
					null, null, null)
		}

		// Looked up once and passed to the header avatar. The roster avatar checks the favorite
		// state separately through the roster hash.
		val isFavorite = if (emailHash != null) ESAccountManager.isFavoriteEmailHash(emailHash!!) else false

		// Decides whether the profile's details are accessible. isMyProfile still holds the result
		// from the previous loadDetails call, and is false on the first load or after setContent.
		// Example: profileAccessRoleId "R2" with cached roles {R1, R2} gives true; with {R1} it
		// gives false and hides Add to Contacts.
		val apiCheckComplete: Boolean = when {
			isMyProfile -> true // If this user is viewing his or her own profile, fake this being true.
			event.profileAccessRoleId.isNullOrBlank() -> true // If no profile restriction is in place, fake this being true.
			else -> {
				val userRoles = HashSet<String?>()
				val userRolesList = ESApp.instance.daoSession.userRoleDao.queryBuilder()
						.where(UserRoleDao.Properties.EventId.eq(event.id))
						.list()

				for (userRole in userRolesList) {
					userRoles.add(userRole.roleId)
				}

				val userHasRequiredRole = userRoles.contains(event.profileAccessRoleId)

				// If the right role was not found in the user's cached roles, don't even bother showing the
				// "Add to Contacts" option.
				if (!userHasRequiredRole) {
					menu?.findItem(R.id.addToContacts)?.hide()
				}

				userHasRequiredRole
			}
		}

		// The header, messaging and detail views are filled only when a directory profile exists.
		if (directoryProfile != null) {
			binding.outerContainer.show()
			binding.headerContainer.show()

			// Picture choice: the directory picture first, then the roster picture. If both are
			// blank, the blank directory URL is passed, and setAvatar is still given the names and
			// initials size.
			if (rosterEntry != null) {
				if (!directoryProfile?.pictureUrl.isNullOrBlank()) {
					binding.profileAvatar.avatarLayout.setAvatar(directoryProfile?.pictureUrl, directoryProfile?.givenName, directoryProfile?.familyName, initialsTextSize, getBrandingColor(), isFavorite)
				} else if (!rosterEntry?.pictureUrl.isNullOrBlank()) {
					binding.profileAvatar.avatarLayout.setAvatar(rosterEntry?.pictureUrl, directoryProfile?.givenName, directoryProfile?.familyName, initialsTextSize, getBrandingColor(), isFavorite)
				} else {
					binding.profileAvatar.avatarLayout.setAvatar(directoryProfile?.pictureUrl, directoryProfile?.givenName, directoryProfile?.familyName, initialsTextSize, getBrandingColor(), isFavorite)
				}
			} else {
				binding.profileAvatar.avatarLayout.setAvatar(directoryProfile?.pictureUrl, directoryProfile?.givenName, directoryProfile?.familyName, initialsTextSize, getBrandingColor(), isFavorite)
			}

			// A name is shown only when both parts are non-blank. Example: "Ana" and "" hides the
			// name view and leaves contactName for the roster to fill.
			if (!directoryProfile?.givenName.isNullOrBlank() && !directoryProfile?.familyName.isNullOrBlank()) {
				val name = StringBuilder()
						.append(directoryProfile?.givenName)
						.append(" ")
						.append(directoryProfile?.familyName)
						.toString()

				binding.profileName.text = name

				try {
					// Setting the host's title is wrapped so that a failure is logged and the rest
					// of the load still runs.
					activity.title = name
				} catch (ex: Exception) {
					Timber.e(ex, "Failed to set activity title")
				}

				binding.profileName.show()

				contactName = name
			} else {
				binding.profileName.hide()
			}

			if (!directoryProfile?.title.isNullOrBlank()) {
				binding.profileTitle.showText(directoryProfile?.title)
				contactTitle = directoryProfile?.title
			} else {
				binding.profileTitle.hide()
			}

			if (!directoryProfile?.organization.isNullOrBlank()) {
				binding.profileCompany.showText(directoryProfile?.organization)
				contactCompany = directoryProfile?.organization
			} else {
				binding.profileCompany.hide()
			}

			// The button needs three things: granted access, no HideSendMessageButton argument,
			// and messagingOption set to true. The later isMyProfile check can still hide it after
			// this.
			if (apiCheckComplete
					&& !hideSendMessageButton
					&& directoryProfile?.messagingOption == true) {
				binding.sendMessage.show()
				// Checks run in this order: logged in, approved participation, not messaging
				// oneself, then a target. socialParticipation is read at click time, so a record
				// loaded after the view was built still counts.
				binding.sendMessage.setOnClickListener {
					val approvalTemp = socialParticipation

					if (!ESAccountManager.isLoggedIn(activity)) {
						val intent = Intent(activity, AccountLoginChooserActivity::class.java)
						intent.putExtra("LoginMessage", "Messaging")
						intent.putExtra("EventID", event.id)
						startActivity(intent)
					}
					// Without an approved social participation, ask the user to get approved first.
					else if (approvalTemp == null || !approvalTemp.isApproved) {
						displayApprovalPrompt()
					} else if (accountInfo != null && userId == accountInfo?.id) {
						activity.toast(R.string.ConversationUserAttemptedToSendMessageToSelf)
					} else {
						val selectedTenant = ESApp.instance.selectedOrg
						val orgId = selectedTenant?.id ?: 0L
						val intent = Intent(activity, ConversationDetailActivity::class.java)
						intent.putExtra("UserID", userId)

						// EventID takes priority over TenantID. With neither id greater than 0,
						// only an error toast is shown.
						if (eventId > 0) {
							intent.putExtra("EventID", eventId)
						} else if (orgId > 0) {
							intent.putExtra("TenantID", orgId)
						} else {
							activity.toast(R.string.ErrorFailedToSendMessage)
							return@setOnClickListener
						}

						startActivity(intent)
					}
				}
			} else {
				binding.sendMessage.hide()
			}

			// Colors the muted badge red; tapping it opens the unmute prompt as long as the
			// profile captured at load time has an id.
			ViewCompat.setBackgroundTintList(binding.muted, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.SystemRed))) // Backwards compatible
			val profile = directoryProfile
			binding.muted.setOnClickListener {
				if (!profile?.id.isNullOrBlank()) {
					displayUnmutePrompt()
				} else {
					Timber.e("User ID not found; can't unmute.")
				}
			}

			// directoryProfile was checked for null at the top of this block; the badge follows
			// the stored mute state for the profile's id.
			binding.muted.showIf(ESAccountManager.isMutedUserId(directoryProfile!!.id))

			// Only show the more details section when the profile is accessible and not a stub.
			if (apiCheckComplete && !hideDetails) {
				// Bio
				if (directoryProfile != null && !directoryProfile?.bio.isNullOrBlank() && directoryProfile?.bio != "null") {
					binding.profileBioHeader.showText(getString(R.string.SocialProfileBioHeading).replace("[name]", directoryProfile!!.givenName))
					binding.profileBio.showText(Tools.fromHtml(directoryProfile?.bio))
				} else {
					binding.profileBioHeader.hide()
					binding.profileBio.hide()
				}

				var hasContactInfo = false

				// Contact Info
				// Email
				if (directoryProfile?.hideEmail != null && !directoryProfile?.hideEmail!!) {
					if (!directoryProfile?.emailAddress.isNullOrBlank()) {
						binding.profileEmail.text = directoryProfile?.emailAddress
						// The handler reads the address from the view at click time and opens it
						// as a mailto URI. Parse or launch failures show a toast instead of
						// crashing.
						binding.profileEmailRow.setOnClickListener {
							try {
								var uri: Uri? = null

								try {
									uri = Uri.parse("mailto:" + binding.profileEmail.text)
								} catch (ex: Exception) {
									Timber.w(ex, "Unable to parse attendee's email")
								}

								if (uri != null) {
									val emailIntent = Intent(Intent.ACTION_VIEW, uri)
									startActivity(emailIntent)
								} else {
									getActivity()?.toast(R.string.ErrorUnableToLoadEmail)
								}
							} catch (ex: Exception) {
								Timber.w(ex, "Unable to open a new email message")
								getActivity()?.toast(R.string.ErrorUnableToLoadEmail)
							}
						}
						binding.profileEmailRow.show()
						hasContactInfo = true
						contactEmail = directoryProfile?.emailAddress
					} else {
						binding.profileEmailRow.hide()
					}
				} else {
					binding.profileEmailRow.hide()
				}

				// Phone
				if (apiCheckComplete) {
					if (!directoryProfile?.phoneNumber.isNullOrBlank()) {
						binding.profilePhone.text = directoryProfile?.phoneNumber
						// ACTION_DIAL opens the dialer with the number filled in and does not
						// place the call itself.
						binding.profilePhoneRow.setOnClickListener {
							var uri: Uri? = null

							try {
								uri = Uri.parse("tel:" + binding.profilePhone.text)
							} catch (ex: Exception) {
								Timber.w(ex, "Unable to parse attendee's phone number")
							}

							try {
								if (uri != null) {
									val emailIntent = Intent(Intent.ACTION_DIAL, uri)
									startActivity(emailIntent)
								} else {
									getActivity()?.toast(R.string.ErrorUnableToDialNumber)
								}
							} catch (ex: Exception) {
								Timber.w(ex, "Unable to parse attendee's phone number")
								getActivity()?.toast(R.string.ErrorUnableToDialNumber)
							}
						}
						binding.profilePhoneRow.show()
						hasContactInfo = true
						contactPhone = directoryProfile?.phoneNumber
					} else {
						binding.profilePhoneRow.hide()
					}
				} else {
					binding.profilePhoneRow.hide()
				}

				// Website
				if (apiCheckComplete) {
					if (!directoryProfile?.websiteUrl.isNullOrBlank()) {
						binding.profileWebsite.text = directoryProfile?.websiteUrl
						binding.profileWebsiteRow.setOnClickListener {
							try {
								var url = binding.profileWebsite.text.toString()

								if (!url.startsWith("http")) {
									url = "http://$url"
								}

								var uri: Uri? = null

								try {
									uri = Uri.parse(url)
								} catch (ex: Exception) {
									Timber.w(ex, "Unable to parse attendee's website")
								}

								if (uri != null) {
									val testIntent = Intent(Intent.ACTION_VIEW, uri)
									startActivity(testIntent)
								} else {
									getActivity()?.toast(R.string.ErrorUnableToLoadURL)
								}
							} catch (ex: Exception) {
								Timber.w(ex, "Unable to open attendee's website")
								getActivity()?.toast(R.string.ErrorUnableToLoadURL)
							}
						}
						binding.profileWebsiteRow.show()
						hasContactInfo = true
						// Websites are not a field of the contact insert, so they go into the
						// notes.
						contactNotesSb
								.append(activity.getString(R.string.SocialProfileWebsite))
								.append(": ")
								.append(directoryProfile?.websiteUrl)
								.append("\n")
					} else {
						binding.profileWebsiteRow.hide()
					}
				} else {
					binding.profileWebsiteRow.hide()
				}

				// External identities
				val identities = ESApp.instance.daoSession.socialExternalIdentityDao.queryBuilder()
						.where(SocialExternalIdentityDao.Properties.UserId.eq(userId),
								SocialExternalIdentityDao.Properties.EventId.eq(event.id))
						.orderDesc(SocialExternalIdentityDao.Properties.Provider)
						.orderAsc(SocialExternalIdentityDao.Properties.Name)
						.list()

				if (apiCheckComplete && identities.size > 0) {
					val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

					for (identity in identities) {
						val layout = inflater.inflate(R.layout.listitem_socialprofile_item, binding.headerContainer, false) as RelativeLayout
						val labelText: TextView = layout.findViewById(R.id.label)
						val text: TextView = layout.findViewById(R.id.text)
						val disclosure: ImageView = layout.findViewById(R.id.disclosure)

						labelText.showText(identity.name)

						// Twitter values get an "@" unless they already start with one; for
						// example "handle" becomes "@handle".
						val value = if (identity.source.equals("Twitter", true) && !identity.value.startsWith("@")) {
							"@" + identity.value
						} else {
							identity.value
						}

						text.text = value
						disclosure.setImageDrawable(disclosureArrow)

						// The click action depends on the source, compared case-insensitively. The
						// first source opens an in-app profile screen with the stored key and
						// provider. Twitter, Facebook and LinkedIn open the stored URL in a
						// browser. Any other source gets a row that does nothing when tapped.
						if (identity.source != null) {
							if (identity.source.equals("HigherLogic", true)) {
								layout.setOnClickListener {
									val key = it.getTag(R.id.key) as String
									val provider = it.getTag(R.id.provider) as String
									val intent = Intent(getActivity(), HLProfileActivity::class.java)
									intent.putExtra("ContactKey", key)
									intent.putExtra("Provider", provider)
									startActivity(intent)
								}
							} else if (identity.source.equals("Twitter", true)) {
								// The Twitter note uses the displayed handle, while the Facebook
								// and LinkedIn notes use the stored URL.
								contactNotesSb
										.append(activity.getString(R.string.SocialProfileTwitter))
										.append(": ")
										.append(text.text)
										.append("\n")

								layout.setOnClickListener {
									try {
										val urlTemp = it.getTag(R.id.url) as String
										val uri = Uri.parse(urlTemp)

										if (uri != null) {
											val testIntent = Intent(Intent.ACTION_VIEW, uri)
											startActivity(testIntent)
										} else {
											getActivity()?.toast(R.string.ErrorUnableToLoadProfile)
										}
									} catch (ex: Exception) {
										Timber.e(ex, "Failed to open Twitter profile")
										getActivity()?.toast(R.string.ErrorUnableToLoadProfile)
									}
								}
							} else if (identity.source.equals("Facebook", true)) {
								contactNotesSb
										.append(activity.getString(R.string.SocialProfileFacebook))
										.append(": ")
										.append(identity.url)
										.append("\n")

								layout.setOnClickListener {
									try {
										val urlTemp = it.getTag(R.id.url) as String
										val uri = Uri.parse(urlTemp)

										if (uri != null) {
											val testIntent = Intent(Intent.ACTION_VIEW, uri)
											startActivity(testIntent)
										} else {
											getActivity()?.toast(R.string.ErrorUnableToLoadProfile)
										}
									} catch (ex: Exception) {
										Timber.e(ex, "Failed to open Facebook profile")
										getActivity()?.toast(R.string.ErrorUnableToLoadProfile)
									}
								}
							} else if (identity.source.equals("LinkedIn", true)) {
								contactNotesSb
										.append(activity.getString(R.string.SocialProfileLinkedIn))
										.append(": ")
										.append(identity.url)
										.append("\n")

								layout.setOnClickListener {
									try {
										val urlTemp = it.getTag(R.id.url) as String
										val uri = Uri.parse(urlTemp)

										if (uri != null) {
											val testIntent = Intent(Intent.ACTION_VIEW, uri)
											startActivity(testIntent)
										} else {
											getActivity()?.toast(R.string.ErrorUnableToLoadProfile)
										}
									} catch (ex: Exception) {
										Timber.e(ex, "Failed to open LinkedIn profile")
										getActivity()?.toast(R.string.ErrorUnableToLoadProfile)
									}
								}
							}
						}

						// The listeners above read these tags at click time, so setting them after
						// the listeners is enough.
						layout.isFocusable = true
						layout.setTag(R.id.key, identity.key)
						layout.setTag(R.id.provider, identity.provider)
						layout.setTag(R.id.url, identity.url)
						binding.externalIdentitiesContainer.addView(layout)

						// Any identity row counts as contact info, so the contact section header
						// appears even when email, phone and website are all absent.
						hasContactInfo = true
					}

					binding.externalIdentitiesContainer.show()
					binding.externalIdentitiesContainer.configureDividers()
				} else {
					binding.externalIdentitiesContainer.hide()
				}

				// The contact section appears only if at least one of email, phone, website or
				// identity rows was filled.
				if (apiCheckComplete && hasContactInfo) {
					binding.contactInfoHeader.show()
					binding.contactInfoContainer.show()
					binding.contactInfoContainer.configureDividers()
				} else {
					binding.contactInfoHeader.hide()
					binding.contactInfoContainer.hide()
				}
			} else {
				binding.profileBioHeader.hide()
				binding.profileBio.hide()
				binding.contactInfoHeader.hide()
				binding.contactInfoContainer.hide()
			}
		}

		// Without a directory profile, the whole header and detail area is hidden and only the
		// roster section can show.
		if (directoryProfile == null) {
			binding.headerContainer.hide()
			binding.profileBioHeader.hide()
			binding.profileBio.hide()
			binding.contactInfoHeader.hide()
			binding.contactInfoContainer.hide()
		}

		// The roster section shows whenever a roster entry exists. Its header divider stays
		// invisible until one of the rows below is shown.
		if (rosterEntry != null) {
			binding.outerContainer.show()
			binding.rosterHeader.show()
			binding.rosterHeaderDivider.makeInvisible()
			binding.rosterSection.show()

			// Only show the roster avatar if no directory entry is present.
			if (directoryProfile == null) {
				// The roster avatar would repeat the header avatar, so it appears only when there
				// is no directory profile.
				binding.rosterAvatar.avatarLayout.show()
				binding.rosterAvatar.avatarLayout.setAvatar(rosterEntry?.pictureUrl, rosterEntry?.givenName, rosterEntry?.familyName, initialsTextSize, getBrandingColor(), ESAccountManager.isFavoriteEmailHash(rosterEntry?.emailHash))
			} else {
				binding.rosterAvatar.avatarLayout.hide()
			}

			val name = StringBuilder()
					.append(rosterEntry?.givenName)
					.append(" ")
					.append(rosterEntry?.familyName)
					.toString()

			binding.rosterName.text = name

			// The roster fills contact fields only when the directory profile left them blank.
			if (contactName.isNullOrBlank()) {
				contactName = name
			}

			if (!rosterEntry?.title.isNullOrBlank()) {
				binding.rosterTitle.text = rosterEntry?.title
				binding.rosterTitle.show()

				if (contactTitle.isNullOrBlank()) {
					contactTitle = rosterEntry?.title
				}
			} else {
				binding.rosterTitle.hide()
			}

			if (!rosterEntry?.organization.isNullOrBlank()) {
				binding.rosterCompany.text = rosterEntry?.organization
				binding.rosterCompany.show()

				if (contactCompany.isNullOrBlank()) {
					contactCompany = rosterEntry?.organization
				}
			} else {
				binding.rosterCompany.hide()
			}

			// Email
			if (apiCheckComplete
					&& rosterEntry?.hideEmail != null && !rosterEntry?.hideEmail!!) {
				if (!rosterEntry?.emailAddress.isNullOrBlank()) {
					binding.rosterEmail.text = rosterEntry?.emailAddress
					binding.rosterEmailRow.setOnClickListener {
						try {
							var uri: Uri? = null

							try {
								uri = Uri.parse("mailto:" + binding.rosterEmail.text)
							} catch (ex: Exception) {
								Timber.w(ex, "Unable to parse roster attendee's email")
							}

							if (uri != null) {
								val emailIntent = Intent(Intent.ACTION_VIEW, uri)
								startActivity(emailIntent)
							} else {
								getActivity()?.toast(R.string.ErrorUnableToLoadURL)
							}
						} catch (ex: Exception) {
							Timber.w(ex, "Unable to open a new email message for this roster attendee")
							getActivity()?.toast(R.string.ErrorUnableToLoadURL)
						}
					}
					binding.rosterEmailRow.show()
					binding.rosterHeaderDivider.show()

					if (contactEmail.isNullOrBlank()) {
						contactEmail = rosterEntry?.emailAddress
					}
				} else {
					binding.rosterEmailRow.hide()
				}
			} else {
				binding.rosterEmailRow.hide()
			}

			// Phone
			if (apiCheckComplete) {
				if (!rosterEntry?.phoneNumber.isNullOrBlank()) {
					binding.rosterPhone.text = rosterEntry?.phoneNumber
					binding.rosterPhoneRow.setOnClickListener {
						var uri: Uri? = null

						try {
							uri = Uri.parse("tel:" + binding.rosterPhone.text)
						} catch (ex: Exception) {
							Timber.w(ex, "Unable to parse roster attendee's phone number")
						}

						try {
							if (uri != null) {
								val emailIntent = Intent(Intent.ACTION_DIAL, uri)
								startActivity(emailIntent)
							} else {
								getActivity()?.toast(R.string.ErrorUnableToLoadURL)
							}
						} catch (ex: Exception) {
							Timber.w(ex, "Unable to parse roster attendee's phone number")
							getActivity()?.toast(R.string.ErrorUnableToLoadURL)
						}
					}
					binding.rosterPhoneRow.show()
					binding.rosterHeaderDivider.show()

					if (contactPhone.isNullOrBlank()) {
						contactPhone = rosterEntry?.phoneNumber
					}
				} else {
					binding.rosterPhoneRow.hide()
				}
			} else {
				binding.rosterPhoneRow.hide()
			}

			// Website
			if (apiCheckComplete) {
				if (!rosterEntry?.websiteUrl.isNullOrBlank()) {
					binding.rosterWebsite.text = rosterEntry?.websiteUrl
					binding.rosterWebsiteRow.setOnClickListener {
						try {
							var url = binding.rosterWebsite.text.toString()

							if (!url.startsWith("http")) {
								url = "http://$url"
							}

							var uri: Uri? = null

							try {
								uri = Uri.parse(url)
							} catch (ex: Exception) {
								Timber.w(ex, "Unable to prase roster attendee's website")
							}

							if (uri != null) {
								val testIntent = Intent(Intent.ACTION_VIEW, uri)
								startActivity(testIntent)
							} else {
								getActivity()?.toast(R.string.ErrorUnableToLoadURL)
							}
						} catch (ex: Exception) {
							Timber.w(ex, "Unable to open roster attendee's website")
							getActivity()?.toast(R.string.ErrorUnableToLoadURL)
						}
					}
					binding.rosterWebsiteRow.show()
					binding.rosterHeaderDivider.show()
					contactNotesSb
							.append(activity.getString(R.string.SocialProfileWebsite))
							.append(": ")
							.append(rosterEntry?.websiteUrl)
							.append("\n")
				} else {
					binding.rosterWebsiteRow.hide()
				}
			} else {
				binding.rosterWebsiteRow.hide()
			}

			// Custom 1
			if (apiCheckComplete) {
				// Custom values are shown under the event's own labels and added to the notes as
				// "label: value".
				if (!rosterEntry?.custom1.isNullOrBlank()) {
					binding.rosterCustom1.text = rosterEntry?.custom1
					binding.rosterCustom1Label.text = event.socialDirectoryCustom1Label
					binding.rosterCustom1Row.show()
					binding.rosterHeaderDivider.show()

					contactNotesSb
							.append(event.socialDirectoryCustom1Label)
							.append(": ")
							.append(rosterEntry?.custom1)
							.append("\n")
				} else {
					binding.rosterCustom1Row.hide()
				}
			} else {
				binding.rosterCustom1Row.hide()
			}

			// Custom 2
			if (apiCheckComplete) {
				if (!rosterEntry?.custom2.isNullOrBlank()) {
					binding.rosterCustom2.text = rosterEntry?.custom2
					binding.rosterCustom2Label.text = event.socialDirectoryCustom2Label
					binding.rosterCustom2Row.show()
					binding.rosterHeaderDivider.show()

					contactNotesSb
							.append(event.socialDirectoryCustom2Label)
							.append(": ")
							.append(rosterEntry?.custom2)
				} else {
					binding.rosterCustom2Row.hide()
				}
			} else {
				binding.rosterCustom2Row.hide()
			}

			// Runs after all row visibility is settled so that the dividers match the rows that
			// are shown.
			binding.rosterSection.configureDividers()
		}

		if (rosterEntry == null) {
			binding.rosterHeader.hide()
			binding.rosterSection.hide()
		}

		// Copies the notes gathered in this load for the contact and share actions.
		contactNotes = contactNotesSb.toString()

		// Own-profile detection, both checks case-insensitive: a matching email hash (for example
		// "AB12" and "ab12"), otherwise a matching user id. No account info or no stored profile
		// leaves it false.
		isMyProfile = false

		if (accountInfo != null) {
			val userProfile = ESApp.instance.daoSession.userProfileDao.load(accountInfo?.id)

			if (userProfile != null) {
				if (!emailHash.isNullOrBlank()
						&& !userProfile.emailHash.isNullOrBlank()
						&& emailHash.equals(userProfile.emailHash, ignoreCase = true)) {
					isMyProfile = true
				} else if (!userId.isNullOrBlank()
						&& !userProfile.id.isNullOrBlank()
						&& userId.equals(userProfile.id, ignoreCase = true)) {
					isMyProfile = true
				}
			}
		}

		// Hides the button in two cases: access is denied, or the viewer is looking at their own
		// profile. The second check uses the freshly computed isMyProfile.
		if (!apiCheckComplete || isMyProfile) {
			binding.sendMessage.hide()
		}

		// When access is denied, the message differs for signed-in and signed-out users.
		if (!apiCheckComplete) {
			binding.accessDeniedContainer.show()

			if (ESAccountManager.isLoggedIn(ESApp.instance)) {
				binding.accessDenied.largeText.text = getString(R.string.AccessDeniedProfile)
			} else {
				binding.accessDenied.largeText.text = getString(R.string.AccessDeniedProfileNotLoggedIn)
			}
		}

		// Runs last, so the menu reflects the email hash and isMyProfile computed in this load.
		setUpMenu()
	}

	/**
	 * Saves the mute flag under the directory profile's id together with "given family" as the
	 * display name. It then syncs the badge and the menu item's icon and title. Without a profile
	 * id it only logs.
	 */
	private fun setMuteStatus(status: Boolean) {
		val userId = directoryProfile?.id

		if (!userId.isNullOrBlank()) {
			ESAccountManager.setIsMuted(userId, directoryProfile?.givenName + ' ' + directoryProfile?.familyName, status)
			binding.muted.showIf(status)

			menu?.apply {
				val menuItem = findItem(R.id.mute)

				if (menuItem != null) {
					if (status) {
						menuItem.setIcon(R.drawable.ic_action_social_unmute)
						menuItem.setTitle(R.string.MenuItemUnmuteUser)
					} else {
						menuItem.setIcon(R.drawable.ic_action_social_mute)
						menuItem.setTitle(R.string.MenuItemMuteUser)
					}
				}
			}
		} else {
			Timber.e("User ID not found; can't set mute status.")
		}
	}

	/**
	 * Shows a confirm dialog under the tag "YesNoDialogFragment". Both buttons find that tag again
	 * to dismiss the dialog, and only the positive one mutes.
	 */
	private fun displayMutePrompt() {
		val fm = fragmentManager

		if (fm != null) {
			val dialog = MultiButtonDialogFragment.newInstance()
			val args = Bundle()
			args.putInt("iconId", 0)
			args.putString("title", getString(R.string.SocialProfileMuteDialogTitle))
			args.putString("message", getString(R.string.SocialProfileMuteDialogMessage))
			args.putString("yesButtonText", getString(R.string.SocialProfileMuteDialogYesButton))
			args.putString("noButtonText", getString(R.string.Cancel))
			dialog.arguments = args

			dialog.setListener(object : MultiButtonDialogFragmentListener {
				override fun onPositiveActionSelected() {
					try {
						val fm = fragmentManager
						val frag = fm?.findFragmentByTag("YesNoDialogFragment")

						if (frag != null) {
							val newFragment = frag as MultiButtonDialogFragment
							newFragment.dismiss()
						}
					} catch (ex: Exception) {
						Timber.w("Could not close dialog fragment")
					}

					setMuteStatus(true)
				}

				override fun onNegativeActionSelected() {
					try {
						val fm = fragmentManager
						val frag = fm?.findFragmentByTag("YesNoDialogFragment")

						if (frag != null) {
							val newFragment = frag as MultiButtonDialogFragment
							newFragment.dismiss()
						}
					} catch (ex: Exception) {
						Timber.w("Could not close dialog fragment")
					}
				}

				override fun onNeutralActionSelected() {}
			})

			dialog.show(fm, "YesNoDialogFragment")
		}
	}

	/**
	 * Mirror of displayMutePrompt; the positive button calls setMuteStatus(false).
	 */
	private fun displayUnmutePrompt() {
		val fm = fragmentManager

		if (fm != null) {
			val dialog = MultiButtonDialogFragment.newInstance()
			val args = Bundle()
			args.putInt("iconId", 0)
			args.putString("title", getString(R.string.SocialProfileUnmuteDialogTitle))
			args.putString("message", getString(R.string.SocialProfileUnmuteDialogMessage))
			args.putString("yesButtonText", getString(R.string.SocialProfileUnmuteDialogYesButton))
			args.putString("noButtonText", getString(R.string.Cancel))
			dialog.arguments = args

			dialog.setListener(object : MultiButtonDialogFragmentListener {
				override fun onPositiveActionSelected() {
					try {
						val fm = fragmentManager
						val frag = fm?.findFragmentByTag("YesNoDialogFragment")

						if (frag != null) {
							val newFragment = frag as MultiButtonDialogFragment
							newFragment.dismiss()
						}
					} catch (ex: Exception) {
						Timber.w("Could not close dialog fragment")
					}

					setMuteStatus(false)
				}

				override fun onNegativeActionSelected() {
					try {
						val fm = fragmentManager
						val frag = fm?.findFragmentByTag("YesNoDialogFragment")

						if (frag != null) {
							val newFragment = frag as MultiButtonDialogFragment
							newFragment.dismiss()
						}
					} catch (ex: Exception) {
						Timber.w("Could not close dialog fragment")
					}
				}

				override fun onNeutralActionSelected() {}
			})

			dialog.show(fm, "YesNoDialogFragment")
		}
	}

	/**
	 * OK does nothing further; the check-status button starts a modal approval check, which shows
	 * a loading dialog.
	 */
	private fun displayApprovalPrompt() {
		val fm = fragmentManager

		if (fm != null) {
			val dialog = MultiButtonDialogFragment.newInstance()
			val args = Bundle()
			args.putInt("iconId", 0)
			args.putString("title", getString(R.string.DialogUnapprovedTitle))
			args.putString("message", getString(R.string.DialogUnapprovedMessageMessaging))
			args.putString("yesButtonText", getString(android.R.string.ok))
			args.putString("noButtonText", getString(R.string.DialogUnapprovedCheckStatus))
			dialog.arguments = args

			dialog.setListener(object : MultiButtonDialogFragmentListener {
				override fun onPositiveActionSelected() {}

				override fun onNegativeActionSelected() {
					checkApprovalStatus(true)
				}

				override fun onNeutralActionSelected() {}
			})

			dialog.show(fm, "YesNoDialogFragment")
		}
	}

	/**
	 * Returns early when the fragment is detached, eventId is 0 or the flag is set. In modal mode
	 * it shows a loading dialog, then hands the activity, this fragment and the modal flag to
	 * checkApprovalStatusAsync on an IO-dispatcher coroutine.
	 */
	private fun checkApprovalStatus(modal: Boolean) {
		val activity = activity ?: return

		if (eventId == 0L) {
			return
		}

		if (isCheckingApprovalStatus) {
			return
		}

		isCheckingApprovalStatus = true
		Timber.v("Fetching user participation status from API")

		if (modal) {
			val fm = fragmentManager

			if (fm != null) {
				val msg = getString(R.string.DialogMessageCheckingApprovalStatus)
				val dialog = LoadingDialogFragment.newInstance(msg)
				dialog.show(fm, "LoadingDialogFragment")
			}
		}

		CoroutineScope(Dispatchers.IO).launch {
			checkApprovalStatusAsync(activity, this@SocialProfileFragment, modal)
		}

		isCheckingApprovalStatus = false
	}

	/**
	 * Does nothing until both the activity and the menu exist. Favorite is hidden for one's own
	 * profile or when there is no email hash. Mute is hidden when the user is signed out, it is
	 * their own profile, the user id is blank, there is no account info, or the ids match. Add to
	 * Contacts is hidden when the required role is missing, and nothing here makes it visible
	 * again.
	 */
	private fun setUpMenu() {
		val activity = activity ?: return

		if (this.menu == null) {
			return
		}

		val menu = this.menu

		// Favorites
		if (menu != null) {
			val favoriteMenuItem = menu.findItem(R.id.favorite)

			if (favoriteMenuItem != null) {
				// Don't allow users to favorite their own profiles.
				if (!isMyProfile) {
					if (!emailHash.isNullOrBlank()) {
						favoriteMenuItem.show()
						val isFavorite = emailHash?.let { ESAccountManager.isFavoriteEmailHash(it) }

						if (isFavorite == true) {
							favoriteMenuItem.setIcon(R.drawable.ic_action_social_favorite_on)
						} else {
							favoriteMenuItem.setIcon(R.drawable.ic_action_social_favorite_off)
						}
					} else {
						favoriteMenuItem.hide()
					}
				} else {
					favoriteMenuItem.hide()
				}
			}
		}

		// Mute
		if (menu != null) {
			val muteMenuItem = menu.findItem(R.id.mute)

			if (muteMenuItem != null) {
				if (!ESAccountManager.isLoggedIn(activity)
						|| isMyProfile
						|| userId.isNullOrBlank() // Don't show the menu item if the user ID is not set.
						|| accountInfo == null
						|| userId.equals(accountInfo?.id, ignoreCase = true)) { // Prevent user's from muting themselves.
					muteMenuItem.isVisible = false
					muteMenuItem.isEnabled = false
				} else {
					muteMenuItem.isVisible = true
					muteMenuItem.isEnabled = true

					if (userId?.let { ESAccountManager.isMutedUserId(it) } == true) {
						muteMenuItem.setIcon(R.drawable.ic_action_social_unmute)
						muteMenuItem.setTitle(R.string.MenuItemUnmuteUser)
					} else {
						muteMenuItem.setIcon(R.drawable.ic_action_social_mute)
						muteMenuItem.setTitle(R.string.MenuItemMuteUser)
					}
				}
			}
		}

		// Add To Contacts
		if (menu != null) {
			val addToContactsMenuItem = menu.findItem(R.id.addToContacts)

			if (addToContactsMenuItem != null) {
				val event = ESApp.instance.daoSession.eventDao.load(eventId)

				if (event != null) {
					val userHasRequiredRole: Boolean

					if (!event.profileAccessRoleId.isNullOrBlank()) {
						val userRoles = HashSet<String?>()
						val userRolesList = ESApp.instance.daoSession.userRoleDao.queryBuilder()
								.where(UserRoleDao.Properties.EventId.eq(event.id))
								.list()

						for (userRole in userRolesList) {
							userRoles.add(userRole.roleId)
						}

						userHasRequiredRole = userRoles.contains(event.profileAccessRoleId)

						// If the right role was not found in the user's cached roles, hide the option.
						if (!userHasRequiredRole) {
							addToContactsMenuItem.isVisible = false
							addToContactsMenuItem.isEnabled = false
						}
					}
				}
			}
		}
	}

	/**
	 * Stores the menu before calling setUpMenu, so state from a load that already ran gets applied
	 * to the new menu.
	 */
	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.socialprofile, menu)
		this.menu = menu
		setUpMenu()
		super.onCreateOptionsMenu(menu, inflater)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			R.id.addToContacts -> {
				// Opens the system contact-insert screen filled with the collected fields; email
				// and phone are marked as work entries, and null fields are passed as they are.
				val intent = Intent(ContactsContract.Intents.Insert.ACTION)
				intent.type = ContactsContract.Contacts.CONTENT_TYPE
				intent.putExtra(ContactsContract.Intents.Insert.NAME, contactName)
				intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, contactTitle)
				intent.putExtra(ContactsContract.Intents.Insert.COMPANY, contactCompany)
				intent.putExtra(ContactsContract.Intents.Insert.EMAIL, contactEmail)
				intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, contactPhone)
				intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
				intent.putExtra(ContactsContract.Intents.Insert.NOTES, contactNotes)
				startActivity(intent)
				true
			}
			R.id.favorite -> {
				if (emailHash.isNullOrBlank()) {
					Timber.w("Email address is empty; unable to set favorites preference")
				} else {
					// Flips the stored favorite flag for this hash and shows the new state on the
					// icon and on both avatars. If a DirectoryFragment is registered under that
					// tag, it is asked to reload.
					val isFavorite = !ESAccountManager.isFavoriteEmailHash(emailHash!!)
					ESAccountManager.setIsFavoriteEmailHash(emailHash!!, isFavorite)

					if (isFavorite) {
						item.setIcon(R.drawable.ic_action_social_favorite_on)
					} else {
						item.setIcon(R.drawable.ic_action_social_favorite_off)
					}

					binding.profileAvatar.avatarLayout.setIsFavorite(isFavorite)
					binding.rosterAvatar.avatarLayout.setIsFavorite(isFavorite)

					val fm = fragmentManager
					val frag = fm?.findFragmentByTag("DirectoryFragment")

					if (frag is DirectoryFragment) {
						frag.loadData()
					}
				}

				true
			}
			R.id.mute -> {
				// Order of checks: blank id, then self (the account id, compared
				// case-insensitively), then the prompt that matches the current mute state.
				if (userId.isNullOrBlank()) {
					Timber.w("User ID is empty; unable to set mute preference")
				} else if (userId.equals(accountInfo?.id, ignoreCase = true)) {
					activity?.toast(R.string.SocialProfileCannotMuteSelf)
				} else {
					if (ESAccountManager.isMutedUserId(userId!!)) {
						displayUnmutePrompt()
					} else {
						displayMutePrompt()
					}
				}

				true
			}
			R.id.shareAsText -> {
				shareText(null)
				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

	/**
	 * A null format first asks the user to choose: positive means HTML and negative means plain
	 * text, and each choice calls this method again with that format. With a format set, it
	 * exports the contact fields and sends them through a share chooser.
	 */
	private fun shareText(textFormat: TextFormat?) {
		val activity = activity ?: return

		var format = textFormat

		if (format == null) {
			val fm = fragmentManager

			if (fm != null) {
				val dialog = ShareFormatDialog()
				dialog.setListener(object : MultiButtonDialogFragmentListener {
					override fun onPositiveActionSelected() {
						shareText(TextFormat.HTML)
						dialog.dismiss()
					}

					override fun onNegativeActionSelected() {
						shareText(TextFormat.PLAINTEXT)
						dialog.dismiss()
					}

					override fun onNeutralActionSelected() {}
				})

				dialog.show(fm, "YesNoDialogFragment")
			} else {
				activity.toast(R.string.ErrorFailedToExport, Toast.LENGTH_SHORT)
			}

			return
		}

		format = format!!

		val exporter = SocialProfileExporter(activity)
		val text = exporter.export(contactName, contactTitle, contactCompany, contactEmail, contactPhone, contactNotes, format, StringBuilder())

		val sendIntent = Intent()
		sendIntent.action = Intent.ACTION_SEND

		// Comparing ordinals here is the same as comparing the enum values, and it decides the
		// MIME type of the share.
		if (format.ordinal == TextFormat.HTML.ordinal) {
			sendIntent.type = "text/html"
		} else {
			sendIntent.type = "text/plain"
		}

		// Sharing only uses the fields from the last loadDetails call. A failed chooser launch is
		// logged and shown as the export-too-large toast.
		sendIntent.putExtra(Intent.EXTRA_TEXT, text.toString())

		try {
			startActivity(Intent.createChooser(sendIntent, getString(R.string.MenuItemShareAsText)))
		} catch (ex: Exception) {
			Timber.e(ex, "Failed to export social profile")
			getActivity()?.toast(R.string.ErrorExportTooLargeFatal)
		}
	}

	/**
	 * Switches the subject and clears the cached account and lookups, but does not reload. The
	 * caller must call loadDetails afterwards, and binding must exist when this runs.
	 */
	fun setContent(id: String?, userId: String?, eventId: Long) {
		this.id = id
		this.userId = userId
		this.eventId = eventId

		accountInfo = null
		isMyProfile = false
		directoryProfile = null
		rosterEntry = null

		if (ESApp.instance.isTabletMode) {
			binding.outerContainer.show()
		}

		scrollView?.scrollTo(0, 0)
	}

	/**
	 * Acts only on broadcasts whose EventID extra equals a nonzero eventId while the fragment is
	 * attached. It reloads only when Success is true and an email hash is already known.
	 */
	inner class SocialProfileUpdateReceiver : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			if (eventId == 0L || intent.getLongExtra("EventID", 0) != eventId || activity == null) {
				return
			}

			if (intent.getBooleanExtra("Success", false)) {
				if (!emailHash.isNullOrBlank()) {
					loadDetails()
				}
			}
		}
	}
}
