/*
 * Drives a screen where the user writes a timeline post, optionally tags one session and attaches
 * one photo from the camera or a picker, then publishes it. Camera and gallery launches go through
 * runtime permission checks, whose grant callbacks resume the same launch. Results arrive in
 * onActivityResult, which fills either imageFilePath (camera) or imageUri (picker) plus
 * imageMimeType, and shows a preview. Attaching a photo requests an upload URL in the background
 * at once; publishing then posts text alone, waits for or re-requests that URL, or PUTs the image
 * bytes to it and hands the outcome to onUploadResponse. The flags isRequestingImageUploadUrl and
 * userHasRequestedSave let a publish that arrives before the URL request finishes continue when it
 * does, and the publish item and delete button are disabled while a publish is under way.
 */
package com.telrerix.eventsential.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkDelegate
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.databinding.ActivityTimelinePostComposeBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Activity presenting a screen to compose a new timeline post,
 * optionally with a photo and a tagged session.
 *
 * The optional intent extras "EventItemID" and "SessionName" identify
 * a session to be tagged in the post.
 *
 * [android.app.Activity.RESULT_CANCELED] is set when the user
 * cancels the process.
 */
class TimelinePostComposeActivity : EventBaseActivity() {

    //<editor-fold desc="Private/Internal Attributes">
    internal lateinit var binding: ActivityTimelinePostComposeBinding

    /**
     * Set in onCreate when any camera feature is reported; it decides whether the camera row is
     * shown at start and whether it comes back after the photo is deleted.
     */
    private var hasCamera = false
    /**
     * Session to tag; 0 means none, which onCreate tests with > 0 and the untag prompt restores.
     * Sent to ESAccountManager.postToTimeline as it stands.
     */
    private var taggedEventItemId: Long = 0
    /**
     * Display name of the tagged session; may be null when only an ID came in the intent, in which
     * case onCreate looks the name up.
     */
    private var taggedEventItemName: String? = null
    /**
     * MIME type of the attached photo: fixed to image/jpeg for camera photos and read from the
     * ContentResolver for picked ones. getImageUploadUrl accepts only jpeg, png or gif.
     */
    internal var imageMimeType: String? = null
    /**
     * Absolute path of the camera photo file. A camera result clears imageUri and a gallery result
     * clears this path, and uploadImage prefers the path when both are set.
     */
    internal var imageFilePath: String? = null
    /**
     * Content URI of the picked gallery image, read through the ContentResolver during upload.
     */
    internal var imageUri: Uri? = null
    /**
     * Asset ID from the upload URL response. org.json optLong gives 0 when the key is missing.
     * Passed to postToTimeline and cleared when the photo is deleted.
     */
    internal var uploadedImageAssetId: Long? = null
    /**
     * URL the image bytes are PUT to. Once it is non-blank, getImageUploadUrl returns early, so it
     * is requested once per photo unless the request fails or the photo is deleted.
     */
    internal var imageUploadUrl: String? = null
    /**
     * True while a URL request coroutine runs; it blocks duplicate requests and makes
     * postToTimeline defer instead of proceeding.
     */
    internal var isRequestingImageUploadUrl = false
    /**
     * Set when the user publishes before the upload URL is available; the URL callback checks it
     * to start uploadImage without further input.
     */
    internal var userHasRequestedSave = false
    /**
     * Publish menu item captured in onCreateOptionsMenu; it stays null until the menu exists,
     * hence the safe calls wherever it is toggled.
     */
    internal var publish: MenuItem? = null
    /**
     * Records which button started a permission request, so the storage-permission callback knows
     * whether to open the gallery or continue to the camera.
     */
    private var isGalleryPermissionRequest = false
    //</editor-fold>


    //<editor-fold desc="Activity Life Cycle">
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // get layout and validate context
        binding = ActivityTimelinePostComposeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Stop here when the base class reports an invalid context; nothing below runs then,
        // including the listener setup.
        if (contextInvalid) {
            finish()
            return
        }

        // configure the actionbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setUpActionBar(toolbar, brandingColor, true)

        // read intent extras and set vars
        taggedEventItemId = intent.getLongExtra("EventItemID", 0L)
        taggedEventItemName = intent.getStringExtra("SessionName")

        // determine whether device has a camera
        val manager = packageManager
        // FEATURE_CAMERA_ANY covers any camera; the back and front feature checks below give a
        // second chance when it reports false.
        if (manager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            hasCamera = true
        }
        if (!hasCamera) {
            if (manager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || manager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
            ) {
                hasCamera = true
            }
        }
        // The camera row is offered only when a camera exists; the gallery row stays visible
        // either way.
        if (hasCamera) {
            Extensions.show(binding.cameraRow)
        } else {
            Extensions.hide(binding.cameraRow)
        }

