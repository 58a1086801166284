/*
 * Runs a camera preview and scans each analysed frame for barcodes, turning an accepted code into
 * a result that subclasses handle. prepareScanner builds the scanner client and either starts the
 * camera or asks for camera permission, whose answer arrives in onRequestPermissionsResult.
 * startCamera gets the camera provider from QRScanViewModel and calls bindUseCases, which binds a
 * preview and a frame analyser to the activity lifecycle. Each frame goes through
 * processImageProxy to decodeBarcodeData, and one second after a hit, disableScanner and
 * finishProcessing run. The recognizeBarcodes flag and lastScannedBarcode are shared across
 * frames, gating recognition and suppressing repeat scans. Subclasses must assign the view
 * properties before calling prepareScanner.
 */
package com.telrerix.eventsential.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.ScaleGestureDetector
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.QRScanViewModel

import java.io.File
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.regex.Pattern

import kotlin.math.roundToInt

import timber.log.Timber

/**
 * Open base activity: subclasses provide the views through the protected setters and may override
 * disableScanner and finishProcessing to change what happens after a scan.
 */
open class BarcodeScannerActivity : BaseActivity() {
    protected lateinit var noPermissions: ViewGroup
    protected lateinit var noPermissionsButton: AppCompatButton
    protected lateinit var cameraError: ViewGroup
    protected lateinit var cameraErrorButton: AppCompatButton
    protected lateinit var viewFinderFrame: ImageView
    protected lateinit var viewFinder: PreviewView
    protected lateinit var toastMessage: TextView
    protected lateinit var cameraExecutor: ExecutorService
    /**
     * Posts the delayed switch that turns recognition on after the camera starts.
     */
    protected var startHandler = Handler(Looper.getMainLooper())
    /**
     * Posts the delayed call to disableScanner and finishProcessing after a barcode is accepted.
     */
    internal var finishHandler = Handler(Looper.getMainLooper())
    protected var cameraProvider: ProcessCameraProvider? = null
    protected var previewUseCase: Preview? = null
    private var fileOutputDirectory: File? = null
    private var cameraSelector: CameraSelector? = null
    private var analysisUseCase: ImageAnalysis? = null
    protected var barcodeScanner: BarcodeScanner? = null
    /**
     * Used as both the timeout and the tick interval, so a shown message hides 1.5 s after the
     * latest showMessage call.
     */
    private val hideMessageTimeout = 1500L
    private var hideMessageTimer: CountDownTimer? = null
    /**
     * Raw value of the latest decode attempt; an identical value is ignored until a posted
     * callback clears this field.
     */
    private var lastScannedBarcode: String? = null
    private var clearLastScannedHandler = Handler(Looper.getMainLooper())
    /**
     * Frames are only turned into results while this is true: it is set 2 s after startCamera and
     * cleared as soon as a barcode is accepted.
     */
    protected var recognizeBarcodes = false

    // Setter call forms the subclasses use; the JVM names differ from the properties' own setters.
    @JvmName("assignNoPermissions") protected fun setNoPermissions(v: ViewGroup) { noPermissions = v }
    @JvmName("assignNoPermissionsButton") protected fun setNoPermissionsButton(v: AppCompatButton) { noPermissionsButton = v }
    @JvmName("assignCameraError") protected fun setCameraError(v: ViewGroup) { cameraError = v }
    @JvmName("assignCameraErrorButton") protected fun setCameraErrorButton(v: AppCompatButton) { cameraErrorButton = v }
    @JvmName("assignViewFinder") protected fun setViewFinder(v: PreviewView) { viewFinder = v }
    @JvmName("assignViewFinderFrame") protected fun setViewFinderFrame(v: ImageView) { viewFinderFrame = v }
    @JvmName("assignToastMessage") protected fun setToastMessage(v: TextView) { toastMessage = v }
    @JvmName("assignRecognizeBarcodes") protected fun setRecognizeBarcodes(b: Boolean) { recognizeBarcodes = b }

