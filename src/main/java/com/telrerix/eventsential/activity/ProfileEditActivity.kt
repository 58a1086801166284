/*
 * Drives the profile edit screen. onCreate fills the form from the stored profile and wires the
 * buttons, and onResume rebuilds the email list. save copies the trimmed fields into profile and
 * then takes one of three routes: save at once when there is no photo, wait behind a loading
 * dialog while the upload URL request is still running, or upload first. A camera capture or
 * gallery pick sets imageFilePath or imageUri and the MIME type, and getImageUploadUrl then
 * requests a URL in the background. All network work runs in IO coroutines and returns to the main
 * thread through the handle…Result functions.
 */
package com.telrerix.eventsential.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.TextView
import androidx.core.content.FileProvider
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityProfileEditBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.greendao.UserProfile
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.hideKeyboard
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.ProductBranding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Edits the signed-in user's profile and photo, and lists their email addresses (each opens
 * ProfileManageEmailActivity; a new one can be added here). A chosen photo gets its upload URL at
 * once; it is uploaded on save, and the profile is saved after it.
 */
class ProfileEditActivity : BaseActivity() {
    internal lateinit var binding: ActivityProfileEditBinding
    /**
     * Loaded once in onCreate. save writes the edited fields into this same object before
     * pushProfileToAPI sends it.
     */
    internal lateinit var profile: UserProfile

    /**
     * Read from the package manager in onCreate and used only to show or hide the camera button.
     */
    internal var hasCamera = false
    /**
     * Holds a camera capture, while imageUri holds a gallery pick. onActivityResult keeps at most
     * one of them set, and either being non-null means a photo waits to be uploaded.
     */
    internal var imageFilePath: String? = null
    private var imageUri: Uri? = null
    /**
     * The file handed to the camera app. It becomes imageFilePath only when the capture returns
     * RESULT_OK.
     */
    private var pendingCameraFilePath: String? = null
    internal var imageMimeType: String? = null
    /**
     * Cleared when a new URL request starts, so a URL obtained for an earlier photo is not reused
     * for a new one.
     */
    internal var imageUploadUrl: String? = null
    /**
     * Set while a URL request is in flight. getImageUploadUrl returns early while it is set, and
     * save reads it to decide whether to wait.
     */
    internal var isRequestingImageUploadUrl = false
    /**
     * Set in save only after the names pass validation, before the route is chosen.
     */
    internal var userHasRequestedSave = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfileEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // When the account context is invalid, the screen closes before any profile or account
        // lookup.
        if (contextInvalid) {
            finish()
            return
        }
        setUpActionBar(binding.toolbar.toolbar, ProductBranding.getProductBrandingColor(this), false)

        // Without a stored profile there is nothing to edit. The return inside run leaves
        // onCreate, so profile is never read uninitialized.
        profile = ESAccountManager.getMyProfile(this) ?: run {
            Timber.e("Profile not found; finishing activity")
            finish()
            return
        }

        // FEATURE_CAMERA_ANY also counts front and external cameras, not only a rear one.
        hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        if (hasCamera) binding.camera.show() else binding.camera.hide()
        binding.camera.setOnClickListener { dispatchCamera() }
        binding.gallery.setOnClickListener { dispatchGallery() }
        binding.addEmail.setOnClickListener { v ->
            v.hideKeyboard()
            addEmail(binding.newEmail.text.toString().trim())
        }
        binding.save.setOnClickListener { v ->
            v.hideKeyboard()
            save()
        }

        binding.givenName.setText(profile.givenName)
        binding.familyName.setText(profile.familyName)
        binding.jobTitle.setText(profile.title)
        binding.organization.setText(profile.company)
        binding.website.setText(profile.websiteUrl)
        binding.phone.setText(profile.phoneNumber)
        binding.bio.setText(profile.bio)
        // A null or blank URL leaves the layout's default avatar. If getInstance returns null,
        // nothing is loaded.
        profile.displayPictureUrl?.takeIf { it.isNotBlank() }?.let {
            PicassoHttp.getInstance(this)?.load(it)?.into(binding.avatarImage)
        }