        // determine if we were passed an event item to be tagged,
        // and update the interface accordingly
        if (taggedEventItemId > 0) {
            if (!taggedEventItemName.isNullOrBlank()) {
                binding.sessionLabel.setText(taggedEventItemName)
            } else {
                // No name passed: look the session up by ID in the local DAO. If it is not found,
                // fall back to a generic label, with the lowercase singular session term put in
                // place of [session].
                val session = ESApp.Companion.instance
                        .daoSession.sessionDao.load(taggedEventItemId)
                if (session != null) {
                    binding.sessionLabel.text = session.name
                } else {
                    binding.sessionLabel.text = getString(R.string.TimelinePostComposeTagSessionNoName)
                            .replace("[session]",
                                    EventTerminologyHelper.getSessionName(
                                            ESApp.Companion.instance,
                                            EventTerminologyHelper.TerminologyStyle.SINGULAR).lowercase(
                                            Locale.getDefault()))
                }
            }
            binding.sessionLabel.setTextColor(brandingColor)
        } else {
            // No tag yet: show the prompt text and let the row open SessionPicker, whose result is
            // handled under REQUEST_CODE_SESSION_PICKER.
            binding.sessionLabel.text = getString(R.string.TimelinePostComposeTagSession)
                    .replace("[session]",
                            EventTerminologyHelper.getSessionName(
                                    ESApp.Companion.instance,
                                    EventTerminologyHelper.TerminologyStyle.SINGULAR).lowercase(
                                    Locale.getDefault()))
            binding.sessionRow.setOnClickListener {
                val intent = Intent(this@TimelinePostComposeActivity, SessionPickerActivity::class.java)
                startActivityForResult(intent, TimelinePostComposeActivity.REQUEST_CODE_SESSION_PICKER)
            }
        }

        // set the avatar image
        val user = ESAccountManager.getMyProfile(this)
        if (user == null) {
            Timber.e( "Unable to load user's profile; aborting")
            finish()
            return
        }
        binding.avatar.avatarLayout.setAvatar(
                user.displayPictureUrl,
                user.givenName,
                user.familyName,
                brandingColor)
        Extensions.show(binding.avatar.avatarLayout)

