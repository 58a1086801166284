/*
 * Shows an attendee screen that pairs a barcode scanner with the user's own QR code and a help
 * text listing the scan features of the selected event. onCreate inflates the layout, passes its
 * views to the BarcodeScannerActivity base through the set calls, and fills the help text and QR
 * images from ESApp.instance.selectedEvent. It calls prepareScanner as its last step. Tapping the
 * small QR code opens a fullscreen overlay, and tapping that overlay or pressing back closes it.
 * onDestroy shuts down the base class's cameraExecutor.
 */
package com.telrerix.eventsential.activity

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.ActivityAttendeeQrScanBinding
import com.telrerix.eventsential.util.EventTerminologyHelper
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.isVisible
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Tools
import timber.log.Timber

class AttendeeQRScanActivity : BarcodeScannerActivity() {
    
    private lateinit var binding: ActivityAttendeeQrScanBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAttendeeQrScanBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // These views are passed in before prepareScanner, which runs at the end of onCreate.
        setNoPermissions(binding.noPermissions)
        setNoPermissionsButton(binding.noPermissionsButton)

        setCameraError(binding.cameraError)
        setCameraErrorButton(binding.cameraErrorButton)

        setViewFinder(binding.viewFinder)
        setViewFinderFrame(binding.viewFinderFrame)
        setToastMessage(binding.message)

        ViewCompat.setBackgroundTintList(binding.noPermissionsButton, ColorStateList.valueOf(brandingColor))
 
        findViewById<Toolbar>(R.id.toolbar)?.let { appBar ->
            setUpActionBar(appBar, brandingColor, false)
        }

        // Help text lists the scan features enabled for the selected event, one per line
        ESApp.instance.selectedEvent?.let { event ->
            var text = ""
            // The comparison with true makes a null flag count as off.
            if (event.hasBusinessCards == true) {
                text += getString(R.string.QRScanFeatureBusinessCards)
            }

            // A null value or "None" in any letter case (such as "none") leaves this line out.
            if (event.hasSessionCheckin != null && !event.hasSessionCheckin.equals("None", ignoreCase = true)) {
                // A newline is added only when an earlier line exists, so the text never starts
                // with a blank line.
                if (text.isNotBlank()) {
                    text += "\n"
                }
                val singularSessionName = EventTerminologyHelper.getSessionName(this@AttendeeQRScanActivity, EventTerminologyHelper.TerminologyStyle.SINGULAR)
                // The "[Session]" placeholder is replaced with the event's singular session term.
                text += getString(R.string.QRScanFeatureSessionCheckins).replace("[Session]", singularSessionName)
            }

            if (event.hasLeadGeneration != null && !event.hasLeadGeneration.equals("None", ignoreCase = true)) {
                if (text.isNotBlank()) {
                    text += "\n"
                }
                val singularExhibitorName = EventTerminologyHelper.getExhibitorName(this@AttendeeQRScanActivity, EventTerminologyHelper.TerminologyStyle.SINGULAR)
                text += getString(R.string.QRScanFeatureExhibitorCheckins).replace("[Exhibitor]", singularExhibitorName)
            }

            binding.help.text = text
        }
        
        // A null event, a null payload and a blank payload all end with the small QR view made
        // invisible.
        ESApp.instance.selectedEvent?.userBarcodePayload?.let { value ->
            if (value.isNotBlank()) {
                // The two views share one bitmap, so the fullscreen code always matches the small
                // one.
                val qrCodeBitmap = Tools.generateQRCodeBitmap(value)
                binding.qrCode.setImageBitmap(qrCodeBitmap)
                binding.fullscreenQrCode.setImageBitmap(qrCodeBitmap)

                binding.qrCodeContainer.setOnClickListener {
                    binding.fullscreenQrCodeContainer.show()
                }

                binding.fullscreenQrCode.setOnClickListener {
                    binding.fullscreenQrCodeContainer.hide()
                }
            } else {
                binding.qrCode.makeInvisible()
            }
        } ?: run {
            binding.qrCode.makeInvisible()
        }

        prepareScanner(256)
    }
    
    override fun onDestroy() {
        super.onDestroy()

        try {
            // A failure here is only logged, so teardown goes on after super.onDestroy.
            cameraExecutor.shutdown()
        } catch (e: Exception) {
            Timber.e(e, "Exception caught when attempting to shut down the camera executor")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
             // The toolbar's up button closes the screen.
             android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
    
    override fun onBackPressed() {
        // Back first closes the fullscreen overlay, and a second back leaves the screen.
        if (binding.fullscreenQrCodeContainer.isVisible) {
            binding.fullscreenQrCodeContainer.hide()
        } else {
            super.onBackPressed()
        }
    }
}
