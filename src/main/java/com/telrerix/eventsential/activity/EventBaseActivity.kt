/*
 * Runs beacon-based event messaging for screens that show an event. Two daemon timers post work to
 * the main thread. One work item checks every few minutes whether the selected event qualifies for
 * scanning and, if so, connects the Google API client. onConnected then reads the last known
 * location, and userLocationChanged binds the shared BeaconManager near the venue. After binding,
 * onBeaconServiceConnect registers one region per stored beacon and installs a notifier that
 * tracks entered regions in activeRegions. The other work item re-processes those regions every
 * minute and turns unshown beacon messages into an in-app dialog plus a system notification.
 */
package com.telrerix.eventsential.activity

import android.Manifest
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.ErrorDialogFragment
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.dao.BeaconDao
import com.telrerix.eventsential.greendao.dao.BeaconMessageDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Tools

import java.io.Serializable
import java.util.Arrays
import java.util.Date
import java.util.Hashtable
import java.util.Timer
import java.util.TimerTask

import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.Region

import timber.log.Timber

/**
 * Subclasses get the whole beacon pipeline by extending this class. Every beacon step is skipped
 * unless ESApp reports that the device supports beacons, and this is rechecked in onCreate,
 * onDestroy and each scheduled step.
 */
open class EventBaseActivity : BaseActivity(), BeaconConsumer,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Assigned each time userLocationChanged runs, whatever the distance, so it stays null until a
     * location has arrived. Later steps treat null as meaning scanning never started.
     */
    private var mBeaconManager: BeaconManager? = null
    /**
     * Cleared at the start of every tryEnableBeaconScanning run and set to true only inside the
     * event window. userLocationChanged ignores locations while it is false, so a location that
     * arrives after the window has closed binds nothing.
     */
    private var shouldEnableBeaconScanning = false
    private var enableBeaconScanningTask: EnableBeaconScanningTask? = null
    private var enableBeaconScanningTimer: Timer? = null
    /**
     * Widens both ends of the event. For an event starting at S and ending at E, scanning is
     * allowed while S - 864000000 < now < E + 864000000.
     */
    private val beaconEventWindow: Long = 864000000 // 10 days in milliseconds
    private val enableBeaconScanningTaskInterval: Long = 300000 // 5 minutes in milliseconds
    private var periodicBeaconScanTask: PeriodicBeaconScanTask? = null
    private var periodicBeaconScanTimer: Timer? = null
    private val periodicBeaconScanTaskInterval: Long = 60000 // 1 minute in milliseconds
    /**
     * Built while the activity is constructed on the main thread, so runnables posted by the timer
     * tasks run on the main thread, not on the timer threads.
     */
    private val handler = Handler()
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Keyed by region unique id. Entries are added on region entry and removed on exit, so the
     * table holds the regions the device is inside now.
     */
    private val activeRegions = Hashtable<String, Region>()
    /**
     * Kept so the previous notifier can be removed before a new one is added and again on destroy.
     * Without it the library would deliver each enter event once per reconnection.
     */
    private var monitorNotifier: MonitorNotifier? = null

    /**
     * Reading this property has a side effect. When Play services is unavailable, it shows an
     * error dialog on every read, and tryEnableBeaconScanning reads it on every scheduled run.
     */
    private val isGooglePlayServicesConnected: Boolean
        get() {
            // Check that Google Play services is available
            val resultCode = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this)
            return if (resultCode == ConnectionResult.SUCCESS) {
                Timber.d("Google Play services is available.")
                true
            } else {
                val errorDialog =
                    GoogleApiAvailability.getInstance()
                        .getErrorDialog(this, resultCode, CONNECTION_FAILURE_RESOLUTION_REQUEST)
                // getErrorDialog can return null for result codes that have no dialog. The
                // property then shows nothing and still returns false.
                if (errorDialog != null) {
                    val errorFragment = ErrorDialogFragment.newInstance(errorDialog)
                    errorFragment.show(fragmentManager, "Location Updates")
                }
                false
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The missing extra is only logged; the activity keeps going without it.
        if (!intent.hasExtra("ContextEventID")) {
            Timber.e("This is an event-context activity, but no context event ID was supplied.")
        }
        if (ESApp.getInstance().deviceSupportsBeacons()) {
            // The client is only built here. connect() is called later, from
            // tryEnableBeaconScanning, from onRequestPermissionsResult or after an error
            // resolution in onActivityResult.
            mGoogleApiClient = GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build()
            enableBeaconScanningTask = EnableBeaconScanningTask()
            enableBeaconScanningTimer =
                Timer("enableBeaconScanningTimer", /*isDaemon=*/ true)
            // A delay of 0 makes the first check run at once, posted to the main thread. Later
            // checks follow every enableBeaconScanningTaskInterval.
            enableBeaconScanningTimer!!.scheduleAtFixedRate(
                enableBeaconScanningTask,
                0,
                enableBeaconScanningTaskInterval
            )
            periodicBeaconScanTask = PeriodicBeaconScanTask()
            periodicBeaconScanTimer =
                Timer("periodicBeaconScanTimer", /*isDaemon=*/ true)
            // The first run comes after 5000 ms, then one every 60000 ms. With fixed-rate
            // scheduling, a run that starts late is followed by quick catch-up runs.
            periodicBeaconScanTimer!!.scheduleAtFixedRate(
                periodicBeaconScanTask,
                5000,
                periodicBeaconScanTaskInterval
            )
        }
    }

    /**
     * Tears down in order: unbind the manager, remove the notifier, disconnect the client, then
     * cancel both timers so no new tasks are posted.
     */
    override fun onDestroy() {
        if (ESApp.getInstance().deviceSupportsBeacons()) {
            if (mBeaconManager != null && mBeaconManager!!.isBound(this)) {
                mBeaconManager!!.unbind(this)
            }
            monitorNotifier?.let { mBeaconManager?.removeMonitorNotifier(it) }
            mGoogleApiClient?.disconnect()
            enableBeaconScanningTimer?.cancel()
            periodicBeaconScanTimer?.cancel()
        }
        super.onDestroy()
    }

    @Synchronized
    private fun tryEnableBeaconScanning() {
        // Cleared first so that every early return below leaves location results ignored.
        shouldEnableBeaconScanning = false
        if (!ESApp.getInstance().deviceSupportsBeacons()) {
            return
        }
        if (!isGooglePlayServicesConnected) {
            Timber.e("Unable to connect to Google Play Services")
            return
        }
        val selectedEvent = ESApp.getInstance().selectedEvent
        if (selectedEvent != null) {
            Timber.d("Event has beacons: " + selectedEvent.hasBeacons + "; Coords: " + selectedEvent.venueLatitude + ", " + selectedEvent.venueLongitude)
        }
        // All six values must be present. Comparing hasBeacons with true also rejects a null flag.
        if (selectedEvent != null && selectedEvent.hasBeacons == true && selectedEvent.venueLatitude != null && selectedEvent.venueLongitude != null && selectedEvent.startDate != null && selectedEvent.endDate != null) {
            val currentDate = java.util.Date().time
            val eventStartDate = selectedEvent.startDate!!.time
            val eventEndDate = selectedEvent.endDate!!.time
            // Example: an event from day 20 to day 22 allows scanning from just after day 10 until
            // just before day 32. The strict comparisons exclude both boundary instants.
            if (eventStartDate - beaconEventWindow < currentDate && eventEndDate + beaconEventWindow > currentDate) {
                try {
                    // Set before the permission check, so a location that arrives after permission
                    // is granted later is still accepted by userLocationChanged.
                    shouldEnableBeaconScanning = true
                    if (ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                        == PackageManager.PERMISSION_GRANTED
                    ) {
                        Timber.d("Connecting to Google API client to get the user's location")
                        // The flow continues asynchronously in onConnected, or in
                        // onConnectionFailed if the connection does not succeed.
                        mGoogleApiClient?.connect()
                    } else {
                        requestLocationPermissionIfAble()
                    }
                    // Returning here skips the cleanup below, which therefore runs only when the
                    // event is missing, incomplete, outside its window, or the try block threw.
                    return
                } catch (e: Exception) {
                    Timber.w(e, "Exception caught while attempting to connect to Location Services")
                }
            }
        }

        // The event doesn't have beacon scanning enabled or the event window has passed;
        // unregister from any existing beacon regions
        if (mBeaconManager != null) {
            // The cleanup stops every region the shared manager monitors, not only this event's
            // regions. The manager itself stays bound.
            val regions = mBeaconManager!!.monitoredRegions
            if (regions != null) {
                for (region in regions) {
                    try {
                        Timber.d("Un-registering obsolete beacon region: $region")
                        mBeaconManager?.stopMonitoringBeaconsInRegion(region)
                    } catch (e: Exception) {
                        Timber.e(e, "Exception caught while attempting to unregister from region $region")
                    }
                }
            }
        }
    }

    /**
     * Receives the result of the last-location lookup in onConnected. It binds the beacon manager
     * when the device is closer than 3000 m to the venue, and unbinds it otherwise.
     */
    private fun userLocationChanged(location: Location?) {
        if (!shouldEnableBeaconScanning || location == null) {
            return
        }
        val selectedEvent = ESApp.getInstance().selectedEvent ?: return
        val distanceFromVenue: Float
        try {
            val venue = Location("Eventsential")
            // The !! operators throw when the venue coordinates are null. The catch then returns
            // without binding or unbinding anything.
            venue.latitude = selectedEvent.venueLatitude!!.toDouble()
            venue.longitude = selectedEvent.venueLongitude!!.toDouble()
            distanceFromVenue = location.distanceTo(venue)
            Timber.d("User's distance to event venue: $distanceFromVenue meters")
        } catch (e: Exception) {
            return
        }
        // Fetched before the distance check so the else branch can unbind a manager that an
        // earlier call bound. The instance is shared across the whole application.
        mBeaconManager = BeaconManager.getInstanceForApplication(this)
        // Example: 2500.0 m binds the manager, while 3000.0 m or more unbinds it if it is bound.
        if (distanceFromVenue < 3000 && distanceFromVenue >= 0) {
            // We're within 3km of the event venue; let's start scanning
            // for beacons.
            if (mBeaconManager != null) {
                // Matching by layout keeps repeated calls, one per location result, from adding
                // the same parser to the shared manager again.
                if (mBeaconManager!!.beaconParsers.none { it.layout == "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24" }) {
                    mBeaconManager!!.beaconParsers.add(
                        BeaconParser()
                            .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24")
                    )
                }
                // The values are in milliseconds: 60 s between scans in the background and 15 s in
                // the foreground.
                mBeaconManager!!.setBackgroundBetweenScanPeriod(60000)
                mBeaconManager!!.setForegroundBetweenScanPeriod(15000)
                // Binding makes the library call onBeaconServiceConnect, where the regions and the
                // notifier are set up.
                mBeaconManager!!.bind(this)
            }
        } else {
            // The user is too far from the event venue to warrant beacon scanning.
            if (mBeaconManager != null && mBeaconManager!!.isBound(this)) {
                Timber.d("Unbinding beacon manager since the device is no longer within 3000 meters of the event venue")
                mBeaconManager?.unbind(this)
            }
        }
    }

    /**
     * Called only from onBeaconServiceConnect. It first registers one region per complete beacon
     * record, then stops every monitored region whose id was not registered in this pass.
     */
    private fun updateBeaconRegistrations() {
        val selectedEvent = ESApp.getInstance().selectedEvent ?: return
        val registeredRegionIds = ArrayList<String>()

        // Sync the beacons in the database with the beacons we are registered for monitoring in the
        // beacon library.
        selectedEvent.resetBeacons()
        val eventBeacons = selectedEvent.beacons
        if (eventBeacons != null) {
            for (beacon in eventBeacons) {
                // Ensure that the venue's Beacon record contains enough info to register
                // it for monitoring.
                if (beacon.uuid != null && beacon.major != null && beacon.minor != null) {
                    try {
                        Timber.d("Registering for beacon monitoring: [${beacon.uuid}] [${beacon.major}] [${beacon.minor}]")
                        mBeaconManager?.startMonitoringBeaconsInRegion(
                            Region("ESBeacon${beacon.id}", Identifier.parse(beacon.uuid), Identifier.fromInt(
                                (beacon.major)!!
                            ), Identifier.fromInt(
                                (beacon.minor)!!
                            ))
                        )
                        // An id is added only after registration succeeded, so a region whose
                        // registration threw is also removed in the cleanup pass.
                        registeredRegionIds.add("ESBeacon${beacon.id}")
                    } catch (e: RemoteException) {
                        Timber.e(
                            e,
                            "Exception caught while attempting to register beacon monitoring for [${beacon.uuid}] [${beacon.major}] [${beacon.minor}]"
                        )
                    }
                }
            }
        }
        val existingRegions = mBeaconManager?.monitoredRegions
        if (existingRegions != null) {
            for (region in existingRegions) {
                // Regions with a null unique id are skipped, and so are never stopped here.
                if (region.uniqueId != null && !registeredRegionIds.contains(region.uniqueId)) {
                    try {
                        Timber.d("Un-registering obsolete beacon region: $region")
                        mBeaconManager?.stopMonitoringBeaconsInRegion(region)
                    } catch (e: Exception) {
                        Timber.e(e, "Exception caught while attempting to unregister from region $region")
                    }
                }
            }
        }
    }

    /**
     * Each minute it feeds every region the device is still inside back through processBeacon.
     * That refreshes lastDetected and requests the message again while the device stays in range.
     */
    @Synchronized
    private fun processNearbyBeacons() {
        // Returns only when a manager exists but is not bound. With a null manager the loop still
        // runs, but activeRegions is empty then because the notifier is only added once a manager
        // is bound.
        if (!ESApp.getInstance().deviceSupportsBeacons() || mBeaconManager != null && !mBeaconManager!!.isBound(
                this
            )
        ) {
            return
        }
        val iterator: Iterator<Region> = activeRegions.values.iterator()
        while (iterator.hasNext()) {
            val region = iterator.next()
            // The region's first id is used as the uuid string and the second and third as
            // integers, matching the columns processBeacon queries.
            processBeacon(region.id1.toString(), region.id2.toInt(), region.getId3().toInt())
        }
    }

    /**
     * Called by the beacon library once binding completes. On every call it re-syncs the regions
     * and replaces the notifier.
     */
    override fun onBeaconServiceConnect() {
        if (mBeaconManager != null && mBeaconManager!!.isBound(this)) {
            updateBeaconRegistrations()
            // The previous notifier is replaced on every service connection. Entry and exit only
            // update activeRegions and trigger processing.
            monitorNotifier?.let { mBeaconManager?.removeMonitorNotifier(it) }
            monitorNotifier = object : MonitorNotifier {
                override fun didEnterRegion(beaconRegion: Region) {
                    val uniqueIdentifier: String = beaconRegion.getUniqueId()
                    Timber.v("ENTERED beacon region: $beaconRegion")
                    // The region is recorded even when no event is selected or its ids are
                    // missing. Processing below needs all three ids.
                    activeRegions[uniqueIdentifier] = beaconRegion
                    if (ESApp.getInstance().selectedEvent != null && beaconRegion.id1 != null && beaconRegion.id2 != null
                        && beaconRegion.getId3() != null
                    ) {
                        processBeacon(
                            beaconRegion.id1.toString(),
                            beaconRegion.id2.toInt(),
                            beaconRegion.getId3().toInt()
                        )
                    }
                }

                override fun didExitRegion(beaconRegion: Region) {
                    val uniqueIdentifier: String = beaconRegion.getUniqueId()
                    Timber.v("EXITED beacon region: $beaconRegion")
                    // Once removed, the region is no longer refreshed by processNearbyBeacons.
                    activeRegions.remove(uniqueIdentifier)
                }

                override fun didDetermineStateForRegion(i: Int, beaconRegion: Region) {}
            }
            mBeaconManager?.addMonitorNotifier(monitorNotifier!!)
        }
    }

    /**
     * Matches a stored beacon by event id, uuid, major and minor. greenDAO's unique() returns null
     * when no row matches and throws when more than one does.
     */
    private fun processBeacon(uuid: String, major: Int?, minor: Int?) {
        if (ESApp.getInstance().selectedEvent == null) {
            return
        }
        Timber.v("Attempting to process beacon: [$uuid] [$major] [$minor]")
        val dao = ESApp.getInstance().daoSession.beaconDao
        val eventBeacon = dao.queryBuilder().where(
            BeaconDao.Properties.EventId.eq(ESApp.getInstance().selectedEvent?.id),
            BeaconDao.Properties.Uuid.eq(uuid),
            BeaconDao.Properties.Major.eq(major),
            BeaconDao.Properties.Minor.eq(minor)).unique()
        if (eventBeacon == null) {
            Timber.w("Unknown beacon detected: [$uuid] [$major] [$minor]")
            return
        }
        // Updated on every detection, including each periodic re-processing of a region the device
        // is still inside.
        eventBeacon.lastDetected = Date()
        dao.update(eventBeacon)
        Timber.v("Updated beacon last-detected timestamp")
        // Passes the stored record's values rather than the region's values.
        ESApp.getInstance().fetchBeaconMessage(
            eventBeacon.eventId,
            eventBeacon.uuid,
            eventBeacon.major,
            eventBeacon.minor
        )
    }

    /**
     * For each message of the selected event not yet shown, this shows an in-app dialog and posts
     * a system notification. Each part has its own try block, so a failure in one does not stop
     * the other. The record is marked shown either way, so a message whose display failed is not
     * tried again.
     */
    @Synchronized
    private fun processBeaconMessageNotifications() {
        if (!ESApp.getInstance().deviceSupportsBeacons() || ESApp.getInstance().selectedEvent == null || mBeaconManager == null) {
            return
        }
        val dao = ESApp.getInstance().daoSession.beaconMessageDao
        val records = dao.queryBuilder().where(
            BeaconMessageDao.Properties.EventId.eq(ESApp.getInstance().selectedEvent?.id)).list()
        for (record in records) {
            // Comparing with true treats a null flag as not shown.
            if (record.hasShownNotification != true) {
                try {
                    Timber.d("Building beacon message notification dialog")
                    val dialog = MultiButtonDialogFragment.newInstance()
                    val args = Bundle()
                    args.putInt("iconId", 0)
                    args.putString("title", record.title)
                    args.putString("message", Tools.fromHtml(record.content).toString())
                    args.putString(
                        "yesButtonText",
                        getString(R.string.BeaconNotificationDialogYesButton)
                    )
                    args.putString(
                        "noButtonText",
                        getString(R.string.BeaconNotificationDialogNoButton)
                    )
                    dialog.arguments = args
                    dialog.setListener(object : MultiButtonDialogFragmentListener {
                        override fun onPositiveActionSelected() {
                            try {
                                // Dismisses the dialog by looking up its tag, not through a
                                // captured reference. This inner value hides the outer dialog
                                // value of the same name.
                                val dialog =
                                    supportFragmentManager.findFragmentByTag(
                                        "YesNoDialogFragment"
                                    ) as MultiButtonDialogFragment?
                                dialog?.dismissAllowingStateLoss()
                                openAlerts()
                                val notificationManager =
                                    getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
                                // Cancels the id currently stored in the counter, which is the
                                // most recently posted beacon notification, not necessarily the
                                // one for this record.
                                notificationManager?.cancel(ESApp.getInstance().beaconNotificationId)
                            } catch (exception: Exception) {
                                Timber.w("Could not close dialog fragment")
                            }
                        }

                        override fun onNeutralActionSelected() {}
                        override fun onNegativeActionSelected() {
                            try {
                                val dialog =
                                    supportFragmentManager.findFragmentByTag(
                                        "YesNoDialogFragment"
                                    ) as MultiButtonDialogFragment?
                                dialog?.dismissAllowingStateLoss()
                                val notificationManager =
                                    getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
                                notificationManager?.cancel(ESApp.getInstance().beaconNotificationId)
                            } catch (exception: Exception) {
                                Timber.w("Could not close dialog fragment")
                            }
                        }
                    })
                    Timber.d("Attempting to display beacon message notification dialog")
                    val fm: FragmentManager = supportFragmentManager
                    val ft: FragmentTransaction = fm.beginTransaction()
                    ft.add(dialog, "YesNoDialogFragment")
                    // commitAllowingStateLoss lets the transaction go through even after the
                    // activity's state has been saved, for example when the timer fires while the
                    // screen is in the background. In that case the dialog is not restored.
                    ft.commitAllowingStateLoss()
                } catch (exception: Exception) {
                    Timber.e(
                        exception,
                        "Exception caught while attempting to create beacon message dialog"
                    )
                }
                try {
                    Timber.v("Generating beacon system notification")
                    val notificationBuilder =
                        NotificationCompat.Builder(this, "announcement")
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setSmallIcon(R.drawable.ic_stat_notification)
                            .setContentTitle(record.title)
                            .setContentText(Tools.fromHtml(record.content).toString())
                            .setStyle(
                                NotificationCompat.BigTextStyle().bigText(
                                    Tools.fromHtml(
                                        record.content
                                    ).toString()
                                )
                            )
                            .setAutoCancel(true)
                    val resultIntent = Intent(Intent.ACTION_MAIN)
                    resultIntent.setClass(applicationContext, AppLoaderActivity::class.java)
                    resultIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                    // These are the same extras that openAlerts sends. Here TaskStackBuilder
                    // builds the back stack in place of task flags.
                    resultIntent.putExtra("EventID", ESApp.getInstance().selectedEvent?.id as Serializable?)
                    resultIntent.putExtra("SelectedItemHref", "screen://announcements")
                    resultIntent.putExtra("ForceUpdate", true)
                    val stackBuilder = TaskStackBuilder.create(this)
                    stackBuilder.addNextIntent(resultIntent)
                    // Request code 0 with FLAG_UPDATE_CURRENT means all beacon notifications share
                    // one PendingIntent, and its extras are replaced each time. Recent Android
                    // versions require a mutability flag on a PendingIntent, and FLAG_IMMUTABLE
                    // meets that.
                    notificationBuilder.setContentIntent(
                        stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    )
                    val notificationManager =
                        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    // Each notification gets a new id. For example, a stored 4 posts as 5 and then
                    // stores 5. The counter is saved only after notify returns, so a failure
                    // leaves it unchanged.
                    val nextNotificationId: Int = ESApp.getInstance().beaconNotificationId + 1
                    notificationManager.notify(nextNotificationId, notificationBuilder.build())
                    ESApp.getInstance().beaconNotificationId = nextNotificationId
                } catch (exception: Exception) {
                    Timber.e(
                        exception,
                        "Exception caught while attempting to create beacon message system notification"
                    )
                }
                // Runs after both attempts, whether or not either succeeded.
                record.hasShownNotification = true
                dao.update(record)
            }
        }
    }

    /**
     * Restarts AppLoaderActivity in a fresh task on the announcements screen. NEW_TASK together
     * with CLEAR_TASK replaces the current task rather than stacking on it.
     */
    private fun openAlerts() {
        if (ESApp.getInstance().selectedEvent == null) {
            return
        }
        val resultIntent = Intent(Intent.ACTION_MAIN)
        resultIntent.setClass(applicationContext, AppLoaderActivity::class.java)
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        resultIntent.putExtra("EventID", ESApp.getInstance().selectedEvent?.id as Serializable?)
        resultIntent.putExtra("SelectedItemHref", "screen://announcements")
        resultIntent.putExtra("ForceUpdate", true)
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(resultIntent)
    }

    /**
     * Shows an explanation dialog first when Android says a rationale should be shown, and
     * otherwise requests the permission directly. The result arrives in
     * onRequestPermissionsResult. Because tryEnableBeaconScanning and onConnected both call this,
     * a denied permission can be requested again every five minutes.
     */
    private fun requestLocationPermissionIfAble() {
        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {

            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.BeaconPermissionDialogTitle))
                .setMessage(getString(R.string.BeaconPermissionDialogMessage))
                .setPositiveButton(
                    android.R.string.ok
                ) { _, _ ->
                    ActivityCompat.requestPermissions(
                        this@EventBaseActivity, arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION),
                        Constants.REQUEST_CODE_PERMISSION_LOCATION
                    )
                }
                .show()
        } else {

            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION
                ),
                Constants.REQUEST_CODE_PERMISSION_LOCATION
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This request code comes from startResolutionForResult in onConnectionFailed or from the
        // Play services error dialogs. Only RESULT_OK leads to a new connection attempt.
        if (requestCode == CONNECTION_FAILURE_RESOLUTION_REQUEST) {
            if (resultCode == RESULT_OK) {
                try {
                    // Attempt to connect again
                    mGoogleApiClient?.connect()
                } catch (e: Exception) {
                    Timber.e(e, "Failed to handle Google Play Services connection failure resolution")
                }
            }
        }
    }

    /**
     * run() executes on the timer's thread. Posting to the handler moves the work to the main
     * thread, and the catch makes a failure be logged rather than thrown there.
     */
    private inner class EnableBeaconScanningTask : TimerTask() {
        public override fun run() {
            handler.post(Runnable {
                try {
                    tryEnableBeaconScanning()
                } catch (e: Exception) {
                    Timber.w(e, "Error in tryEnableBeaconScanning()")
                }
            })
        }
    }

    /**
     * The two steps are guarded separately, so an error while processing regions still lets
     * message notifications be shown in the same run.
     */
    private inner class PeriodicBeaconScanTask : TimerTask() {
        public override fun run() {
            handler.post(Runnable {
                try {
                    processNearbyBeacons()
                } catch (e: Exception) {
                    Timber.w(e, "Error in processNearbyBeacons()")
                }
                try {
                    processBeaconMessageNotifications()
                } catch (e: Exception) {
                    Timber.w(e, "Error in processBeaconMessageNotifications()")
                }
            })
        }
    }

    /**
     * Called once the Google API client connects. The permission is checked again because it may
     * have been revoked since tryEnableBeaconScanning ran. The last location can be null, and
     * userLocationChanged then returns without doing anything.
     */
    public override fun onConnected(dataBundle: Bundle?) {
        try {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                val fusedLocationClient = LocationServices
                    .getFusedLocationProviderClient(this)
                val locationProviderClient =
                    fusedLocationClient.lastLocation
                locationProviderClient.addOnSuccessListener { location -> userLocationChanged(location) }
                locationProviderClient.addOnFailureListener { Timber.e("Failed to get user's location; unable to proceed with beacon scanning.") }
            } else {
                requestLocationPermissionIfAble()
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception caught in Location Services onConnected()")
        }
    }

    public override fun onConnectionSuspended(cause: Int) {}
    /**
     * When the failure has a resolution, the outcome comes back through onActivityResult with
     * CONNECTION_FAILURE_RESOLUTION_REQUEST, which reconnects on success. Otherwise only an error
     * dialog is shown, when one exists.
     */
    public override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Timber.w("Connection to Location Services failed")
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(
                    this,
                    CONNECTION_FAILURE_RESOLUTION_REQUEST
                )
            } catch (e: Exception) {
                Timber.e(
                    e,
                    "Failed to resolve Google Play Services error using specified resolution"
                )
            }
        } else {
            try {
                val dialog: Dialog? = GooglePlayServicesUtil.getErrorDialog(
                    connectionResult.errorCode,
                    this,
                    CONNECTION_FAILURE_RESOLUTION_REQUEST
                )
                if (dialog != null) {
                    val errorFragment =
                        ErrorDialogFragment.newInstance(dialog)
                    errorFragment.show(fragmentManager, "Location Updates")
                }
            } catch (e: Exception) {
                Timber.e(e, "Failed to open Google Play Services error dialog")
            }
        }
    }

    /**
     * Every request code is handled the same way, and only the first grant result is checked. A
     * grant reconnects the client, which leads back into onConnected.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val permissionsString = Arrays.toString(permissions)
        val grantResultsString = Arrays.toString(grantResults)
        Timber.d("onRequestPermissionsResult: $requestCode, $permissionsString, $grantResultsString")
        if (grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            Timber.d("Permission granted!")
            // Permission for fine location was just granted; attempt to
            // connect to Google's location services
            mGoogleApiClient?.connect()
        }
    }

    companion object {
        /**
         * Google Play Services error resolution request code.
         */
        private const val CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000
    }
}
