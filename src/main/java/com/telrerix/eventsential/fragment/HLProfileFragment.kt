/*
 * Shows one person's profile for a provider. onResume decides whether an IAM key is known: if not,
 * it fetches community details; if so, it fetches the profile. Either way the work goes to
 * HLHelper on an IO coroutine together with a reference to this fragment. parsePersonJson turns a
 * JSON profile string into an HLPerson stored in the person field, and setUpView renders that
 * field into the bound layout, building rows for emails, phones and demographics and wiring taps
 * to mail, dialer, maps and browser intents. The provider, contact key and IAM key are shared
 * fields that getProfile needs, and refreshProfile links the login prompt to the next onResume.
 */
package com.telrerix.eventsential.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.HLLoginActivity
import com.telrerix.eventsential.api.HLUserDataManager
import com.telrerix.eventsential.databinding.FragmentHlProfileBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.model.HLPerson
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.HLHelper
import com.telrerix.eventsential.util.Tools
import java.text.DateFormatSymbols
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Lifecycle order matters: onCreate reads the arguments, onCreateView inflates the binding, and
 * onResume starts any loading once the provider is known.
 */
class HLProfileFragment : BaseFragment() {

    /**
     * Backing view binding, set in onCreateView and cleared in onDestroyView; the binding getter
     * below asserts non-null, so any access outside that window throws NullPointerException.
     */
    private var _binding: FragmentHlProfileBinding? = null
    private val binding get() = _binding!!

    /**
     * Provider identifier from the "Provider" argument; onResume and getCommunityDetails stop
     * silently when it is null, and getProfile shows an error toast when it is blank.
     */
    private var provider: String? = null
    /**
     * IAM key needed by getProfile. It is filled from the auth token in onResume or from
     * HLUserDataManager's cache in getCommunityDetails, and keeps its old value when neither
     * supplies a non-blank key.
     */
    private var iamKey: String? = null
    /**
     * Contact key from the "ContactKey" argument; getProfile refuses to load when it is null or
     * blank.
     */
    private var contactKey: String? = null
    /**
     * Set by promptForHLCommunityLogin before the login screen opens, so the next onResume reloads
     * a profile that is already loaded; setUpView clears it after each render.
     */
    private var refreshProfile = false
    /**
     * Recomputed on every onResume from the stored credentials; setUpView shows the login prompt
     * only when it is false.
     */
    private var isLoggedIn = false
    /**
     * Last parsed profile, or null when none is loaded or the last parse failed; onResume treats
     * null as "fetch needed".
     */
    private var person: HLPerson? = null

