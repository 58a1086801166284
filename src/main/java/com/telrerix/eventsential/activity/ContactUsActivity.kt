/*
 * Collects a help request (type, message, name and email) and sends it, then uploads any picked
 * images and reports their file URLs back to the API. Picked images build up in attachments. send
 * validates the input and calls NetworkDelegate.sendHelpRequest on an IO coroutine, then reads a
 * help request ID and a list of upload URLs from the reply. uploadAttachments PUTs each file to
 * its URL on its own coroutine, keeps the file URL of each success, and calls notifyAPI once every
 * upload has reported back; notifyAPI then closes the screen on every path. One loading dialog,
 * tagged "LoadingDialogFragment", is shown before each network stage, while back, home and cancel
 * all lead to the same confirmation prompt.
 */
package com.telrerix.eventsential.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Bundle
import android.provider.MediaStore
import android.view.MenuItem
import android.webkit.MimeTypeMap
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityContactUsBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.UserProfile
import com.telrerix.eventsential.model.FileAttachment
import com.telrerix.eventsential.model.FileAttachmentUploadUrl
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import timber.log.Timber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ContactUsActivity
 * 
 * Activity for users to send a help request, optionally with image attachments.
 */
class ContactUsActivity : BaseActivity() {
    internal companion object {
        /**
         * Request code given to startActivityForResult in addAttachment and matched in
         * onActivityResult to recognise the picker's result.
         */
        private const val REQUEST_CODE_ADD_ATTACHMENT = 1013
    }

    /**
     * Assigned in onCreate before any click handler can run, so every later use sees an inflated
     * binding.
     */
    lateinit var binding: ActivityContactUsBinding
    
    /**
     * Read once in onCreate; when non-null, send takes the name and email from it instead of from
     * the input fields, which are then hidden.
     */
    private var profile: UserProfile? = null
    /**
     * Images picked so far, in pick order; send passes the list to the API, and entry i is later
     * paired with the upload URL at index i of the API reply.
     */
    var attachments = ArrayList<FileAttachment>()
    /**
     * Filled on the main thread by uploadAttachments with the file URL of each upload that got a
     * 2xx status; notifyAPI sends this list to the API.
     */
    var uploadedFileUrls = ArrayList<String>()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityContactUsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Initialize toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Read into a local so the same color is used for the action bar and for all the button
        // tints below.
        val brandingColor = brandingColor
        setUpActionBar(toolbar, brandingColor, true)

        // Set up heading text view
        if (ESApp.getInstance().selectedEvent != null) {
            // The heading text depends only on whether an event is selected in ESApp at the moment
            // the screen opens.
            binding.heading.showText(getString(R.string.HelpContactUsHeadingEvent))
        } else {
            binding.heading.showText(getString(R.string.HelpContactUsHeadingYearRound))
        }

        // Hide first name, last name, and contact email fields if the user has a local profile
        profile = ESAccountManager.getMyProfile(this)
        // The name and email fields are visible only when there is no local profile, matching the
        // choice send makes about where to read these values.
        binding.nameContainer.showIf(profile == null)
        binding.emailLayout.showIf(profile == null)

        // Set up attachment button
        binding.addAttachment.setOnClickListener { addAttachment() }

        // Set up send and cancel buttons
        binding.send.setOnClickListener { send() }
        binding.cancel.setOnClickListener { displayCancelPrompt() }

