// Stand-in for the device's camera (the CameraX camera implementation, camera-camera2 on a device) and its barcode
// decoder (ML Kit's on-device model), neither of which runs on the JVM. Robolectric shadows let the scanner screens
// bind their use cases as written; DeviceCamera.show(payload) then hands the bound analyzer one frame in which the
// decoder finds a QR code holding payload, so the app's own handling takes it from there.
package stubdevice

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.tasks.Tasks
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.common.InputImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

object DeviceCamera {
    private const val WIDTH = 640
    private const val HEIGHT = 480

    private var analyzer: Pair<Executor, ImageAnalysis.Analyzer>? = null
    private val bound = mutableSetOf<UseCase>()
    @Volatile private var payload: String? = null

    /** Points the camera at a QR code holding [payload]: one frame goes to the bound analyzer, and returns once it has run. */
    fun show(payload: String) {
        val (executor, analyzer) = checkNotNull(analyzer?.takeIf { bound.any { it is ImageAnalysis } }) { "no analyzer is bound" }
        this.payload = payload
        val done = CountDownLatch(1)
        executor.execute {
            try { analyzer.analyze(frame()) } finally { done.countDown() }
        }
        done.await()
    }

    /** Forgets what an earlier screen bound. */
    fun reset() {
        analyzer = null
        bound.clear()
        payload = null
    }

    private fun frame(): ImageProxy {
        val image = object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = WIDTH
            override fun getHeight() = HEIGHT
            override fun getTimestamp() = System.nanoTime()
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = emptyArray<Plane>()
            override fun close() {}
        }
        val info = standIn(androidx.camera.core.ImageInfo::class.java) { null }
        return standIn(ImageProxy::class.java) {
            when (it) {
                "getImage" -> image
                "getImageInfo" -> info
                "getFormat" -> ImageFormat.YUV_420_888
                "getWidth" -> WIDTH
                "getHeight" -> HEIGHT
                "getCropRect" -> Rect(0, 0, WIDTH, HEIGHT)
                else -> null
            }
        }
    }

    /** A QR code filling the frame, holding [value]. */
    private fun barcode(value: String) = Barcode(standIn(BarcodeSource::class.java) {
        when (it) {
            "getFormat" -> Barcode.FORMAT_QR_CODE
            "getValueType" -> Barcode.TYPE_TEXT
            "getRawValue", "getDisplayValue" -> value
            "getRawBytes" -> value.toByteArray()
            "getBoundingBox" -> Rect(0, 0, WIDTH, HEIGHT)
            else -> null
        }
    })

    private val camera: Camera by lazy {
        val zoom = standIn(ZoomState::class.java) { if (it == "getLinearZoom") 0f else 1f }
        val info = standIn(androidx.camera.core.CameraInfo::class.java) { if (it == "getZoomState") MutableLiveData(zoom) else null }
        // Every CameraControl call returns null, where CameraX returns a ListenableFuture; all
        // zoom ratios read 1 with linear zoom 0, hasFlashUnit is false and the torch state is
        // null.
        val control = standIn(androidx.camera.core.CameraControl::class.java) { null }
        standIn(Camera::class.java) {
            when (it) {
                "getCameraInfo" -> info
                "getCameraControl" -> control
                else -> null
            }
        }
    }

    /** An interface's stand-in answering each method by name; primitives default to zero or false. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> standIn(type: Class<T>, answer: (String) -> Any?): T =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            when (method.name) {
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "stand-in ${type.simpleName}"
                else -> answer(method.name) ?: when (method.returnType) {
                    Int::class.javaPrimitiveType -> 0
                    Long::class.javaPrimitiveType -> 0L
                    Float::class.javaPrimitiveType -> 0f
                    Boolean::class.javaPrimitiveType -> false
                    else -> null
                }
            }
        } as T

    /** CameraX's provider: ready at once, with the one back camera. */
    @Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider\$Companion", isInAndroidSdk = false)
    class ShadowProviderCompanion {
        @Implementation
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(provider) }

        private val provider: ProcessCameraProvider by lazy {
            // Made as CameraX makes it, around an idle inner provider; its camera work is ShadowProvider's.
            val impl = Class.forName("androidx.camera.lifecycle.LifecycleCameraProviderImpl")
            ProcessCameraProvider::class.java.getDeclaredConstructor(impl).apply { isAccessible = true }
                .newInstance(impl.getDeclaredConstructor().newInstance())
        }
    }

    @Implements(value = ProcessCameraProvider::class, isInAndroidSdk = false)
    class ShadowProvider {
        @Implementation
        fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase?): Camera {
            bound.addAll(useCases.filterNotNull())
            return camera
        }

        @Implementation
        fun unbind(vararg useCases: UseCase?) {
            bound.removeAll(useCases.filterNotNull().toSet())
        }

        @Implementation
        fun unbindAll() = bound.clear()

        @Implementation
        fun isBound(useCase: UseCase) = useCase in bound
    }

    @Implements(value = ImageAnalysis::class, isInAndroidSdk = false)
    class ShadowImageAnalysis {
        @Implementation
        fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
            DeviceCamera.analyzer = executor to analyzer
        }
    }

    /** ML Kit's decoder: finds the code the camera is pointed at. */
    @Implements(className = "com.google.mlkit.vision.barcode.BarcodeScanning", isInAndroidSdk = false)
    class ShadowBarcodeScanning {
        companion object {
            @JvmStatic
            @Implementation
            fun getClient(options: BarcodeScannerOptions): BarcodeScanner = standIn(BarcodeScanner::class.java) {
                if (it == "process") Tasks.forResult(listOfNotNull(payload?.let(::barcode))) else null
            }
        }
    }

    /** ML Kit's image wrapper, which on a device also reports the frame to ML Kit's own logging. */
    @Implements(value = InputImage::class, isInAndroidSdk = false)
    class ShadowInputImage {
        companion object {
            @JvmStatic
            @Implementation
            fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage =
                InputImage::class.java.getDeclaredConstructor(Image::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, android.graphics.Matrix::class.java).apply { isAccessible = true }
                    .newInstance(image, image.width, image.height, rotationDegrees, null)
        }
    }
}