    /**
     * Pixel sizes read from dimension resources on each onResume; both stay -1 until then.
     * initialsTextSize is handed to the avatar in setUpView.
     */
    private var photoSize = -1
    private var initialsTextSize = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Both arguments are optional; when either is absent the field stays null and later loads
        // bail out.
        arguments?.let {
            contactKey = it.getString("ContactKey")
            provider = it.getString("Provider")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentHlProfileBinding.inflate(inflater, container, false)
        // Tapping the login prompt opens HLLoginActivity through promptForHLCommunityLogin.
        binding.loginPrompt.setOnClickListener { promptForHLCommunityLogin() }
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // Without an attached activity or a provider nothing loads, and the login state, sizes and
        // key are left unchanged.
        val activity = activity ?: return
        val provider = provider ?: return

        isLoggedIn = HLUserDataManager.getCredentials(activity, provider).isValid

        photoSize = resources.getDimension(R.dimen.detail_photo_size).toInt()
        initialsTextSize = resources.getDimension(R.dimen.detail_initials_text_size).toInt()

        // A blank key in the token does not overwrite iamKey, so a key adopted earlier from the
        // cache survives a resume.
        val token = HLUserDataManager.getAuthToken(activity, provider)
        if (!token?.iamKey.isNullOrBlank()) {
            iamKey = token?.iamKey
        }

        // With no key yet, community details are requested, and that path may find a cached key
        // and load the profile at once. With a key, the profile is fetched only if none is loaded
        // or a refresh was requested by the login prompt. With a key, a loaded person and
        // refreshProfile false, resuming does no network work.
        if (iamKey.isNullOrBlank()) {
            getCommunityDetails()
        } else if (person == null || refreshProfile) {
            getProfile()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the view hierarchy; setUpView must not run after this,
        // because the binding getter would throw.
        _binding = null
    }

    internal fun getCommunityDetails() {
        val activity = activity ?: return
        val provider = provider ?: return

        // A cached key short-circuits the network path: the key is adopted and getProfile runs at
        // once, without the community-details dialog.
        val cachedIamKey = HLUserDataManager.getIamKeyCache(activity, provider)
        if (!cachedIamKey.isNullOrBlank()) {
            iamKey = cachedIamKey
            getProfile()
            return
        }

        // The dialog is shown under the tag "LoadingDialogFragment", the same tag getProfile uses;
        // this method does not dismiss it.
        fragmentManager?.let { fm ->
            val loadingMsg = getString(R.string.HLLoadingCommunityDetails)
            LoadingDialogFragment.newInstance(loadingMsg)
                .show(fm, "LoadingDialogFragment")
        }

        // Runs off the main thread in a fresh CoroutineScope; HLHelper receives the fragment
        // itself, which gives it access to this class's internal and public members.
        CoroutineScope(Dispatchers.IO).launch {
            HLHelper.loadCommunityDetails(activity, provider, this@HLProfileFragment)
        }
    }

    private fun getProfile() {
        val activity = activity ?: return

        // Fields are copied into locals so the checks below smart-cast them, and the coroutine
        // captures the values as they are now, unaffected by later changes to the fields.
        val provider = provider
        val iamKey = iamKey
        val contactKey = contactKey
        // Any missing input, such as a null ContactKey argument, ends with an error toast, and no
        // dialog or request is started.
        if (provider.isNullOrBlank() || iamKey.isNullOrBlank() || contactKey.isNullOrBlank()) {
            Extensions.toast(activity, R.string.ErrorUnableToLoadProfile)
            return
        }

        val msg = getString(R.string.DialogMessageLoadingProfile)
        val df  = LoadingDialogFragment.newInstance(msg)

        // The manager that showed the dialog is also passed to HLHelper.loadProfile; when it is
        // null, no dialog is shown and null is passed.
        val fragmentManager = fragmentManager
        fragmentManager?.let { df.show(it, "LoadingDialogFragment") }

        CoroutineScope(Dispatchers.IO).launch {
            HLHelper.loadProfile(
                activity, provider, iamKey, contactKey, fragmentManager, this@HLProfileFragment
            )
        }
    }

    /**
     * Renders person into the views. Because it touches the binding, it must run on the main
     * thread while the view exists. It returns without change when the activity or person is null.
     * Each list container is emptied before its rows are added, so repeated calls replace rows
     * rather than append them.
     */
    fun setUpView() {
        val activity = activity ?: return
        val person = person ?: return

        binding.outerContainer.visibility = if (this.person != null) View.VISIBLE else View.GONE
        if (this.person == null) return

        // The name falls back to "first last" only when both parts are non-null, so "A" and "B"
        // give "A B"; if either part is missing, both the name and the activity title are null.
        val name = person.displayName
            ?: if (person.firstName != null && person.lastName != null) {
                "${person.firstName} ${person.lastName}"
            } else {
                null
            }

        activity.title = name

        // The avatar gets the photo URL, the name parts for initials, the initials text size read
        // in onResume and the branding color.
        binding.avatar.avatarLayout.setAvatar(
            person.photoUrl, person.firstName, person.lastName, initialsTextSize,
            getBrandingColor(), false
        )

        binding.name.text = name
        binding.jobTitle.text = person.title
        binding.companyName.text = person.companyName

        // Email addresses
        binding.emailContainer.removeAllViews()
        var emailAddresses = person.emailAddresses
        val primaryEmail = person.primaryEmail
        // The email section is hidden only when there is no primary email and the list is null or
        // empty. Otherwise a non-blank primary email comes first, followed by every list entry,
        // with no de-duplication between the two.
        if (primaryEmail.isNullOrBlank() &&
            (emailAddresses == null || emailAddresses.isEmpty())) {
            Extensions.hide(binding.emailContainer)
        } else {
            Extensions.show(binding.emailContainer)

            if (!person.primaryEmail.isNullOrBlank()) {
                val pEmailItemLayout =
                    layoutInflater.inflate(R.layout.listitem_socialprofile_item, null) as RelativeLayout
                val textView = pEmailItemLayout.findViewById<View>(R.id.text) as? TextView
                textView?.text = person.primaryEmail
                // The row's tag carries the address, and the listener reads it from the tapped
                // view at tap time.
                pEmailItemLayout.tag = person.primaryEmail
                pEmailItemLayout.setOnClickListener {
                    try {
                        val emailIntent = Intent(Intent.ACTION_SEND)
                        emailIntent.type = "plain/text"
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(it.tag as String))
                        // startActivity throws ActivityNotFoundException when no app handles the
                        // intent; the catch turns that, or any other failure, into an
                        // ErrorMissingFeature toast.
                        startActivity(emailIntent)
                    } catch (ignored: Exception) {
                        this@HLProfileFragment.activity?.let { a ->
                            Extensions.toast(a, getString(R.string.ErrorMissingFeature), 1)
                        }
                    }
                }

                binding.emailContainer.addView(pEmailItemLayout)
                binding.emailContainer.invalidate()
            }

            // Same row layout and tap handling as the primary email; list entries are not checked
            // for blanks, so each one gets a row.
            emailAddresses?.iterator()?.forEach { address ->
                var aEmailItemLayout =
                    layoutInflater.inflate(R.layout.listitem_socialprofile_item, null) as RelativeLayout
                val textView = aEmailItemLayout.findViewById<View>(R.id.text) as? TextView
                textView?.text = address
                aEmailItemLayout.tag = address
                aEmailItemLayout.setOnClickListener {
                    try {
                        val emailIntent = Intent(Intent.ACTION_SEND)
                        emailIntent.type = "plain/text"
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(it.tag as String))
                        startActivity(emailIntent)
                    } catch (ignored: Exception) {
                        this@HLProfileFragment.activity?.let { a ->
                            Extensions.toast(a, getString(R.string.ErrorMissingFeature), 1)
                        }
                    }
                }

                binding.emailContainer.addView(aEmailItemLayout)
                binding.emailContainer.invalidate()
            }
        }