        // Colorize the buttons to match the branding color
        val colorStateList = ColorStateList.valueOf(brandingColor)
        // Applies the branding color as a tint to the send button's background and to each radio
        // button of the request type group.
        ViewCompat.setBackgroundTintList(binding.send, colorStateList)
        binding.typeFeedback.buttonTintList = colorStateList
        binding.typeTechnicalSupport.buttonTintList = colorStateList
        binding.typeContentError.buttonTintList = colorStateList
        binding.typeBugReport.buttonTintList = colorStateList
        binding.typeOther.buttonTintList = colorStateList
    }

    /**
     * Opens a chooser over apps that handle ACTION_GET_CONTENT for images and adds the media store
     * image picker as an extra choice; the picked URI comes back through onActivityResult under
     * REQUEST_CODE_ADD_ATTACHMENT.
     */
    private fun addAttachment() {
        // Intent for picking an image from any content provider
        val initialIntent = Intent()
        initialIntent.type = "image/*"
        initialIntent.action = Intent.ACTION_GET_CONTENT

        // Intent for picking an image from the media store
        val photoIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        photoIntent.type = "image/*"

        // Start the activity
        val chooserIntent = Intent.createChooser(initialIntent, getString(R.string.HelpContactUsAddAttachment))
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(photoIntent))
        startActivityForResult(chooserIntent, REQUEST_CODE_ADD_ATTACHMENT)
    }

    /**
     * Adds the picked image to attachments and updates the count label; if the returned Intent or
     * its URI is null, nothing is added.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.v("onActivityResult ($requestCode, $resultCode)")

        when (requestCode) {
            REQUEST_CODE_ADD_ATTACHMENT -> // If the user has selected a file, add it to our list of attachments
                if (data != null) {
                    try {
                        val uri = data.data
                        if (uri != null) {
                            // Get the MIME of the file that was selected
                            val contentType = contentResolver.getType(uri)
                            // contentType is null when the provider reports no type, and then no
                            // extension is found either; the attachment is still added with those
                            // nulls.
                            val fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType)
                            Timber.v("File URI: $uri / MIME type: $contentType")

                            // Add it to our list of attachments
                            val attachment = FileAttachment(fileExtension, contentType, uri)
                            attachments.add(attachment)
                            val showAttachments = attachments.isNotEmpty()
                            if (showAttachments) {
                                var attachmentsString = getString(R.string.HelpContactUsAttachments)
                                // The label's [n] placeholder becomes the current count, so after
                                // the second pick it reads 2.
                                attachmentsString = attachmentsString.replace("[n]", attachments.size.toString())
                                binding.attachmentsLabel.showText(attachmentsString)
                            } else {
                                binding.attachmentsLabel.hide()
                            }
                        }
                    } catch (e: Exception) {
                        // Errors from the resolver or the label update are logged and shown as a
                        // toast, and the screen stays open.
                        Timber.e(e, "Unable to load attachment from chooser intent")
                        toast(R.string.ErrorFailedToAddAttachment)
                    }
                }
        }
    }

    /**
     * Validates the form, builds the subject from the selected type, and sends the request in the
     * background; on success it moves on to uploads or closes the screen, and on failure it
     * re-enables the send button.
     */
    private fun send() {
        // Make sure the user has entered a message to send
        val message = binding.message.text.toString().trim()
        // The message is trimmed first, so text made only of spaces counts as empty and the send
        // stops here.
        if (message.isBlank()) {
            toast(R.string.ErrorEnterAMessage)
            return
        }

        // Make sure the user entered information
        val firstName: String?
        val lastName: String?
        val emailAddress: String?

        // If we have local credentials for a logged-in user, use those instead of what is entered in the fields
        if (profile != null) {
            // The profile values may be null, so the blank checks below reject a profile that has
            // no name or email.
            firstName = profile!!.givenName
            lastName = profile!!.familyName
            emailAddress = profile!!.emailAddress

        } else { // If no local user, read the values that have been entered
            firstName = binding.firstNameInput.text.toString().trim()
            lastName = binding.lastNameInput.text.toString().trim()
            emailAddress = binding.emailInput.text.toString().trim()
        }

        // First name and last name are required
        if (firstName.isNullOrBlank() || lastName.isNullOrBlank()) {
            toast(R.string.HelpContactUsNameRequired)
            return

            // Email address is required
        } else if (emailAddress.isNullOrBlank()) {
            toast(R.string.HelpContactUsEmailRequired)
            return

            // Email format is not valid
        } else if (!emailAddress.contains("@") || !emailAddress.contains(".")) {
            toast(R.string.ErrorInvalidEmail)
            return
        }

        // Determine the type of message that was sent
        val subject: String = when {
            binding.typeFeedback.isChecked -> getString(R.string.HelpContactUsTypeFeedback)
            binding.typeTechnicalSupport.isChecked -> getString(R.string.HelpContactUsTypeTechnicalSupport)
            binding.typeContentError.isChecked -> getString(R.string.HelpContactUsTypeContentError)
            binding.typeBugReport.isChecked -> getString(R.string.HelpContactUsTypeBugReport)
            else -> getString(R.string.HelpContactUsTypeOther)
        }

        // Collect device info to send along with the message
        val userAgent = NetworkDelegate.getUserAgent(this)
        // Disabling send blocks a second submission while the request runs; only the failure path
        // below turns it back on.
        binding.send.isEnabled = false

        // Show a loading dialog
        val existingFragment = supportFragmentManager.findFragmentByTag("LoadingDialogFragment")
        // The dialog is shown only if no visible one already has this tag, so repeated stages
        // don't stack dialogs.
        if (existingFragment == null || !existingFragment.isVisible) {
            LoadingDialogFragment.newInstance(getString(R.string.DialogMessageSending))
                .show(supportFragmentManager, "LoadingDialogFragment")
        }

        // Attempt to send the message
        CoroutineScope(Dispatchers.IO).launch {
            // Runs on an IO thread; the attachments list is passed as it stands when the coroutine
            // starts.
            val response = NetworkDelegate.sendHelpRequest(
                this@ContactUsActivity, 
                ESApp.getInstance().selectedOrg,
                ESApp.getInstance().selectedEvent,
                subject, 
                message, 
                firstName, 
                lastName, 
                emailAddress, 
                userAgent, 
                attachments
            )
            
            // UI work returns to the main thread, and dismissAllowingStateLoss lets the dialog
            // close even if the activity has already saved its state.
            withContext(Dispatchers.Main) {
                val fragment = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
                fragment?.dismissAllowingStateLoss()

                if (response.success) {
                    // Upload any attachments to S3
                    if (attachments.size > 0) {
                        var helpRequestID: String? = null
                        val uploadUrls = ArrayList<FileAttachmentUploadUrl>()

                        // Process the upload URLs the API returned
                        try {
                            // The reply data is read as a JSON string holding "helpRequestID" and
                            // an "authorizedUploadUrls" array of objects.
                            val data = response.data as? String
                            if (data != null) {
                                val dataJSON = JSONObject(data)
                                // optString returns an empty string rather than null when the key
                                // is missing.
                                helpRequestID = dataJSON.optString("helpRequestID")
                                val uploadURLs = dataJSON.optJSONArray("authorizedUploadUrls")

                                if (uploadURLs != null) {
                                    val numUploadURLs = uploadURLs.length()
                                    if (numUploadURLs >= 0) {
                                        // The range includes numUploadURLs itself; optJSONObject
                                        // returns null for that index, so it is skipped. Entries
                                        // missing either URL are logged and left out, so
                                        // uploadUrls can end up shorter than attachments.
                                        for (i in 0..numUploadURLs) {
                                            val s3JSON = uploadURLs.optJSONObject(i)

                                            if (s3JSON != null) {
                                                val uploadURL = Tools.optString(s3JSON, "authorizedUploadURL")
                                                val fileURL = Tools.optString(s3JSON, "fileURL")
                                                if (uploadURL.isNullOrBlank() || fileURL.isNullOrBlank()) {
                                                    Timber.e("Failed to retrieve full upload URLs for file: ${attachments[i].localContentUri}")
                                                } else {
                                                    uploadUrls.add(FileAttachmentUploadUrl(attachments[i], uploadURL, fileURL))
                                                }
                                            }
                                        }
                                    }

                                    // Attempt to upload all of our attachments to S3
                                    uploadAttachments(uploadUrls, helpRequestID ?: "", subject)
                                } else {
                                    // A reply without the array goes to the catch below, which
                                    // still reports success because the request itself was
                                    // accepted.
                                    throw Exception("API didn't return any file upload URLs!")
                                }
                            }
                        } catch (e: Exception) {
                            // The help request was already sent, so a failure while reading the
                            // upload URLs still ends with the success toast and closes the screen.
                            Timber.e(e, "Failed to upload file attachments")
                            if (subject == getString(R.string.HelpContactUsTypeTechnicalSupport)) {
                                this@ContactUsActivity.toast(R.string.ContactUsTechSupportRequestSuccessful)
                            } else {
                                this@ContactUsActivity.toast(R.string.ContactUsRequestSuccessful)
                            }
                            finish()
                        }
                    } else {
                        // With no attachments, nothing more needs sending, so the matching success
                        // toast is shown and the screen closes.
                        if (subject == getString(R.string.HelpContactUsTypeTechnicalSupport)) {
                            this@ContactUsActivity.toast(R.string.ContactUsTechSupportRequestSuccessful)
                        } else {
                            this@ContactUsActivity.toast(R.string.ContactUsRequestSuccessful)
                        }
                        finish()
                    }

                } else {
                    // Display a message to the user indicating that an error occurred
                    this@ContactUsActivity.toast(R.string.ErrorContactUsFailed)
                    // The screen stays open with the form intact and the send button re-enabled,
                    // so the user can try again.
                    Timber.e("SendReportTask failed: ${response.statusCode}")
                    binding.send.isEnabled = true
                }
            }
        }
    }

    /**
     * Closes right away when the form is empty, otherwise asks for confirmation first; the back
     * button and the toolbar home button also come here.
     */
    private fun displayCancelPrompt() {
        // Only show the prompt if some data has been entered
        if (binding.message.text.isNullOrBlank() && attachments.isEmpty() &&
                binding.firstNameInput.text.isNullOrBlank() && binding.lastNameInput.text.isNullOrBlank() &&
                binding.emailInput.text.isNullOrBlank()) {
            finish()
            return
        }

        // Display confirmation to the user
        val dialog = MultiButtonDialogFragment.newInstance()
        val args = Bundle()
        args.putInt("iconId", 0)
        args.putString("title", getString(android.R.string.cancel))
        args.putString("message", getString(R.string.DialogMessageConfirmCancelGeneric))
        args.putString("yesButtonText", getString(R.string.Yes))
        args.putString("noButtonText", getString(R.string.No))
        dialog.arguments = args
        // Both button handlers find the dialog by the tag it is shown with below,
        // "YesNoDialogFragment", and failures to dismiss it are only logged.
        dialog.setListener(object : MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {
                try {
                    val fragment = supportFragmentManager.findFragmentByTag("YesNoDialogFragment")
                    (fragment as? MultiButtonDialogFragment)?.dismiss()
                } catch (e: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
                // The screen closes after Yes even if dismissing the dialog failed.
                finish()
            }

            override fun onNegativeActionSelected() {
                try {
                    val fragment = supportFragmentManager.findFragmentByTag("YesNoDialogFragment")
                    (fragment as? MultiButtonDialogFragment)?.dismiss()
                } catch (e: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
            }

            // The dialog is set up with only Yes and No texts, so this callback has no work.
            override fun onNeutralActionSelected() {
                // Not used
            }
        })
        dialog.show(supportFragmentManager, "YesNoDialogFragment")
    }

    /**
     * Starts one PUT per file at the same time, each on its own coroutine, and calls notifyAPI
     * once all of them have reported back, whether they succeeded or failed.
     */
    fun uploadAttachments(uploadFiles: List<FileAttachmentUploadUrl>, helpRequestId: String, subject: String) {
        // Make sure that we have permission to make this network request
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            toast(R.string.ErrorPermissionDeniedInternet)
            return
        }

        // An empty list goes straight to notifyAPI, which finds no uploaded URLs and closes the
        // screen with the success toast.
        if (uploadFiles.isEmpty()) {
            notifyAPI(helpRequestId, subject)
            return
        }

        // Shared by all uploads; counts the uploads started so far
        var fileNumber = 0
        // Shared by all uploads; counts the uploads that have finished
        var completedCount = 0
        // The loop only queues coroutines and runs through synchronously, so all uploads run at
        // the same time rather than one after another.
        uploadFiles.forEach { fileAttachmentUploadUrl ->
            fileNumber++

            // Show loading dialog
            val existingFragment = supportFragmentManager.findFragmentByTag("LoadingDialogFragment")
            if (existingFragment == null || !existingFragment.isVisible) {
                var loadingTitle = getString(R.string.DialogMessageSendingAttachments)
                // The title is built when the file is queued; for the first of three files, [num]
                // becomes 1 and [total] becomes 3.
                loadingTitle = loadingTitle.replace("[num]", fileNumber.toString())
                loadingTitle = loadingTitle.replace("[total]", uploadFiles.size.toString())
                LoadingDialogFragment.newInstance(loadingTitle)
                    .show(supportFragmentManager, "LoadingDialogFragment")
            }

            // Each file uploads on its own IO coroutine, capturing its own
            // fileAttachmentUploadUrl.
            CoroutineScope(Dispatchers.IO).launch {
                var urlConnection: HttpURLConnection? = null
                var finalResponse: NetworkResponse? = null
                try {
                    val url = URL(fileAttachmentUploadUrl.authorizedUploadUrl)
                    urlConnection = url.openConnection() as HttpURLConnection
                    urlConnection.doOutput = true
                    urlConnection.requestMethod = "PUT"
                    urlConnection.addRequestProperty("Content-Type", fileAttachmentUploadUrl.attachment.contentType)
                    // This header makes the client wait for the server's interim go-ahead before
                    // it sends the body.
                    urlConnection.addRequestProperty("Expect", "100-Continue")

                    // Open the selected file for reading
                    val inputStream = contentResolver.openInputStream(fileAttachmentUploadUrl.attachment.localContentUri)
                    // A file that can't be opened counts as a failed upload, so the Main block
                    // below still counts it.
                    if (inputStream == null) {
                        throw Exception("Unable to open the attachment")
                    }
                    // The input stream is wrapped for buffered reads of the content URI.
                    val bufferedInputStream = BufferedInputStream(inputStream)

                    // Write the file contents to the output stream
                    val bufferedOutputStream = BufferedOutputStream(urlConnection.outputStream)
                    // The file is copied in 1 KB chunks; read returns -1 at the end of the stream,
                    // which ends the loop.
                    val buffer = ByteArray(1024)

                    var bytesRead = bufferedInputStream.read(buffer)
                    while (bytesRead > 0) {
                        bufferedOutputStream.write(buffer, 0, bytesRead)
                        bytesRead = bufferedInputStream.read(buffer)
                    }
                    bufferedOutputStream.flush()
                    bufferedOutputStream.close()
                    bufferedInputStream.close()

                    // Get the response from S3
                    val statusCode = urlConnection.responseCode
                    // Any 2xx counts as uploaded, so 200 and 204 succeed while 403 or 500 are
                    // logged and count as failures.
                    finalResponse = if (statusCode in 200..299) {
                        // Successful connection, data has been uploaded
                        NetworkResponse(true, statusCode)
                    } else {
                        // Unknown response code from server
                        Timber.e("Received unknown status code ($statusCode); request failed.")
                        NetworkResponse(false, statusCode)
                    }

                } catch (e: Exception) {
                    Timber.e(e, "Error attempting to upload file to S3")
                    // Any exception, including a file that can't be opened, produces a failed
                    // response with no status code.
                    finalResponse = NetworkResponse(false)
                } finally {
                    // Runs on every path, including a failed upload.
                    urlConnection?.disconnect()
                }

                // Counting happens only here on the main thread, so concurrent uploads don't race
                // on completedCount. With three uploads where the second fails, the count reaches
                // 3 after the last one returns, and notifyAPI receives 2 file URLs.
                withContext(Dispatchers.Main) {
                    val fragment = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? LoadingDialogFragment
                    fragment?.dismissAllowingStateLoss()

                    // Remember the uploaded file so the API can be told about it
                    if (finalResponse?.success == true) {
                        // Failed uploads add nothing, so the API is told only about files that
                        // really arrived.
                        uploadedFileUrls.add(fileAttachmentUploadUrl.fileUrl)
                    }

                    // notifyAPI is called only when every upload has finished.
                    completedCount++
                    if (completedCount == uploadFiles.size) {
                        notifyAPI(helpRequestId, subject)
                    }
                }
            }
        }
    }

    /**
     * Reports the uploaded file URLs for the help request to the API, then shows the success toast
     * and closes the screen on every path.
     */
    fun notifyAPI(helpRequestId: String?, subject: String?) {
        Timber.d("Notifying API of ${uploadedFileUrls.size} uploaded files for help request ID $helpRequestId")

        // Make sure we have values for everything required to notify the API
        if (helpRequestId.isNullOrBlank()) {
            Timber.e("Unable to notify API, no help request ID defined")
            showRequestSuccessAndFinish(subject)
            return
        } else if (uploadedFileUrls.isEmpty()) {
            Timber.e("Unable to notify API, no file URLs defined")
            showRequestSuccessAndFinish(subject)
            return
        }

        // Keeps send disabled while the report is in flight.
        binding.send.isEnabled = false

        // Show loading dialog
        val existingFragment = supportFragmentManager.findFragmentByTag("LoadingDialogFragment")
        if (existingFragment == null || !existingFragment.isVisible) {
            val loadingTitle = getString(R.string.DialogMessageSendingAttachmentsNotifyingAPI)
            LoadingDialogFragment.newInstance(loadingTitle)
                .show(supportFragmentManager, "LoadingDialogFragment")
        }

        // Execute the task
        CoroutineScope(Dispatchers.IO).launch {
            NetworkDelegate.notifyAPIOfHelpRequestFileUploads(this@ContactUsActivity, helpRequestId, uploadedFileUrls)
            withContext(Dispatchers.Main) {
                val fragment = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? LoadingDialogFragment
                fragment?.dismissAllowingStateLoss()
            }
        }

        // The success toast and finish happen as soon as the request is launched, without waiting
        // for the API call to return.
        showRequestSuccessAndFinish(subject)
    }

    /** Shows the success message for the request's type and closes the screen. */
    private fun showRequestSuccessAndFinish(subject: String?) {
        // subject holds the localized type label chosen in send, so comparing it with the same
        // string resource shows whether Technical Support was selected.
        if (subject == getString(R.string.HelpContactUsTypeTechnicalSupport)) {
            toast(R.string.ContactUsTechSupportRequestSuccessful)
        } else {
            toast(R.string.ContactUsRequestSuccessful)
        }
        finish()
    }

    /**
     * Back goes through the same prompt as the cancel button, so entered text is not lost without
     * confirmation.
     */
    override fun onBackPressed() {
        displayCancelPrompt()
    }

    /**
     * The toolbar home arrow is handled like cancel; any other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            displayCancelPrompt()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