    /**
     * When set, these are compared case-insensitively with scanned IDs so the user cannot scan
     * their own code; null skips that check.
     */
    protected var myUserId: String? = null
    protected var myEmailHash: String? = null

    /**
     * Hides the message view when the countdown ends; ticks are ignored.
     */
    private inner class HideMessageTimer(timeout: Long, interval: Long) :
        CountDownTimer(timeout, interval) {
        override fun onFinish() {
            Extensions.hide(toastMessage)
        }

        override fun onTick(millisUntilFinished: Long) {}
    }

    /**
     * barcodeFormat is passed directly to the scanner options, which take one or more format
     * flags. The executor created at the end runs the frame analyser that bindUseCases installs.
     */
    protected fun prepareScanner(barcodeFormat: Int) {
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                barcodeFormat
            )
            .build()
        barcodeScanner = BarcodeScanning.getClient(options)

        // Request camera permissions
        if (allPermissionsGranted()) {
            startCamera()
        } else {
            // The result of this request arrives in onRequestPermissionsResult, which starts the
            // camera or shows the no-permission panel.
            ActivityCompat.requestPermissions(
                this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS)
        }

        fileOutputDirectory = getOutputDirectory()
        cameraExecutor = Executors.newSingleThreadExecutor()
    }

    // Initialize CameraX, and prepare to bind the camera use cases
    private fun startCamera() {
        // Also reached when retrying from either error panel, so both panels are hidden again
        // here.
        Extensions.hide(noPermissions)
        Extensions.hide(cameraError)
        Extensions.show(viewFinder)
        Extensions.show(viewFinderFrame)

        try {
            // Camera Select
            cameraSelector = CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build()

            // The provider comes through a LiveData in the view model; each value it delivers
            // stores the provider and binds the use cases again.
            val viewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application)).get(
                QRScanViewModel::class.java)
            val cameraProviderFuture = viewModel.processCameraProvider
            cameraProviderFuture.observe(this,
                Observer<ProcessCameraProvider> {
                    cameraProvider = it
                    bindUseCases()
                }
            )

            // Recognition stays off for 2 s so the camera can settle; every call to startCamera,
            // retries included, posts another such switch.
            startHandler.postDelayed({
                recognizeBarcodes = true
            }, 2000)
        }
        catch (ex: Exception) {
            Timber.e(ex, "Exception caught in startCamera()")
            showCameraError()
        }
    }

    // Declare and bind preview and analysis use cases
    @SuppressLint("UnsafeExperimentalUsageError")
    protected fun bindUseCases() {

        // Returns quietly if the provider or scanner is not ready yet; the provider observer calls
        // this method again once a provider arrives.
        if (cameraProvider == null || barcodeScanner == null)
            return

        try {
            // Preview instantiation and configuration
            if (previewUseCase != null) {
                // The old preview is unbound before a new one is built so repeated binding does
                // not leave the earlier use case attached.
                cameraProvider!!.unbind(previewUseCase)
            }

            // The display is null while the view is not attached to a window; rotation 0 is used
            // then.
            val rotation = viewFinder.display?.rotation ?: 0

            previewUseCase = Preview.Builder()
                .setTargetRotation(rotation)
                .build()
            previewUseCase!!.setSurfaceProvider(viewFinder.surfaceProvider)

            //Image analysis for recognition
            analysisUseCase = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setTargetRotation(rotation)
                .build()

            // With keep-only-latest backpressure, frames that arrive while one is being analysed
            // are dropped; the frame being analysed is released in processImageProxy's complete
            // listener.
            analysisUseCase!!.setAnalyzer(cameraExecutor) { imageProxy ->
                processImageProxy(barcodeScanner!!, imageProxy)
            }
        }
        catch (ex: Exception) {
            Timber.e(ex, "Failed to configure camera use cases")
            showCameraError()
        }

        try {
            // Binding to this activity's lifecycle lets CameraX start and stop the camera as the
            // activity starts and stops.
            val camera = cameraProvider!!.bindToLifecycle(
                this, cameraSelector!!, previewUseCase, analysisUseCase)

            // Initialize zoom level and adjust it as needed
            val zoomListener = object: Observer<ZoomState> {
                // The observer removes itself after the first zoom state, so the initial zoom is
                // set once per binding.
                override fun onChanged(t: ZoomState) {
                    try {
                        val minZoomRatio = t.minZoomRatio
                        val maxZoomRatio = t.maxZoomRatio
                        val maxZoom = 1.5f
                        // The ratio is capped at 1.5: a device whose maximum is 8.0 gets 1.5, and
                        // one whose maximum is 1.2 gets 1.2.
                        val initialZoomRatio = maxZoomRatio.coerceAtMost(maxZoom)
                        Timber.v("Supported zoom range: $minZoomRatio - $maxZoomRatio. Setting zoom ratio to $initialZoomRatio")
                        camera.cameraControl.setZoomRatio(initialZoomRatio)
                        camera.cameraInfo.zoomState.removeObserver(this)
                    }
                    catch (ex: Exception) {
                        Timber.e(ex, "Failed to set initial zoom level")
                    }
                }
            }
            camera.cameraInfo.zoomState.observe(this, zoomListener)

            // Enable pinch to zoom on preview
            val listener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(scaleDetector: ScaleGestureDetector): Boolean {
                    // The current ratio is multiplied by the pinch factor, e.g. 2.0 with a scale
                    // factor of 1.1 asks for 2.2; if no zoom state is known yet, 1.0 is used.
                    val currentZoomRatio = camera.cameraInfo.zoomState.value?.zoomRatio ?: 1f
                    camera.cameraControl.setZoomRatio(currentZoomRatio * scaleDetector.scaleFactor)
                    return true
                }
            }
            val detector = ScaleGestureDetector(this, listener)
            // Returning true consumes every touch on the preview; performClick keeps accessibility
            // click handling working.
            viewFinder.setOnTouchListener { v, event ->
                detector.onTouchEvent(event)
                v.performClick()
                true
            }
        }
        catch (ex: Exception) {
            Timber.e(ex, "Failed to start camera")
            showCameraError()
        }
    }

    // Parse scanned barcode data
    protected fun decodeBarcodeData(data: String) : BarcodeResult? {
        try {
            // The same raw value seen again within the suppression window returns null with no
            // message.
            if (lastScannedBarcode != null) {
                if (data == lastScannedBarcode)
                    return null //Ignore re-scans
            }

            // Percent escapes are decoded first, so encoded slashes and query characters become
            // real delimiters for the parsing below.
            val decoded = URLDecoder.decode(data, "UTF-8")

            var barcodeType = ""
            var barcodeId = ""
            var label = ""
            var eventId = ""

            // Try to match proper format
            val splitPattern = Pattern.compile("/+")
            val parts = decoded.split(splitPattern).toTypedArray()

            val scanIndex = parts.indexOf("scan")
            if (scanIndex == -1) {
                Timber.e("Unrecognized QR code data: $decoded")
                showMessage(getString(R.string.QRScanConfirmErrorNotRecognized))
                return null
            }

            // Determine barcode type based on whatever shows up after "/scan/"
            barcodeType = parts[scanIndex + 1]
            // For ".../participant/42?label=Jo+Doe&eventId=7" this gives "42": the text after
            // "/participant/" up to the query string.
            barcodeId = decoded.substringAfter("/$barcodeType/").substringBefore("?")

            // Empty if there is no "?label=" parameter; otherwise the value up to the next "&"
            // with plus signs turned into spaces, "Jo Doe" in the example.
            label = decoded.substringAfter("?label=", "").replace("+", " ")
                .substringBefore("&")

            // Everything after "&eventId=", "7" in the example, or empty when eventId is missing
            // or is the first query parameter.
            eventId = decoded.substringAfter("&eventId=", "")

            Timber.v("Barcode type: $barcodeType / ID: $barcodeId / Label: $label / Event ID : $eventId")

            // See if the current scan matches the current logged in user
            if (barcodeType == "participant") {
                if (myUserId != null && barcodeId.equals(myUserId, true)) {
                    Timber.e("Scanned user ID of $barcodeId matches user ID $myUserId")
                    showMessage(getString(R.string.QRScanConfirmErrorScanningSelf))
                    return null
                }
            }

            // See if this is a registrant type with matching email hash of the current user
            if (barcodeType == "registrant") {
                if (myEmailHash != null && barcodeId.equals(myEmailHash, true)) {
                    Timber.e("Scanned email hash of $barcodeId matches user's email hash $myEmailHash")
                    showMessage(getString(R.string.QRScanConfirmErrorScanningSelf))
                    return null
                }
            }

            return BarcodeResult(
                type = barcodeType,
                id = barcodeId,
                label = label,
                eventId = eventId
            )

        }
        catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to parse barcode data")
            return null
        }
        finally {
            // Don't allow scanning the same barcode repeatedly too quickly
            lastScannedBarcode = data
            clearLastScannedHandler.postDelayed({
                lastScannedBarcode = null
            }, 3000L)
        }
    }

    // Process camera frames to detect QR codes
    @SuppressLint("UnsafeExperimentalUsageError")
    private fun processImageProxy(barcodeScanner: BarcodeScanner, imageProxy: ImageProxy) {
        // The rotation is passed with the frame so the scanner reads the image upright.
        val inputImage =
            InputImage.fromMediaImage(imageProxy.image ?: return, imageProxy.imageInfo.rotationDegrees)
        val task = barcodeScanner.process(inputImage)
            .addOnSuccessListener { barcodes ->
                // Task completed successfully
                val centerRect = Rect(
                    (inputImage.width * .45).roundToInt(),
                    (inputImage.height * .45).roundToInt(),
                    (inputImage.width * .55).roundToInt(),
                    (inputImage.height * .55).roundToInt())
                for (barcode in barcodes) {
                    // Once recognition is off, either before the start delay ends or after an
                    // earlier barcode was accepted, the rest of the list is skipped.
                    if (!recognizeBarcodes) {
                        break
                    }

                    val rawValue = barcode.rawValue ?: continue
                    if (rawValue.isNullOrBlank())
                        continue

                    // Only process if the detected barcode is positioned in the viewport
                    val frame = barcode.boundingBox
                    if (frame == null || !frame.contains(centerRect))
                        continue

                    val result = decodeBarcodeData(rawValue)
                    if (result != null) {
                        val selectedEvent = ESApp.instance.selectedEvent
                        // With no selected event the result is dropped, though decodeBarcodeData
                        // has already recorded the value for repeat suppression.
                        if (selectedEvent == null) {
                            continue
                        }

                        // Ignore scans when the event ID doesn't match the selected event
                        else if (!result.eventId.isBlank()) {
                            try {
                                val eventId = result.eventId.toLong()
                                if (eventId != selectedEvent.id) {
                                    showMessage(getString(R.string.QRScanFailedDifferentEventMessage))
                                    continue
                                }
                            }
                            catch (ex: Exception) {
                                Timber.e(ex, "Failed to convert eventId from barcode to Long")
                            }
                        }

                        // Don't keep scanning
                        recognizeBarcodes = false
                        doVibrate()

                        // Wait briefly before moving on to the next activity
                        finishHandler.postDelayed({
                            disableScanner()
                            finishProcessing(result)
                        }, 1000L)
                    }
                }
            }
            .addOnFailureListener {
                // Task failed with an exception
                Timber.e(it)
            }
            .addOnCompleteListener {
                // Closing the frame on success or failure lets the analyser receive the next one.
                imageProxy.close()
            }
    }

    /**
     * Unbinding every use case stops both the preview and the analysis.
     */
    protected open fun disableScanner() {
        cameraProvider?.unbindAll()
    }

    /**
     * Each call replaces the text and restarts the 1.5 s hide countdown, cancelling the previous
     * one.
     */
    protected fun showMessage(msg: String) {
        Extensions.showText(toastMessage, msg)
        hideMessageTimer?.cancel()
        hideMessageTimer = HideMessageTimer(hideMessageTimeout, hideMessageTimeout)
        hideMessageTimer!!.start()
    }

    /**
     * A blank type only closes the scanner; otherwise the four fields are passed to the confirm
     * screen under the keys "type", "id", "label" and "eventId", and this activity closes.
     */
    protected open fun finishProcessing(code: BarcodeResult) {
        if (code.type.isNullOrBlank()) {
            finish()
        }
        else {
            val confirmIntent = Intent(this, QRScanConfirmActivity::class.java)
            confirmIntent.putExtra("type", code.type)
            confirmIntent.putExtra("id", code.id)
            confirmIntent.putExtra("label", code.label)
            confirmIntent.putExtra("eventId", code.eventId)
            startActivity(confirmIntent)
            finish()
        }
    }

    /**
     * A single 100 ms buzz, using a vibration effect on API 26 and above and the older duration
     * call below it.
     */
    internal fun doVibrate() {
        val vibrator =
            getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            // Deprecated in API 26
            vibrator.vibrate(100)
        }
    }

    /**
     * True only when every permission in REQUIRED_PERMISSIONS is granted.
     */
    private fun allPermissionsGranted() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(
            baseContext, it
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Both the shared camera request code and this class's own code are handled. Only the
        // first grant result is checked, which is enough while the camera is the single requested
        // permission.
        if (requestCode == Constants.REQUEST_CODE_PERMISSION_CAMERA || requestCode == REQUEST_CODE_PERMISSIONS) {
            if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startCamera()
            } else {
                showNoPermissions()
            }
        }
    }

    /**
     * Swaps the camera views for the no-permission panel; its button starts the camera if
     * permission was granted meanwhile, or asks again.
     */
    private fun showNoPermissions() {
        Extensions.hide(viewFinder)
        Extensions.hide(viewFinderFrame)
        Extensions.hide(cameraError)
        Extensions.show(noPermissions)

        // Let user request camera permissions again if they denied them
        noPermissionsButton.setOnClickListener {
            if (allPermissionsGranted()) {
                startCamera()
            } else {
                ActivityCompat.requestPermissions(
                    this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS)
            }
        }
    }

    /**
     * Swaps the camera views for the error panel; its button reruns startCamera, which hides the
     * panel again.
     */
    private fun showCameraError() {
        Extensions.hide(noPermissions)
        Extensions.hide(viewFinder)
        Extensions.hide(viewFinderFrame)
        Extensions.show(cameraError)

        // Let user attempt to start camera again if there was an error
        cameraErrorButton.setOnClickListener {
            startCamera()
        }
    }

    /**
     * Uses an app-named folder in the first external media directory, created if needed, and falls
     * back to internal files storage when no such directory exists.
     */
    private fun getOutputDirectory(): File {
        val mediaDir = externalMediaDirs.firstOrNull()?.let {
            File(it, resources.getString(R.string.app_name)).apply { mkdirs() } }
        return if (mediaDir != null && mediaDir.exists())
            mediaDir else filesDir
    }

    /**
     * All fields are strings parsed from the barcode URL; label and eventId are empty when absent.
     */
    protected data class BarcodeResult(
        var type: String,
        var id: String,
        var label: String,
        var eventId: String
    )

    companion object {
        /**
         * Request code for the permission call made by this class, matched in
         * onRequestPermissionsResult.
         */
        private const val REQUEST_CODE_PERMISSIONS = 10
        private val REQUIRED_PERMISSIONS = arrayOf(android.Manifest.permission.CAMERA)
    }

}