        // Phone numbers
        binding.phoneContainer.removeAllViews()
        var phoneNumbers = person.phoneNumbers
        if (phoneNumbers == null || phoneNumbers.isEmpty()) {
            Extensions.hide(binding.phoneContainer)
        } else {
            Extensions.show(binding.phoneContainer)

            phoneNumbers.iterator().forEach { phoneNumber ->
                var phoneItemLayout = layoutInflater.inflate(R.layout.listitem_socialprofile_item, null) as RelativeLayout

                val textView   = phoneItemLayout.findViewById<TextView>(R.id.text)
                val headerView = phoneItemLayout.findViewById<TextView>(R.id.header)

                textView.text = phoneNumber.number

                // The header shows the number's own label, or the generic phone string when the
                // label is blank.
                if (!phoneNumber.label.isNullOrBlank()) {
                    headerView.text = phoneNumber.label
                } else {
                    headerView.text = getString(R.string.SocialProfilePhone)
                }

                // Format phone number
                var number = phoneNumber.number ?: ""
                // Only the dialed value is reduced; the displayed text keeps its formatting.
                // Everything from the first lowercase "x" is dropped, then all non-digits are
                // removed, so "555-123-4567 x89" dials "5551234567" and "+1 555" dials "1555". An
                // uppercase "X" is not treated as an extension marker, so digits after it stay.
                var index = number.indexOf("x")
                if (index > -1) {
                    number = number.substring(0, index) // remove extension (e.g. xcell, etc.)
                }
                number = number.replace("[^\\d]".toRegex(), "")
                phoneItemLayout.tag = number.toString()
                phoneItemLayout.setOnClickListener {
                    // If parsing throws, phoneUri stays null and the tap ends in an
                    // ErrorUnableToDialNumber toast instead.
                    var phoneUri: Uri? = null
                    try {
                        phoneUri = Uri.parse("tel:" + it.tag as String)
                    } catch (ignored: Exception) { }

                    try {
                        if (phoneUri != null) {
                            // ACTION_DIAL opens the dialer with the number filled in; it does not
                            // place the call.
                            startActivity(Intent(Intent.ACTION_DIAL, phoneUri))
                        } else {
                            this@HLProfileFragment.activity?.let { a -> Extensions.toast(a, R.string.ErrorUnableToDialNumber, 1) }
                        }
                    } catch (ignored: Exception) {
                        this@HLProfileFragment.activity?.let { a -> Extensions.toast(a, R.string.ErrorMissingFeature, 1) }
                    }
                }

                binding.phoneContainer.addView(phoneItemLayout)
                binding.phoneContainer.invalidate()
            }
        }