        // Account link cards for email lookup open this screen at the email addresses.
        if (intent.getStringExtra("Autoscroll") == "AutoscrollToEmails") {
            // post waits until after layout, so emailsHeader.top holds its real offset; read
            // directly in onCreate it would still be 0.
            binding.scrollView.post { binding.scrollView.smoothScrollTo(0, binding.emailsHeader.top) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so a logout made elsewhere closes this screen when it comes
        // back to the front.
        if (!ESAccountManager.isLoggedIn(this)) {
            Timber.e("Not logged in; finishing activity")
            finish()
            return
        }
        // Rebuilt on every resume, so changes made in ProfileManageEmailActivity show on return.
        showEmailAddresses()
    }

    private fun showEmailAddresses() {
        binding.emailsContainer.removeAllViews()
        val primary = ESAccountManager.getMyProfile(this)?.emailAddress
        for (email in ESAccountManager.getEmailAddresses()) {
            val isPrimary = email.emailAddress.equals(primary, ignoreCase = true)
            val row = LayoutInflater.from(this)
                .inflate(R.layout.listitem_profile_email, binding.emailsContainer, false)
            row.findViewById<TextView>(R.id.emailAddress).text = email.emailAddress
            // For example, a primary verified address shows Primary, a primary unverified one
            // shows UnverifiedPrimary, a verified secondary shows Verified, and an unverified
            // secondary shows Pending.
            row.findViewById<TextView>(R.id.emailStatus).setText(when {
                isPrimary && email.isVerified -> R.string.ProfileEmailPrimary
                isPrimary -> R.string.ProfileEmailUnverifiedPrimary
                email.isVerified -> R.string.ProfileEmailVerified
                else -> R.string.ProfileEmailPending
            })
            // The manage screen receives the address together with its primary and verified flags
            // as extras.
            row.setOnClickListener {
                startActivity(Intent(this, ProfileManageEmailActivity::class.java)
                    .putExtra("EmailAddress", email.emailAddress)
                    .putExtra("IsPrimary", isPrimary)
                    .putExtra("IsVerified", email.isVerified))
            }
            binding.emailsContainer.addView(row)
        }
    }

    /**
     * Adding an address sends it a confirmation link; it is listed as pending until confirmed.
     */
    private fun addEmail(emailAddress: String) {
        // The pattern rejects an empty string too, so a blank field stops here with the invalid
        // email message.
        if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
            toast(R.string.ErrorInvalidEmail)
            return
        }
        // Stays disabled until the request returns, so a second tap cannot send the same address
        // again meanwhile.
        binding.addEmail.isEnabled = false
        CoroutineScope(Dispatchers.IO).launch {
            val authToken = ESAccountManager.getToken(this@ProfileEditActivity, false)?.authToken
            // A missing token becomes a failed response with SC_NOT_LOGGED_IN, so it takes the
            // same failure path below without any network call.
            val response = if (authToken.isNullOrBlank()) NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
                else NetworkDelegate.addEmailAddress(this@ProfileEditActivity, authToken, emailAddress)
            withContext(Dispatchers.Main) {
                binding.addEmail.isEnabled = true
                if (response.success) {
                    // Stored locally as unverified, so the rebuilt list shows the new address as
                    // pending.
                    ESAccountManager.addEmailAddress(emailAddress, false)
                    binding.newEmail.setText("")
                    toast(getString(R.string.ProfileEditEmailAdded).replace("[email]", emailAddress))
                    showEmailAddresses()
                } else {
                    Timber.e("Failed to add email address: ${response.statusCode}")
                    toast(if (response.statusCode == Constants.SC_OFFLINE) R.string.ErrorNoConnection else R.string.ErrorProfileEmailAddFailed)
                }
            }
        }
    }

    private fun save() {
        val givenName = binding.givenName.text.toString().trim()
        val familyName = binding.familyName.text.toString().trim()
        // Both names are required. Every other field may be left empty.
        if (givenName.isEmpty() || familyName.isEmpty()) {
            toast(R.string.ErrorInvalidNameMagicLink)
            return
        }
        // profile is changed only after validation passes, so a rejected save leaves it untouched.
        profile.givenName = givenName
        profile.familyName = familyName
        profile.title = binding.jobTitle.text.toString().trim()
        profile.company = binding.organization.text.toString().trim()
        profile.websiteUrl = binding.website.text.toString().trim()
        profile.phoneNumber = binding.phone.text.toString().trim()
        profile.bio = binding.bio.text.toString().trim()

        userHasRequestedSave = true
        if (imageFilePath == null && imageUri == null) {
            saveProfileChanges()
        } else if (isRequestingImageUploadUrl) {
            // handleImageUploadUrlResult dismisses this and goes on to upload once the URL arrives.
            LoadingDialogFragment.newInstance(getString(R.string.DialogMessageUploading))
                .show(supportFragmentManager, "LoadingDialogFragment")
        } else {
            // The URL request has already finished at this point, with or without a URL.
            // uploadImage handles the case where no URL came back.
            uploadImage()
        }
    }

    /**
     * Uploads the chosen photo to the URL obtained for it; handleUploadImageResult saves the
     * profile after a successful upload. Without a photo the profile is saved as it is.
     */
    internal fun uploadImage() {
        val uploadUrl = imageUploadUrl
        // Repeats save's check because this is also reached from outside save.
        if (imageFilePath == null && imageUri == null) {
            saveProfileChanges()
            return
        }
        // A URL request that failed or never started, such as for an unrecognized MIME type,
        // leaves this null. The photo is then dropped with a failure notice and the text fields
        // are still saved.
        if (uploadUrl.isNullOrBlank()) {
            Timber.e("No image upload URL; cannot upload the photo")
            binding.avatarTextValue.setText(R.string.PhotoUploadFailed)
            toast(R.string.PhotoUploadFailed)
            saveProfileChanges()
            return
        }
        // The photo buttons are hidden while the upload runs.
        binding.avatarTextContainer.hide()
        binding.avatarUploadProgressContainer.show()
        binding.camera.hide()
        binding.gallery.hide()
        // The fields are copied into locals before the coroutine starts, so the upload uses the
        // values as they stand at this moment.
        val mimeType = imageMimeType
        val filePath = imageFilePath
        val fileUri = imageUri
        CoroutineScope(Dispatchers.IO).launch {
            sendImageUpload(uploadUrl, mimeType, filePath, fileUri)
        }
    }

