/*
 * An AndroidViewModel that asks CameraX for the process camera provider once and republishes it as
 * LiveData.
 */
package com.telrerix.eventsential.util

import android.app.Application
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import timber.log.Timber

/**
 * Holds the camera provider for the barcode scanner screens, so it survives configuration changes.
 */
class QRScanViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Emits the camera provider once CameraX has it ready; nothing is emitted when that fails.
     */
    val processCameraProvider: LiveData<ProcessCameraProvider> by lazy {
        // by lazy starts the request only on first access, and every later read gets the same
        // LiveData.
        val liveData = MutableLiveData<ProcessCameraProvider>()
        val future = ProcessCameraProvider.getInstance(application)
        future.addListener({
            try {
                liveData.value = future.get()
            } catch (ex: Exception) {
                Timber.e(ex, "Unable to get the camera provider")
            }
        }, ContextCompat.getMainExecutor(application))
        liveData
    }
}