        // Address
        val address1 = person.address1
        // The address row appears only when address1 is non-blank; without it, city, state and the
        // rest are not shown even if present.
        if (!address1.isNullOrBlank()) {
            var address = ""

            val address1 = person.address1
            if (!address1.isNullOrBlank()) {
                address += address1
            }

            val address2 = person.address2
            if (!address2.isNullOrBlank()) {
                address += "\n" + person.address2
            }

            val address3 = person.address3
            if (!address3.isNullOrBlank()) {
                address += "\n" + person.address3
            }

            val city = person.city
            val state = person.state
            val postalCode = person.postalCode
            val country = person.country
            // The locality line is added when any of city, state, postal code or country is
            // present. City is followed by ", " only if something comes after it, and state and
            // postal code each get a trailing space. City "C", state "S", postal "P" and country
            // "N" give "C, S P N"; state "S" alone gives "S ".
            if (!city.isNullOrBlank() || !state.isNullOrBlank()
                || !postalCode.isNullOrBlank() || !country.isNullOrBlank()) {
                address += "\n"
                val city = person.city
                if (!city.isNullOrBlank()) {
                    address += person.city
                    if (!state.isNullOrBlank() || !postalCode.isNullOrBlank()
                        || !country.isNullOrBlank()) {
                        address += ", "
                    }
                }
                val state = person.state
                if (!state.isNullOrBlank()) {
                    address += "${person.state} "
                }
                val postalCode = person.postalCode
                if (!postalCode.isNullOrBlank()) {
                    address += "${person.postalCode} "
                }
                val country = person.country
                if (!country.isNullOrBlank()) {
                    address += person.country
                }
            }
            binding.address.text = address
            binding.address.tag = address
            binding.addressRow.setOnClickListener {
                try {
                    val addr = it.tag as? String
                    // Each non-word character becomes one "+", so "A b\nC, D" becomes "A+b+C++D"
                    // in the maps query.
                    val safeAddr = addr?.replace("[\\W]".toRegex(), "+")
                    val addressQuery = "http://maps.google.com/maps?q=$safeAddr"

                    var addressUri: Uri? = null
                    try {
                        addressUri = Uri.parse(addressQuery)
                    } catch (ignored: Exception) { }

                    if (addressUri != null) {
                        val mapIntent = Intent(Intent.ACTION_VIEW, addressUri)
                        startActivity(mapIntent)
                    } else {
                        this@HLProfileFragment.activity?.let { a ->
                            Extensions.toast(a, getString(R.string.ErrorUnableToParseAddress), 1)
                        }
                    }
                } catch (ignored: Exception) {
                    this@HLProfileFragment.activity?.let { a ->
                        Extensions.toast(a, R.string.ErrorMissingFeature, 1)
                    }
                }
            }
            // The row is shown only after its text, tag and listener are set.
            Extensions.show(binding.addressRow)
        } else {
            Extensions.hide(binding.addressRow)
        }