    internal fun saveProfileChanges() {
        // Uses the same tag as the dialog save shows, so a lookup by that tag finds whichever one
        // is showing.
        LoadingDialogFragment.newInstance(getString(R.string.DialogMessageSavingParticipation))
            .show(supportFragmentManager, "LoadingDialogFragment")
        CoroutineScope(Dispatchers.IO).launch {
            // The push runs on IO, and its result is handled on Main, where views may be touched.
            val response = ESAccountManager.pushProfileToAPI(this@ProfileEditActivity, profile)
            withContext(Dispatchers.Main) { handleUpdateProfileResult(response) }
        }
    }

    // region Photo

    @Suppress("DEPRECATION")
    private fun dispatchCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no app can take the capture intent, the tap does nothing.
        if (intent.resolveActivity(packageManager) == null) return
        val photoFile = try {
            // createImageFile also records pendingCameraFilePath, which the camera result reads
            // back.
            createImageFile()
        } catch (ex: IOException) {
            Timber.e(ex, "Failed to create photo file on disk.")
            return
        }
        // The camera app writes to this content URI and never gets the raw file path.
        val uri = FileProvider.getUriForFile(this, ESApp.instance.packageName + ".fileprovider", photoFile)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        startActivityForResult(intent, REQUEST_CODE_CAMERA_IMAGE)
    }

    @Suppress("DEPRECATION")
    private fun dispatchGallery() {
        // The chooser lists GET_CONTENT handlers and adds the ACTION_PICK gallery as an extra
        // entry, so both document pickers and gallery apps appear.
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*")
        val chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.PhotoGalleryChooserTitle))
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(pickIntent))
        try {
            startActivityForResult(chooserIntent, REQUEST_CODE_GALLERY_IMAGE)
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to open gallery chooser activity")
            toast(R.string.ErrorUnableToOpenChooser)
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The Locale.US pattern keeps the name in ASCII digits whatever the device language.
        // createTempFile adds a random part, so two captures in the same second still get distinct
        // files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // A folder under the app's private files directory. getUriForFile only accepts paths that
        // the provider is configured to share.
        val dirPath = File(filesDir, "/images")
        if (!dirPath.exists()) {
            dirPath.mkdirs()
        }
        val image = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", dirPath)
        // Recorded before the camera opens. A cancelled capture leaves imageFilePath and imageUri
        // as they were.
        pendingCameraFilePath = image.absolutePath
        return image
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled capture or pick returns here and keeps any photo chosen earlier.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == REQUEST_CODE_CAMERA_IMAGE) {
            // If no file path was recorded, there is nothing to show or upload.
            val filePath = pendingCameraFilePath ?: return
            imageFilePath = filePath
            imageMimeType = "image/jpeg"
            // The path wins over a URI in sendImageUpload, so a leftover URI is cleared.
            imageUri = null
            binding.avatarImage.setImageURI(Uri.fromFile(File(filePath)))
            getImageUploadUrl()
        } else if (requestCode == REQUEST_CODE_GALLERY_IMAGE) {
            val result = data?.data ?: return
            imageUri = result
            imageFilePath = null
            // getType can return null. getImageUploadUrl then stops at its MIME check, and no URL
            // is requested.
            imageMimeType = contentResolver.getType(result)
            binding.avatarImage.setImageURI(result)
            getImageUploadUrl()
        }
    }

    private fun getImageUploadUrl() {
        // A pick made while a request is running does not get a request of its own.
        if (isRequestingImageUploadUrl) return
        val mimeType = imageMimeType
        // Only these three types have an extension the API accepts.
        val extension = when (mimeType?.lowercase(Locale.US)) {
            "image/jpeg" -> "jpg"
            "image/png" -> "png"
            "image/gif" -> "gif"
            else -> {
                Timber.e("Unrecognized MIME type; cannot obtain image upload URL: $mimeType")
                return
            }
        }
        imageUploadUrl = null
        isRequestingImageUploadUrl = true
        CoroutineScope(Dispatchers.IO).launch {
            val authToken = ESAccountManager.getToken(this@ProfileEditActivity, false)?.authToken
            val response = if (authToken.isNullOrBlank()) NetworkResponse(false, Constants.SC_NOT_LOGGED_IN)
                else NetworkDelegate.getProfileImageUploadUrl(this@ProfileEditActivity, authToken, extension, mimeType!!)
            withContext(Dispatchers.Main) { handleImageUploadUrlResult(response) }
        }
    }

    // endregion

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow simply finishes the screen; edits that have not been saved are dropped.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Request codes that let onActivityResult tell the camera result from the gallery result.
         */
        const val REQUEST_CODE_CAMERA_IMAGE = 1002
        const val REQUEST_CODE_GALLERY_IMAGE = 1003
    }
}