        // attach event listeners
        binding.sessionClear.setOnClickListener { displayUntagSessionPrompt() }
        // Camera needs both camera and storage permission. Each check requests what is missing and
        // returns false, and onRequestPermissionsResult carries the chain on.
        binding.cameraRow.setOnClickListener {
            // Mark this as a camera request, so a storage grant continues to the camera rather
            // than the gallery.
            isGalleryPermissionRequest = false
            if (verifyPermissionsForCamera()) {
                if (verifyPermissionsForFiles()) {
                    dispatchCamera()
                }
            }
        }
        binding.galleryRow.setOnClickListener {
            // The gallery needs storage permission only.
            isGalleryPermissionRequest = true
            if (verifyPermissionsForFiles()) dispatchGallery()
        }
        binding.photoDelete.setOnClickListener { displayPhotoDeletePrompt() }
    }

    override fun onStart() {
        super.onStart()

        // log view event
        val event = ESApp.Companion.instance.selectedEvent
        // The view is logged on every start, including the return from the camera, the picker or
        // the session picker, and only while an event is selected.
        if (event != null) {
            Analytics.logView_timeline_posting(event)
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked on each resume as well as in onCreate, so the screen closes whenever
        // contextInvalid reports true on return.
        if (contextInvalid) {
            finish()
        }
    }
    //</editor-fold>


    //<editor-fold desc="Picture Handling">
    @Suppress("DEPRECATION")
    private fun dispatchCamera() {
        // If no app resolves the capture intent, or the file cannot be created, the method returns
        // without telling the user.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // ensure there is a camera activity to handle the intent
        if (intent.resolveActivity(packageManager) != null) {
            // create the file to which the photo should go
            var photoFile: File?
            try {
                // createImageFile also records imageFilePath and imageMimeType; onActivityResult
                // reads the path back from that field, not from the result intent.
                photoFile = createImageFile()
            } catch (ex: IOException) {
                Timber.e( ex, "Failed to create photo file on disk.")
                photoFile = null
            }

            // continue only if the file was successfully created
            if (photoFile != null) {
                // The camera app writes into the file through a content URI from the FileProvider
                // whose authority is the package name plus .fileprovider. The file must lie in a
                // directory that provider exposes.
                val uri = FileProvider.getUriForFile(
                        this,
                        ESApp.Companion.instance.packageName + ".fileprovider",
                        photoFile)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                startActivityForResult(intent, REQUEST_CODE_CAMERA_IMAGE)
            }
        }
    }

    private fun dispatchGallery() {
        var chooserIntent: Intent?

        // Content picker for images.
        var galleryIntents: Intent? = Intent()
        // The GET_CONTENT picker is the chooser's main target. The MediaStore ACTION_PICK intent
        // is added through EXTRA_INITIAL_INTENTS, so both appear in one list.
        galleryIntents!!.setType("image/*")
        galleryIntents.setAction(Intent.ACTION_GET_CONTENT)

        // Media store picker
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        val title = getString(R.string.PhotoGalleryChooserTitle)

        // Create intent to show chooser
        chooserIntent = Intent.createChooser(galleryIntents, title)

        // Offer the media store picker as an additional option.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(intent))
        // Launch failures, such as no app handling the chooser, are logged and shown as a toast
        // rather than thrown.
        try {
            startActivityForResult(chooserIntent, REQUEST_CODE_GALLERY_IMAGE)
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to open gallery chooser activity")
            with(Extensions) { toast(R.string.ErrorUnableToOpenChooser) }
        }
    }

    /**
     * Creates a temporary file in the app's images directory
     * for the photo, and stores its path in [imageFilePath].
     * @return the created file.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // The prefix is JPEG_ plus a yyyyMMdd_HHmmss stamp in Locale.US, so the digits stay ASCII.
        // createTempFile adds a unique part and .jpg, so two photos taken in the same second still
        // get separate files.
        val imageFileName = "JPEG_" + timeStamp + "_"
        // Files live under the app-private filesDir/images, created on first use. The result of
        // mkdirs is not checked; createTempFile throws IOException if the file cannot be made.
        val dirPath = File(filesDir, "/images")
        if (!dirPath.exists()) {
            dirPath.mkdirs()
        }
        val image = File.createTempFile(imageFileName,".jpg" ,dirPath)

        // remember the file path and MIME type
        imageFilePath = image.absolutePath
        imageMimeType = "image/jpeg"
        return image
    }

    @SuppressLint("TimberArgCount")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.v( "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")")


        // camera image taken
        if (requestCode == REQUEST_CODE_CAMERA_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    val filePath = imageFilePath
                    if (!filePath.isNullOrBlank()) {
                        imageUri = null
                        setImagePreview(filePath)
                        getImageUploadUrl()
                    }
                } catch (ex: Exception) {
                    imageFilePath = null
                    imageUri = null
                    imageMimeType = null
                    Timber.e( ex, "Unable to retrieve photo data returned from camera intent")
                }
            } else {
                // Capture cancelled or failed: forget the path and type that createImageFile
                // recorded.
                imageFilePath = null
                imageMimeType = null
            }
        } else if (requestCode == REQUEST_CODE_GALLERY_IMAGE) {
            // Gallery: keep the content URI and ask the resolver for its type, e.g. image/png. A
            // null or unsupported type later stops getImageUploadUrl.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    try {
                        val result = data.data
                        if (result != null) {
                            imageUri = result
                            imageFilePath = null
                            imageMimeType = contentResolver.getType(result)
                            Timber.v( "Image URI: " + result + " / MIME type: " + imageMimeType)
                            setImagePreview(imageUri)
                            getImageUploadUrl()
                        }
                    } catch (ex: Exception) {
                        imageFilePath = null
                        imageUri = null
                        imageMimeType = null
                        Timber.e( ex, "Unable to retrieve photo data returned from gallery intent")
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_SESSION_PICKER) {
            // The session picker returns SessionID (0 if absent) and SessionName. The clear button
            // is shown so the tag can be removed again.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    taggedEventItemId = data.getLongExtra("SessionID", 0L)
                    taggedEventItemName = data.getStringExtra("SessionName")
                    binding.sessionLabel.setText(taggedEventItemName)
                    binding.sessionLabel.setTextColor(brandingColor)
                    Extensions.show(binding.sessionClear)
                }
            }
        }
    }
    //</editor-fold>


    //<editor-fold desc="Permission Handling">
    private fun verifyPermissionsForCamera(): Boolean {
        // Returns true only if permission is already granted; otherwise it starts the system
        // request, whose answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
        ) {
            return true
        }
        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.CAMERA),
                REQUEST_CODE_PERMISSIONS_CAMERA)
        return false
    }

    private fun verifyPermissionsForFiles(): Boolean {
        val sdkVersion = Build.VERSION.SDK_INT
        // API 33 and above check READ_MEDIA_IMAGES; older versions check WRITE_EXTERNAL_STORAGE.
        // Both request arrays put a read permission first, and that first result is the only one
        // the callback inspects.
        if (sdkVersion >= 33) {
            if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        arrayOf(
                                Manifest.permission.READ_MEDIA_IMAGES,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        REQUEST_CODE_PERMISSIONS_EXTERNAL_STORAGE)
                return false
            }
            return true
        }
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_CODE_PERMISSIONS_EXTERNAL_STORAGE)
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_CODE_PERMISSIONS_EXTERNAL_STORAGE -> {
                // Only the first result is inspected. Success opens the gallery, or leads to the
                // camera check and then the camera.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Timber.d( "External storage permissions granted.")
                    if (isGalleryPermissionRequest) {
                        dispatchGallery()
                    } else if (verifyPermissionsForCamera()) {
                        dispatchCamera()
                    }
                } else {
                    Timber.w( "Unable to obtain external storage permissions.")
                    with(Extensions) { toast(R.string.ErrorPermissionDeniedStorage) }
                }
                return
            }
            // Camera granted: storage is checked next, which may start a second request. Its
            // callback then sees isGalleryPermissionRequest false and calls
            // verifyPermissionsForCamera again, which now returns true.
            REQUEST_CODE_PERMISSIONS_CAMERA -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Timber.d( "Camera permissions granted.")
                if (verifyPermissionsForFiles()) {
                    dispatchCamera()
                }
            } else {
                Timber.w( "Unable to obtain camera permissions.")
                with(Extensions) { toast(R.string.ErrorPermissionDeniedCamera) }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Assigns a local image to the layout's image preview.
     */
    private fun setImagePreview(filePath: String) {
        // Rejects blank paths and the literal text null, then adds a file: prefix to bare paths,
        // e.g. /x/y.jpg becomes file:/x/y.jpg.
        if (filePath.isNotBlank() && filePath != "null") {
            try {
                var safePath = filePath
                if (!filePath.startsWith("file:")) {
                    safePath = "file:$filePath"
                }
                val pic = PicassoHttp.getInstance(applicationContext)
                // If getInstance returns null, no image loads, but the container below is still
                // shown.
                pic?.load(safePath)?.into(binding.photo)
                // Once a photo is shown, the camera and gallery rows and their separators are
                // hidden, so only one photo can be attached; the delete prompt brings them back.
                Extensions.show(binding.photoContainer)
                Extensions.hide(binding.sessionSeparator)
                Extensions.hide(binding.cameraSeparator)
                Extensions.hide(binding.cameraRow)
                Extensions.hide(binding.galleryRow)
            } catch (ex: Exception) {
                Timber.e( ex, "Failed to load image preview")
            }
        } else {
            Timber.e( "FilePath is invalid, unable to set image preview")
        }
    }

    /**
     * Assigns a remote or local image to the layout's image preview.
     */
    private fun setImagePreview(fileUri: Uri?) {
        if (fileUri == null) {
            Timber.e( "FileUri is invalid, unable to set image preview")
            return
        }
        try {
            val pic = PicassoHttp.getInstance(applicationContext)
            // Same layout changes as the path overload; here Picasso loads the content URI
            // directly.
            pic?.load(fileUri)?.into(binding.photo)
            Extensions.show(binding.photoContainer)
            Extensions.hide(binding.sessionSeparator)
            Extensions.hide(binding.cameraSeparator)
            Extensions.hide(binding.cameraRow)
            Extensions.hide(binding.galleryRow)
        } catch (ex: Exception) {
            Timber.e( ex, "Failed to load image preview")
        }
    }
    //</editor-fold>


    //<editor-fold desc="Image Posting to S3">
    private fun getImageUploadUrl() {

        // These early returns allow one URL per photo and one request at a time.
        if (!imageUploadUrl.isNullOrBlank()) {
            Timber.d( "We already have an image upload URL, so not requesting another one.")
            return
        }
        if (isRequestingImageUploadUrl) {
            Timber.d( "Already requesting an image upload URL, so not requesting another one.")
            return
        }
        val mimeType = imageMimeType
        if (mimeType.isNullOrBlank()) {
            Timber.e( "MIME type was invalid; cannot obtain image upload URL")
            return
        }
        val extension: String
        // The comparison ignores case, so IMAGE/PNG maps to png. Any other type, e.g. image/webp,
        // returns without setting isRequestingImageUploadUrl, and postToTimeline reacts to that.
        extension = if (mimeType.equals("image/jpeg", ignoreCase = true)) {
            "jpg"
        } else if (mimeType.equals("image/png", ignoreCase = true)) {
            "png"
        } else if (mimeType.equals("image/gif", ignoreCase = true)) {
            "gif"
        } else {
            Timber.e( "Unrecognized MIME type; cannot obtain image upload URL: "
                    + imageMimeType)
            return
        }

        // Set on the calling thread before the launch, so a postToTimeline arriving meanwhile
        // defers instead of starting a second request.
        isRequestingImageUploadUrl = true
        // The token lookup and the network call run on Dispatchers.IO. The early exits and the
        // final result switch back to Main to clear the flag and touch views.
        CoroutineScope(Dispatchers.IO).launch {
            val token = ESAccountManager.getToken(this@TimelinePostComposeActivity, false)
            if (token == null) {
                Timber.e("Can't request image upload URL: token is null")
                withContext(Dispatchers.Main) { onImageUploadUrlUnavailable() }
                return@launch
            }
            val event = ESApp.Companion.instance.selectedEvent
            if (event == null) {
                Timber.e("Can't request image upload URL: selected event is null")
                withContext(Dispatchers.Main) { onImageUploadUrlUnavailable() }
                return@launch
            }
            val result = NetworkDelegate.getTimelineImageUploadUrl(this@TimelinePostComposeActivity, token.authToken, event.id, extension, mimeType)

            withContext(Dispatchers.Main) {
                // Cleared first on Main, the thread where postToTimeline also reads it.
                isRequestingImageUploadUrl = false
                if (result.success) {
                    try {
                        val responseString = result.data as? String
                        if (responseString.isNullOrBlank()) {
                            Timber.e( "GetImageUploadURLTask succeeded, " +
                                    "but couldn't parse the response")
                        }
                        else {
                            // The response JSON gives assetID and imageURL. If a publish is
                            // pending, the upload starts at once.
                            val response = JSONObject(responseString)
                            uploadedImageAssetId = response.optLong("assetID")
                            imageUploadUrl = Tools.optString(response, "imageURL")
                            if (userHasRequestedSave) {
                                uploadImage()
                            }
                        }
                    }
                    catch (ex: Exception) {
                        Timber.e( ex, "GetImageUploadURLTask succeeded, "
                                + "but couldn't parse the response")
                    }

                } else {
                    Timber.e( "GetImageUploadURLTask failed: " + result.statusCode)
                    with(Extensions) {
                        this@TimelinePostComposeActivity.toast(
                                R.string.ErrorTimelinePhotoUploadURLObtainFailed,
                                Toast.LENGTH_LONG)
                    }
                    // On failure no URL is kept and delete and publish are enabled again, so the
                    // next publish calls getImageUploadUrl once more.
                    imageUploadUrl = null
                    binding.photoDelete.isEnabled = true
                    publish?.isEnabled = true
                }
            }
        }
    }

    private fun onImageUploadUrlUnavailable() {
        // Used when the request cannot be sent at all. Unlike the failure branch in
        // getImageUploadUrl, it also drops a pending publish.
        isRequestingImageUploadUrl = false
        userHasRequestedSave = false
        binding.photoDelete.isEnabled = true
        publish?.isEnabled = true
        with(Extensions) { toast(R.string.ErrorTimelinePhotoUploadURLObtainFailed) }
    }

    internal fun uploadImage() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            Timber.e( "uploadImage() failed. The app has not been granted permission to access the internet.")
            with(Extensions) { toast(R.string.ErrorPermissionDeniedInternet) }
            return
        }
        val uploadUrl: String?
        val mimeType: String?
        var filePath: String?
        val imageUri: Uri?
        uploadUrl = imageUploadUrl
        mimeType = imageMimeType
        filePath = imageFilePath
        imageUri = this.imageUri
        if (uploadUrl.isNullOrBlank() || mimeType.isNullOrBlank()) {
            Timber.e( "uploadImage() failed. Upload URL or MIME type are invalid.")
            return
        }

        // show the progress bar
        Extensions.show(binding.photoUploadProgressContainer)
        // A file upload gets a determinate bar from 0 to 100; a content URI upload uses an
        // indeterminate bar.
        if (filePath != null) {
            binding.photoUploadProgressBar.isIndeterminate = false
            binding.photoUploadProgressBar.progress = 0
            binding.photoUploadProgressBar.max = 100
        } else if (imageUri != null) {
            binding.photoUploadProgressBar.isIndeterminate = true
        }

        // upload the file
        CoroutineScope(Dispatchers.IO).launch {
            var response: NetworkResponse? = null
            var urlConnection: HttpURLConnection? = null
            try {

                // First establish the internet connection
                val url = URL(uploadUrl)
                // Plain HttpURLConnection PUT with the body streamed as is. Content-Type is the
                // same MIME type sent when the URL was requested.
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.doOutput = true
                urlConnection.requestMethod = "PUT"
                urlConnection.addRequestProperty("Content-Type", mimeType)
                urlConnection.addRequestProperty("Expect", "100-Continue")

                // Write file stream into connection
                if (filePath != null) {
                    val file = File(filePath)
                    // A missing file marks the result as failed here, and the status check below
                    // leaves that result in place.
                    if (!file.exists()) {
                        Timber.e("UploadImageTask failed: file does not exist")
                        response = NetworkResponse(false)
                    } else {
                        val `in`: InputStream = BufferedInputStream(FileInputStream(file))
                        val out: OutputStream = BufferedOutputStream(urlConnection.outputStream)
                        val bytesIn = ByteArray(1024)
                        var read: Int
                        while (`in`.read(bytesIn).also { read = it } > 0) {
                            out.write(bytesIn, 0, read)
                        }
                        out.flush()
                        out.close()
                        `in`.close()
                    }
                } else if (imageUri != null) {
                    // A null stream from openInputStream is treated like a missing file.
                    val `is` = contentResolver.openInputStream(imageUri)
                    if (`is` == null) {
                        response = NetworkResponse(false)
                    } else {
                        val `in`: InputStream = BufferedInputStream(`is`)
                        val out: OutputStream = BufferedOutputStream(urlConnection.outputStream)
                        val bytesIn = ByteArray(1024)
                        var read: Int
                        while (`in`.read(bytesIn).also { read = it } > 0) {
                            out.write(bytesIn, 0, read)
                        }
                        out.flush()
                        out.close()
                        `in`.close()
                    }
                }

                // Get server response code
                val statusCode = urlConnection.responseCode

                // prepare the response if not already set above
                if (response == null) {
                    if (statusCode >= 200 && statusCode < 300) {
                        response = NetworkResponse(true, statusCode)
                    } else {
                        Timber.e( "Received unknown status code ("
                                + statusCode + "); request failed.")
                        response = NetworkResponse(false, statusCode)
                    }
                }
            } catch (ex: Exception) {
                // Any exception gives a plain failure without a status code. The finally block
                // disconnects whenever a connection was opened.
                Timber.e( ex, "Error attempting to upload file to S3")
                response = NetworkResponse(false)
            } finally {
                urlConnection?.disconnect()
            }

            // By this point response has been set on every path. It goes to onUploadResponse on
            // the main thread.
            withContext(Dispatchers.Main) {
                onUploadResponse(this@TimelinePostComposeActivity, response)
            }
        }
    }

    internal fun postToTimeline() {
        // Does nothing when no event is selected.
        val eventId = ESApp.Companion.instance.selectedEvent?.id ?: return

        // validate content
        if (binding.content.text.toString().isBlank()) {
            with(Extensions) { toast(R.string.ErrorEnterAMessage) }

            return
        }

        // disable the save button to prevent double-interaction
        binding.photoDelete.isEnabled = false
        publish?.isEnabled = false

        // if we're requesting an image upload URL,
        // don't proceed until that request is complete
        if (isRequestingImageUploadUrl) {
            // A URL request is in flight: mark the publish as pending. The request's Main-thread
            // callback starts uploadImage once it has a URL.
            userHasRequestedSave = true
            return
        }

        // if there's no photo, just submit the content alone.
        if (imageFilePath.isNullOrBlank() && imageUri == null) {
            // Text-only post: show the loading dialog unless one with that tag is already visible,
            // then post on IO with uploadedImageAssetId as it stands.
            val fragment = supportFragmentManager.findFragmentByTag("LoadingDialogFragment")
            if (fragment == null || !fragment.isVisible) {
                val message = getString(R.string.DialogMessageSendingTimelinePost)
                val dialog = LoadingDialogFragment.newInstance(message)
                dialog.show(supportFragmentManager, "LoadingDialogFragment")
            }

            // generate a new ID for the post
            val newTimelinePostID = UUID.randomUUID().toString()

            CoroutineScope(Dispatchers.IO).launch {
                val response = ESAccountManager.postToTimeline(this@TimelinePostComposeActivity,
                    eventId,
                    newTimelinePostID,
                    binding.content.text.toString(),
                    uploadedImageAssetId,
                    taggedEventItemId)
                withContext(Dispatchers.Main) {
                    onPostToTimelineResult(this@TimelinePostComposeActivity,
                        response,
                        eventId,
                        newTimelinePostID)
                }
            }
        } else if (imageUploadUrl.isNullOrBlank()) {
            // A photo is attached but there is no URL yet, e.g. after a failed request. Request
            // one with the publish marked pending. If getImageUploadUrl returned without starting
            // a request, as with an unsupported type, the unavailable handler enables the controls
            // again and clears the pending flag.
            Timber.v( "No image upload URL ready; requesting one...")
            userHasRequestedSave = true
            getImageUploadUrl()
            if (!isRequestingImageUploadUrl) {
                onImageUploadUrlUnavailable()
            }
        } else {
            // The URL is already known: upload straight away. The outcome goes to
            // onUploadResponse.
            uploadImage()
        }
    }

    /**
     * Displays the prompt to cancel this activity, warning the user that
     * their data may be lost.
     */
    @SuppressLint("TimberExceptionLogging")
    private fun displayCancelPrompt() {
        // Every prompt here is a MultiButtonDialogFragment set up through these bundle keys and
        // shown under the tag YesNoDialogFragment, which the listeners use to find and dismiss it.
        val dialog = MultiButtonDialogFragment.newInstance()
        val bundle = Bundle()
        bundle.putInt("iconId", 0)
        bundle.putString("title", getString(android.R.string.cancel))
        bundle.putString("message", getString(R.string.DialogMessageConfirmCancelTimelinePost))
        bundle.putString("yesButtonText", getString(R.string.Yes))
        bundle.putString("noButtonText", getString(R.string.No))
        dialog.arguments = bundle
        dialog.setListener(object : MultiButtonDialogFragmentListener {
            @SuppressLint("TimberExceptionLogging")
            override fun onPositiveActionSelected() {
                try {
                    val frag = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    frag?.dismiss()
                } catch (e: Exception) {
                    Timber.w( "Could not close dialog fragment")
                }

                // set cancel result and close activity
                setResult(Activity.RESULT_CANCELED)
                finish()
            }

            @SuppressLint("TimberExceptionLogging")
            override fun onNegativeActionSelected() {
                try {
                    val frag = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    frag?.dismiss()
                } catch (e: Exception) {
                    Timber.w( "Could not close dialog fragment")
                }
            }

            override fun onNeutralActionSelected() = Unit
        })
        dialog.show(supportFragmentManager, "YesNoDialogFragment")
    }

    /**
     * Displays the prompt to untag an event item from this timeline post,
     * as per the user's request.
     */
    @SuppressLint("TimberExceptionLogging")
    private fun displayUntagSessionPrompt() {
        val dialog = MultiButtonDialogFragment.newInstance()
        val bundle = Bundle()
        bundle.putInt("iconId", 0)

        var title = getString(R.string.DialogTitleConfirmUntagSession)
        // The title replaces [Session] with the singular term as returned, matching case exactly;
        // the message below replaces [session] with the lowercase form.
        title = title.replace("[Session]",
                EventTerminologyHelper.getSessionName(
                        this,
                        EventTerminologyHelper.TerminologyStyle.SINGULAR), false)
        bundle.putString("title", title)

        var message = getString(R.string.DialogMessageConfirmUntagSession)
        message = message.replace("[session]",
                EventTerminologyHelper.getSessionName(
                        this,
                        EventTerminologyHelper.TerminologyStyle.SINGULAR).lowercase(Locale.getDefault()), false)
        bundle.putString("message", message)

        bundle.putString("yesButtonText", getString(R.string.Yes))
        bundle.putString("noButtonText", getString(R.string.No))
        dialog.arguments = bundle
        dialog.setListener(object : MultiButtonDialogFragmentListener {
            @SuppressLint("TimberExceptionLogging")
            override fun onPositiveActionSelected() {
                try {
                    val frag = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    frag?.dismiss()
                } catch (e: Exception) {
                    Timber.w( "Could not close dialog fragment")
                }
                // Untagging resets the ID to 0, the no-tag value, and restores the default label
                // and text colour.
                taggedEventItemId = 0
                taggedEventItemName = null
                binding.sessionLabel.text = getString(R.string.TimelinePostComposeTagSession)
                        .replace("[session]",
                                EventTerminologyHelper.getSessionName(
                                        ESApp.Companion.instance,
                                        EventTerminologyHelper.TerminologyStyle.SINGULAR).lowercase(
                                        Locale.getDefault()))
                binding.sessionLabel.setTextColor(
                        ContextCompat.getColor(this@TimelinePostComposeActivity,
                                R.color.MaterialPrimaryTextColor))
                Extensions.hide(binding.sessionClear)
            }

            @SuppressLint("TimberExceptionLogging")
            override fun onNegativeActionSelected() {
                try {
                    val frag = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    frag?.dismiss()
                } catch (e: Exception) {
                    Timber.w( "Could not close dialog fragment")
                }
            }

            override fun onNeutralActionSelected() = Unit
        })
        dialog.show(supportFragmentManager, "YesNoDialogFragment")
    }

    /**
     * Displays the prompt to delete the attached photo,
     * confirming the user's request first.
     */
    @SuppressLint("TimberExceptionLogging")
    private fun displayPhotoDeletePrompt() {
        if (Extensions.isVisible(binding.photoUploadProgressContainer)) {
            // Don't bother offering to delete while the photo is being uploaded
            return
        }
        val dialog = MultiButtonDialogFragment.newInstance()
        val bundle = Bundle()
        bundle.putInt("iconId", 0)
        bundle.putString("title", getString(R.string.DialogTitleConfirmDeleteTimelinePhoto))
        bundle.putString("message", getString(R.string.DialogMessageConfirmDeleteTimelinePhoto))
        bundle.putString("yesButtonText", getString(R.string.Yes))
        bundle.putString("noButtonText", getString(R.string.No))
        dialog.arguments = bundle
        dialog.setListener(object : MultiButtonDialogFragmentListener {
            @SuppressLint("TimberExceptionLogging")
            override fun onPositiveActionSelected() {
                try {
                    val frag = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    frag?.dismiss()
                } catch (e: Exception) {
                    Timber.w( "Could not close dialog fragment")
                }
                // The local image fields, imageUploadUrl and uploadedImageAssetId are all
                // cleared.
                imageUploadUrl = null
                uploadedImageAssetId = null
                imageFilePath = null
                imageUri = null
                imageMimeType = null
                binding.photo.setImageDrawable(null)
                Extensions.hide(binding.photoContainer)
                Extensions.show(binding.sessionSeparator)
                // The camera row comes back only if the device has a camera; the gallery row
                // always comes back.
                if (hasCamera) {
                    Extensions.show(binding.cameraRow)
                    Extensions.show(binding.cameraSeparator)
                }
                Extensions.show(binding.galleryRow)
            }

            @SuppressLint("TimberExceptionLogging")
            override fun onNegativeActionSelected() {
                try {
                    val frag = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    frag?.dismiss()
                } catch (e: Exception) {
                    Timber.w( "Could not close dialog fragment")
                }
            }

            override fun onNeutralActionSelected() = Unit
        })
        dialog.show(supportFragmentManager, "YesNoDialogFragment")
    }

    /**
     * Displays the prompt to post the composed content to the timeline,
     * confirming the user's request first.
     */
    @SuppressLint("TimberExceptionLogging")
    private fun displayPostPrompt() {
        val dialog = MultiButtonDialogFragment.newInstance()
        val bundle = Bundle()
        bundle.putInt("iconId", 0)
        bundle.putString("title", getString(R.string.DialogTitleConfirmSubmitTimelinePost))
        bundle.putString("message", getString(R.string.DialogMessageConfirmSubmitTimelinePost))
        bundle.putString("yesButtonText", getString(R.string.DialogSubmitTimelinePostOKButton))
        bundle.putString("noButtonText", getString(android.R.string.cancel))
        dialog.arguments = bundle
        dialog.setListener(object : MultiButtonDialogFragmentListener {
            @SuppressLint("TimberExceptionLogging")
            override fun onPositiveActionSelected() {
                try {
                    val frag = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    frag?.dismiss()
                } catch (e: Exception) {
                    Timber.w( "Could not close dialog fragment")
                }
                // postToTimeline runs only from this confirmation, so each publish from the menu
                // passes through the prompt first.
                postToTimeline()
            }

            @SuppressLint("TimberExceptionLogging")
            override fun onNegativeActionSelected() {
                try {
                    val frag = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    frag?.dismiss()
                } catch (e: Exception) {
                    Timber.w( "Could not close dialog fragment")
                }
            }

            override fun onNeutralActionSelected() = Unit
        })
        dialog.show(supportFragmentManager, "YesNoDialogFragment")
    }

    /**
     * Back goes through the same cancel confirmation as the home button, not straight out.
     */
    override fun onBackPressed() = displayCancelPrompt()
    //</editor-fold>


    //<editor-fold desc="Options Menu">
    /**
     * Inflates the timeline post menu and keeps a reference
     * to its publish item.
     * @param menu The options menu in which you place your items.
     * @return true so that the menu is displayed.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.timeline_post, menu)
        val item = menu.findItem(R.id.post)
        // Kept so getImageUploadUrl, postToTimeline and onImageUploadUrlUnavailable can enable or
        // disable publishing.
        publish = item
        return true
    }

    /**
     * Handles the home and post items of the options menu.
     *
     * @param item The menu item that was selected.
     * @return Return true to consume the item selection event.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // always handle home item
        if (item.itemId == android.R.id.home) {
            // Home asks for confirmation before leaving with RESULT_CANCELED.
            displayCancelPrompt()
            return true
        }
        if (item.itemId == R.id.post) {
            displayPostPrompt()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
    //</editor-fold>


    companion object {
        // The request code for taking photos with the Camera Image Capture activity,
        // passed to onActivityResult().
        const val REQUEST_CODE_CAMERA_IMAGE = 1002

        // The request code for selecting images from the Gallery Browse activity,
        // passed to onActivityResult().
        const val REQUEST_CODE_GALLERY_IMAGE = 1003

        // The request code for opening the SessionPicker activity,
        // passed to onActivityResult().
        const val REQUEST_CODE_SESSION_PICKER = 1006

        // The request ID for requesting read/write external storage permissions.
        private const val REQUEST_CODE_PERMISSIONS_EXTERNAL_STORAGE = 202

        // The request ID for requesting camera permissions.
        private const val REQUEST_CODE_PERMISSIONS_CAMERA = 203
    }
}