        // Website
        val website = person.website
        if (!website.isNullOrBlank()) {
            binding.website.text = person.website
            binding.website.tag = person.website
            binding.websiteRow.setOnClickListener {
                try {
                    var url = it.tag as String

                    var websiteUri: Uri? = null
                    try {
                        websiteUri =
                            Uri.parse(if (url.startsWith("http")) url else "http://" + (url))
                    } catch (ignored: Exception) { }

                    if (websiteUri != null) {
                        val browserIntent = Intent(Intent.ACTION_VIEW, websiteUri)
                        startActivity(browserIntent)
                    } else {
                        this@HLProfileFragment.activity?.let { a ->
                            Extensions.toast(a, getString(R.string.ErrorUnableToLoadURL), 1)
                        }
                    }

                } catch (ignored: Exception) {
                    this@HLProfileFragment.activity?.let { a ->
                        Extensions.toast(a, getString(R.string.ErrorMissingFeature), 1)
                    }
                }
            }
            Extensions.show(binding.websiteRow)
        } else {
            Extensions.hide(binding.websiteRow)
        }

        // Bio
        val bio = person.bio
        if (!bio.isNullOrBlank()) {
            // The "[name]" placeholder in the heading string is replaced with the first name, or
            // removed when the first name is null; the bio body is rendered as HTML through
            // Tools.fromHtml.
            val text = getString(R.string.SocialProfileBioHeading).replace("[name]", person.firstName ?: "")
            Extensions.showText(binding.bioHeader, text)
            binding.bio.text = Tools.fromHtml(person.bio)
            Extensions.show(binding.bio)
        } else {
            Extensions.hide(binding.bioHeader)
            Extensions.hide(binding.bio)
        }

        // Education history
        val education = person.education
        // education and jobHistory arrive as multi-line strings built by parsePersonJson; an empty
        // string hides both the text and its header.
        if (!education.isNullOrBlank()) {
            binding.education.text = person.education
            Extensions.show(binding.education)
            Extensions.show(binding.educationHeader)
        } else {
            Extensions.hide(binding.education)
            Extensions.hide(binding.educationHeader)
        }

        // Other jobs (previous)
        val jobHistory = person.jobHistory
        if (!jobHistory.isNullOrBlank()) {
            Extensions.showText(binding.jobHistory, person.jobHistory)
            Extensions.show(binding.jobHistoryHeader)
        } else {
            Extensions.hide(binding.jobHistory)
            Extensions.hide(binding.jobHistoryHeader)
        }

        // Demographics
        val demographics = person.demographics
        // Only demographics with non-blank content get a row; the content is rendered as HTML and
        // the header shows the label.
        if (demographics != null && !demographics.isEmpty()) {
            Extensions.show(binding.demographicsContainer)
            binding.demographicsContainer.removeAllViews()
            demographics.iterator().forEach { demographic ->
                val dContent = demographic.content
                if (!dContent.isNullOrBlank()) {
                    val itemLayout = layoutInflater.inflate(R.layout.listitem_socialprofile_item, null) as RelativeLayout

                    val textView    = itemLayout.findViewById<TextView>(R.id.text)
                    val headerView  = itemLayout.findViewById<TextView>(R.id.header)
                    textView.text   = "${Tools.fromHtml(demographic.content)}"
                    Extensions.showText(headerView, demographic.label)

                    binding.demographicsContainer.addView(itemLayout)
                    binding.demographicsContainer.invalidate()
                }
            }
        }

        // Show login prompt if user is not logged in
        Extensions.showIf(binding.loginPrompt, !isLoggedIn)

