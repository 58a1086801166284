// Stand-in for the device's location through Google Play services (the Play services app, its GoogleApiClient
// connection and play-services-location's fused location provider), none of which runs on the JVM. Robolectric
// shadows report Play services as present, connect a client as soon as it asks, and answer the last known location
// with where the test put the device (DeviceLocation.at), so the app's own location handling takes it from there.
package stubdevice

import android.app.Activity
import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.FileDescriptor
import java.io.PrintWriter
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

object DeviceLocation {
    @Volatile private var location: Location? = null

    /** Puts the device at [latitude], [longitude]. */
    fun at(latitude: Double, longitude: Double) {
        location = Location("fused").apply {
            this.latitude = latitude
            this.longitude = longitude
        }
    }

    /** The Play services app: installed and up to date. */
    @Implements(value = GoogleApiAvailability::class, isInAndroidSdk = false)
    class ShadowPlayServices {
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
    }

    /** Builds clients that connect to Play services at once and tell the builder's callbacks. */
    @Implements(value = GoogleApiClient.Builder::class, isInAndroidSdk = false)
    class ShadowClientBuilder {
        @RealObject
        private lateinit var builder: GoogleApiClient.Builder
        private val callbacks = mutableListOf<GoogleApiClient.ConnectionCallbacks>()

        @Implementation
        fun addConnectionCallbacks(callbacks: GoogleApiClient.ConnectionCallbacks): GoogleApiClient.Builder {
            this.callbacks += callbacks
            return builder
        }

        /**
         * Added APIs and failure listeners are ignored and a client is built even with no API,
         * where the real builder refuses to build without one.
         */
        @Implementation
        fun build(): GoogleApiClient = Client(callbacks)
    }

    /** The fused location provider: its last location is where the device was put. */
    @Implements(value = LocationServices::class, isInAndroidSdk = false)
    class ShadowLocationServices {
        companion object {
            @JvmStatic
            @Implementation
            fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient =
                Proxy.newProxyInstance(FusedLocationProviderClient::class.java.classLoader,
                    arrayOf(FusedLocationProviderClient::class.java)) { proxy, method, args ->
                    when (method.name) {
                        "getLastLocation" -> Tasks.forResult(location)
                        "equals" -> proxy === args?.get(0)
                        "hashCode" -> System.identityHashCode(proxy)
                        else -> throw UnsupportedOperationException(method.name)
                    }
                } as FusedLocationProviderClient
        }
    }

    /** A connection to Play services; like the real one, it reports being connected on the main thread. */
    private class Client(private val callbacks: List<GoogleApiClient.ConnectionCallbacks>) : GoogleApiClient() {
        private var connected = false

        override fun connect() {
            connected = true
            Handler(Looper.getMainLooper()).post { callbacks.forEach { it.onConnected(null) } }
        }

        override fun disconnect() {
            connected = false
        }

        override fun reconnect() = connect()
        override fun isConnected() = connected
        /**
         * Always false, even between connect and the posted callback, where the real client
         * reports true while a connection is under way.
         */
        override fun isConnecting() = false
        override fun blockingConnect(): ConnectionResult = ConnectionResult.RESULT_SUCCESS.also { connect() }
        override fun blockingConnect(timeout: Long, unit: TimeUnit) = blockingConnect()
        override fun getConnectionResult(api: Api<*>): ConnectionResult = ConnectionResult.RESULT_SUCCESS
        override fun hasConnectedApi(api: Api<*>) = connected
        override fun clearDefaultAccountAndReconnect(): PendingResult<Status> = throw UnsupportedOperationException()
        override fun dump(prefix: String, fd: FileDescriptor, writer: PrintWriter, args: Array<String>) {}
        override fun stopAutoManage(activity: androidx.fragment.app.FragmentActivity) {}
        /**
         * Registering callbacks after build throws, where the real client adds them.
         */
        override fun registerConnectionCallbacks(callbacks: ConnectionCallbacks) = throw UnsupportedOperationException()
        override fun unregisterConnectionCallbacks(callbacks: ConnectionCallbacks) = throw UnsupportedOperationException()
        override fun isConnectionCallbacksRegistered(callbacks: ConnectionCallbacks) = callbacks in this.callbacks
        override fun registerConnectionFailedListener(listener: OnConnectionFailedListener) = throw UnsupportedOperationException()
        override fun unregisterConnectionFailedListener(listener: OnConnectionFailedListener) = throw UnsupportedOperationException()
        override fun isConnectionFailedListenerRegistered(listener: OnConnectionFailedListener) = false
    }
}