        // Reset flag
        refreshProfile = false
    }

    /**
     * Builds a fresh HLPerson from a JSON profile string and assigns it to person only at the end,
     * so the field never holds a half-filled object. Null or malformed input shows
     * ErrorUnableToLoadProfile and sets person to null. It does not render; setUpView must be
     * called afterwards. It uses getString, so the fragment must be attached when it runs.
     */
    internal fun parsePersonJson(data: String?) {
        val person = HLPerson()

        // Parse response
        val peopleData = if (data != null) {
            try {
                JSONObject(data)
            } catch (e: JSONException) {
                Timber.e(e, "Error trying to parse JSON data")
                null
            }
        } else null
        if (peopleData == null) {
            activity?.let { Extensions.toast(it, getString(R.string.ErrorUnableToLoadProfile)) }
            this.person = null
            return
        }

        // Basic Info
        person.displayName = Tools.optString(peopleData, "DisplayName")
        person.firstName = Tools.optString(peopleData, "FirstName")
        person.lastName = Tools.optString(peopleData, "LastName")
        person.title = Tools.optString(peopleData, "CompanyTitle")
        person.companyName = Tools.optString(peopleData, "CompanyName")
        person.primaryEmail = Tools.optString(peopleData, "EmailAddress")
        person.website = Tools.optString(peopleData, "WebsiteUrl")

        // Default label for any phone slot whose type is null.
        var phoneLbl = getString(R.string.SocialProfilePhone)

        // Phones
        var phoneNumbers = ArrayList<HLPerson.PhoneNumber>()
        // The four fixed slots Phone1 to Phone4 are read in order, and a slot is kept only when
        // its number is non-blank. A blank Phone2 with a set Phone3 yields a two-entry list in
        // slot order. The type falls back to the default label only when Tools.optString gives
        // null.
        var phoneNumber = Tools.optString(peopleData, "Phone1")
        var phoneNumberType = Tools.optString(peopleData, "Phone1Type")
        if (phoneNumberType == null) {
            phoneNumberType = phoneLbl
        }
        if (!phoneNumber.isNullOrBlank()) {
            phoneNumbers.add(person.PhoneNumber(phoneNumber, phoneNumberType))
        }

        phoneNumber = Tools.optString(peopleData, "Phone2")
        phoneNumberType = Tools.optString(peopleData, "Phone2Type")
        if (phoneNumberType == null) {
            phoneNumberType = phoneLbl
        }
        if (!phoneNumber.isNullOrBlank()) {
            phoneNumbers.add(person.PhoneNumber(phoneNumber, phoneNumberType))
        }

        phoneNumber = Tools.optString(peopleData, "Phone3")
        phoneNumberType = Tools.optString(peopleData, "Phone3Type")
        if (phoneNumberType == null) {
            phoneNumberType = phoneLbl
        }
        if (!phoneNumber.isNullOrBlank()) {
            phoneNumbers.add(person.PhoneNumber(phoneNumber, phoneNumberType))
        }

        phoneNumber = Tools.optString(peopleData, "Phone4")
        phoneNumberType = Tools.optString(peopleData, "Phone4Type")
        if (phoneNumberType == null) {
            phoneNumberType = phoneLbl
        }
        if (!phoneNumber.isNullOrBlank()) {
            phoneNumbers.add(person.PhoneNumber(phoneNumber, phoneNumberType))
        }
        // Always a list here, possibly empty, and setUpView hides the phone section when it is
        // empty.
        person.phoneNumbers = phoneNumbers

        // Address
        val addressesArray: JSONArray? = peopleData.optJSONArray("Addresses")
        // Only the first element of Addresses is read. A missing array, an empty array, or a
        // non-object first element leaves every address field unset.
        if (addressesArray != null) {
            val jsonObject = addressesArray.optJSONObject(0)
            if (jsonObject != null) {
                person.address1 = Tools.optString(jsonObject, "Address1")
                person.address2 = Tools.optString(jsonObject, "Address2")
                person.address3 = Tools.optString(jsonObject, "Address3")
                person.city = Tools.optString(jsonObject, "City")
                person.state = Tools.optString(jsonObject, "StateProvinceCode")
                person.postalCode = Tools.optString(jsonObject, "PostalCode")
                person.country = Tools.optString(jsonObject, "CountryName")
            }
        }

        // Profile
        val profileObj: JSONObject? = peopleData.optJSONObject("Profile")
        // The bio comes from the nested Profile object's Description; without that object, bio
        // stays unset and setUpView hides the bio section.
        if (profileObj != null) {
            person.bio = Tools.optString(profileObj, "Description")
        }

        // Education
        val educationArray =
            peopleData.optJSONArray(
                "EducationEntries"
            )
        // Entries are separated by a blank line. The org.json optString returns "" for missing
        // keys, so the blank checks act as presence tests, and years equal to "0" count as absent.
        // FromYear "2010" with ToYear "2014" gives a line "2010 - 2014"; FromYear "0" with ToYear
        // "2014" gives "2014" alone.
        var education = ""
        if (educationArray != null) {
            (0 until educationArray.length()).forEach { i ->
                try {
                    // getJSONObject throws JSONException for an element that is not an object; the
                    // catch logs it and skips that entry before any separator is added.
                    val jsonObject = educationArray.getJSONObject(i)

                    var schoolName = jsonObject.optString("SchoolName")
                    var city = jsonObject.optString("City")
                    var state = jsonObject.optString("StateCode")
                    var fromYear = jsonObject.optString("FromYear")
                    var toYear = jsonObject.optString("ToYear")
                    var degree = jsonObject.optString("Degree")
                    var fieldOfStudy = jsonObject.optString("FieldOfStudy")

                    // Education: Label
                    if (i > 0) {
                        education += "\n\n"
                    }
                    if (!schoolName.isNullOrBlank()) {
                        education += schoolName
                    }
                    if (!city.isNullOrBlank()) {
                        education += "\n$city"
                        if (!state.isNullOrBlank()) {
                            education += ", $state"
                        }
                    }
                    // A single line break goes before the years when either year is present.
                    if (!fromYear.isNullOrBlank() && fromYear != "0") {
                        education += "\n"
                    } else if (!toYear.isNullOrBlank() && toYear != "0") {
                        education += "\n"
                    }
                    if (!fromYear.isNullOrBlank() && fromYear != "0") {
                        education += fromYear
                        if (!toYear.isNullOrBlank() && toYear != "0") {
                            education += " - "
                        }
                    }
                    if (!toYear.isNullOrBlank() && toYear != "0") {
                        education += toYear
                    }
                    // Degree and field of study share one line, "BS, Physics" when both are
                    // present and either one alone otherwise.
                    if (!degree.isNullOrBlank() || !fieldOfStudy.isNullOrBlank()) {
                        education += "\n"
                        if (!degree.isNullOrBlank()) {
                            education += degree
                            if (!fieldOfStudy.isNullOrBlank()) {
                                education += ", "
                            }
                        }
                        if (!fieldOfStudy.isNullOrBlank()) {
                            education += fieldOfStudy
                        }
                    }
                } catch (e: JSONException) {
                    Timber.e(
                        e,
                        "Exception caught while assembling education history"
                    )
                }
            }
        }

        // Always a string, empty when the array is missing or has nothing usable.
        person.education = education

        // Work history
        val workHistoryArray: JSONArray? =
            peopleData.optJSONArray("WorkHistory")

        // A blank-line separator is added for every index after the first, even when that entry
        // adds no text.
        var workHistory = ""
        if (workHistoryArray != null) {
            (0 until workHistoryArray.length()).forEach { i ->
                val jsonObject = workHistoryArray.optJSONObject(i)
                // optJSONObject gives null for non-object elements, which are skipped without a
                // separator.
                if (jsonObject != null) {
                    val workTitle = jsonObject.optString("Title")
                    val orgName = jsonObject.optString("OrganizationName")
                    val fromDate = jsonObject.optString("FromDate")
                    val toDate = jsonObject.optString("ToDate")
                    // FromDate and ToDate are expected to hold a four-digit year at positions 0-3
                    // and a two-digit month at 5-6; a missing or non-numeric month counts as 0.
                    // For "2015-03-01" this gives fromYear "2015" and fromMonth 3.
                    var fromYear = fromDate.take(4)
                    var toYear = toDate.take(4)
                    // When the end year is "1753", both years are cleared if the start year is
                    // also "1753"; otherwise the end year becomes the word "present", and the end
                    // month is dropped further down.
                    if (toYear == "1753") {
                        if (fromYear == "1753") {
                            toYear = ""
                            fromYear = ""
                        } else {
                            toYear = "present"
                        }
                    }
                    val fromMonth = if (fromDate.length >= 7) fromDate.substring(5, 7).toIntOrNull() ?: 0 else 0
                    val toMonth = if (toDate.length >= 7) toDate.substring(5, 7).toIntOrNull() ?: 0 else 0
                    val dateFormatSymbols = DateFormatSymbols()
                    // Months are 1-based here, so month 3 reads months[2], the default locale's
                    // third month name. A month outside the table gives an empty name.
                    var fromMonthStr = dateFormatSymbols.months.getOrNull(fromMonth - 1) ?: ""
                    var toMonthStr = dateFormatSymbols.months.getOrNull(toMonth - 1) ?: ""
                    if (i > 0) {
                        workHistory += "\n\n"
                    }
                    // An entry is written only when OrganizationName is non-empty. Title, start
                    // and end follow on their own lines, with the start as "month year" or year
                    // alone. Org "O", title "T", FromDate "2015-03-01" and ToDate "2018-06-30"
                    // give "O\nT\nMarch 2015 - June 2018" in an English locale.
                    if (orgName.isNotEmpty()) {
                        workHistory += orgName
                        if (workTitle.isNotEmpty()) {
                            workHistory += "\n$workTitle"
                        }
                        if (fromMonthStr.isNotEmpty() && fromYear.isNotEmpty()) {
                            workHistory += "\n$fromMonthStr $fromYear"
                        } else if (fromYear.isNotEmpty()) {
                            workHistory += "\n$fromYear"
                        }
                        if (toMonthStr.isNotEmpty() && toYear.isNotEmpty()) {
                            if (toYear == "present") {
                                toMonthStr = ""
                            }
                            workHistory += " - $toMonthStr $toYear"
                        } else if (toYear.isNotEmpty()) {
                            workHistory += " - $toYear"
                        }
                    }
                }
            }
        }

        person.jobHistory = workHistory

        // Photo
        var photoUrl = Tools.optString(peopleData, "LargePictureUrl")
        if (photoUrl == null) {
            photoUrl = Tools.optString(peopleData, "PictureUrl")
        }
        if (photoUrl != null) {
            person.photoUrl = if (photoUrl.startsWith("//")) "http:$photoUrl" else photoUrl
        }

        // Demographics
        val demographicsArray: JSONArray? =
            peopleData.optJSONArray(
                "Demographics"
            )
        // demographics stays unset when the array is missing; setUpView treats null the same as an
        // empty list.
        if (demographicsArray != null) {
            val demographics = ArrayList<HLPerson.Demographic>()

            (0 until demographicsArray.length()).forEach { i ->
                val demographicObj = demographicsArray.optJSONObject(i)
                if (demographicObj != null) {
                    // Each non-blank value is followed by a newline, so ["a", "", "b"] gives
                    // "a\nb\n"; the type label falls back to "" when absent.
                    val demographicValues = demographicObj.optJSONArray("Values")
                    var values = ""
                    if (demographicValues != null) {
                        (0 until demographicValues.length()).forEach { j ->
                            val value = demographicValues.optString(j)
                            if (!value.isNullOrBlank()) {
                                values += value + "\n"
                            }
                        }
                    }

                    val demographic = person.Demographic(Tools.optString(demographicObj,
                            "DemographicType") ?: "", values)

                    demographics.add(demographic)
                }
            }
            person.demographics = demographics
        }

        this.person = person
    }

    // Event listeners

    private fun promptForHLCommunityLogin() {
        if (activity == null) return
        // Set before the login activity starts, so that onResume, which runs when this fragment
        // comes back to the foreground, refetches the profile even if one is loaded and recomputes
        // isLoggedIn.
        refreshProfile = true
        Intent(activity, HLLoginActivity::class.java).apply {
            putExtra("Provider", provider)
            putExtra("AutoLinkProfile", false)
            startActivity(this)
        }
    }
}
