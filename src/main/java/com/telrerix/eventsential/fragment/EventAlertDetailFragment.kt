/*
 * Shows the details of one event alert or one beacon message and marks it as seen. The IDs come
 * from the fragment arguments in onCreate, or later from the two setters. onResume registers an
 * update receiver and calls loadDetails. loadDetails reads the record through lazily cached
 * properties backed by the app's DAO session, fills the bound views, and flags the record through
 * ESApp. It then asks an EventMainActivity host to recount unread alerts. The view binding exists
 * only between onCreateView and onDestroyView.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.EventMainActivity
import com.telrerix.eventsential.databinding.FragmentAlertdetailBinding
import com.telrerix.eventsential.greendao.Alert
import com.telrerix.eventsential.greendao.BeaconMessage
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools
import java.text.DateFormat
import timber.log.Timber

/**
 * Event alert detail fragment for viewing details of an event alert.
 */
class EventAlertDetailFragment : BaseFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so binding throws if it is read outside
     * that window.
     */
    private var _binding: FragmentAlertdetailBinding? = null
    private val binding get() = _binding!!

    /**
     * A value of 0 means no item; when both IDs are nonzero, loadDetails shows the alert and
     * ignores the beacon message.
     */
    private var alertId: Long? = 0L
    private var beaconMessageId: Long? = 0L

    private var _alert: Alert? = null
    /**
     * The DAO load runs only while the cache is empty, so a null result is retried on every access
     * until a record is found or setAlertId resets the cache.
     */
    private val alert: Alert?
        get() {
            if (_alert == null) {
                _alert = ESApp.getInstance().daoSession.alertDao.load(alertId)
            }
            return _alert
        }

    private var _beaconMessage: BeaconMessage? = null
    private val beaconMessage: BeaconMessage?
        get() {
            if (_beaconMessage == null) {
                _beaconMessage = ESApp.getInstance().daoSession.beaconMessageDao.load(beaconMessageId)
            }
            return _beaconMessage
        }

    private lateinit var receiver: AlertsUpdateReceiver

    /**
     * Inner class broadcast receiver for receiving notifications of updates for alerts.
     */
    inner class AlertsUpdateReceiver : BroadcastReceiver() {
        /**
         * Reloads only when the fragment is attached, a selected event exists, the broadcast's
         * EventID matches it, Success is true and an alert ID is set; a missing EventID reads as
         * 0L and never matches a real ID.
         */
        override fun onReceive(context: Context, intent: Intent) {
            activity ?: return

            if (ESApp.getInstance().selectedEvent != null) {
                val evt = ESApp.getInstance().selectedEvent
                val correctEvent = evt != null && intent.getLongExtra("EventID", 0L) == evt.getId()
                if (correctEvent) {
                    if (activity != null) {
                        val success = intent.getBooleanExtra("Success", false)
                        if (success) {
                            if (alertId != 0L) {
                                loadDetails()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)

        // Get fragment arguments
        val args = arguments
        if (args != null) {
            // Bundle.getLong returns 0L for an absent key, so a missing argument means no item of
            // that kind.
            alertId = args.getLong("AlertID")
            beaconMessageId = args.getLong("BeaconMessageID")
        }

        // Create broadcast receiver
        receiver = AlertsUpdateReceiver()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the view using ViewBinding
        _binding = FragmentAlertdetailBinding.inflate(inflater, container, false)

        // Zoom is off, and the transparent background lets the container's own background show
        // behind the HTML.
        binding.webView.getSettings().setSupportZoom(false)
        binding.webView.setBackgroundColor(Color.TRANSPARENT)

        // Inflate the layout for this fragment
        return binding.root
    }

    override fun onResume() {
        super.onResume()

        // Register to receive messages
        activity?.registerReceiver(receiver, IntentFilter("RD_Palermo_AlertsUpdated"))

        // Load details
        if (!(alertId == 0L && beaconMessageId == 0L)) {
            loadDetails()
        }
    }

    override fun onPause() {
        // Unregistering a receiver that is not registered throws, so the error is logged and
        // super.onPause is still reached.
        try {
            // Unregister the receiver
            activity?.unregisterReceiver(receiver)
        } catch (eee: Exception) {
            Timber.e(eee, "Exception caught while attempting to unregister receiver")
        }
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Loads the alert details.
     */
    fun loadDetails() {
        // Returns early without an activity or a selected event, because the time zone below needs
        // both.
        val activity = activity ?: return

        // Load event
        val e = ESApp.getInstance().selectedEvent ?: return
        // The format uses a medium date and a short time, shown in the zone
        // Tools.getEventDisplayTimezone gives for the event rather than the device zone.
        val format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        format.timeZone = Tools.getEventDisplayTimezone(activity, e)

        // Check if this is an alert or a beacon message
        if (alertId != 0L) {
            // Load the alert
            val a = alert
            // On a failed load, the view is left as it was; the toast appears only outside tablet
            // mode.
            if (a == null) {
                Timber.e("Failed to load alert")
                if (!ESApp.getInstance().isTabletMode) {
                    if (getActivity() != null) {
                        getActivity()?.let {
                            Extensions.toast(it, getString(R.string.ErrorUnableToLoadItem))
                        }
                    }
                }
                return
            }

            Extensions.show(binding.container)
            binding.title.text = a.title
            // The formatted time is followed by a label for the zone in effect at that instant;
            // beacon messages get no such label.
            binding.datestamp.text = format.format(a.datestamp) + " " + Tools.getTimeZoneLabel(format.timeZone, a.datestamp)

            // Load the web view
            binding.webView.loadDataWithBaseURL(null, Tools.limitHtmlImageWidth(a.text), "text/html", "UTF-8", null)

            // Flag the alert as seen
            if (a.getSeen() == null || !a.getSeen()!!) {
                // Update read status
                updateAlertReadStatus(alertId = alertId, hasSeen = true)
            }
        } else if (beaconMessageId != 0L) {
            // Load the beacon message
            val b = beaconMessage
            if (b == null) {
                Timber.e("Failed to load beacon message")
                if (!ESApp.getInstance().isTabletMode) {
                    if (getActivity() != null) {
                        getActivity()?.let {
                            Extensions.toast(it, getString(R.string.ErrorUnableToLoadItem))
                        }
                    }
                }
                return
            }

            Extensions.show(binding.container)
            binding.title.text = b.title
            binding.datestamp.text = format.format(b.timestamp)

            // Load the web view
            binding.webView.loadDataWithBaseURL(null, Tools.limitHtmlImageWidth(b.content), "text/html", "UTF-8", null)

            // Flag the beacon message as seen
            if (b.isRead == null || !b.isRead) {
                // Update read status
                updateBeaconMessageReadStatus(messageId = b.id, isRead = true)
            }
        } else {
            // Hide detail container
            Extensions.hide(binding.container)

            // Reached when neither ID is set: the container is hidden and the error toast appears
            // only outside tablet mode.
            if (!ESApp.getInstance().isTabletMode) {
                if (getActivity() != null) {
                    getActivity()?.let {
                        Extensions.toast(it, getString(R.string.ErrorUnableToLoadItem))
                    }
                }
            }
        }
    }

    /**
     * Sets the alert.
     * @param alertId The alert ID.
     */
    fun setAlertId(alertId: Long?) {
        this.alertId = alertId
        // Clears the cache so the next access loads the new ID; it does not refresh the view, so
        // the caller must call loadDetails.
        _alert = null
    }

    /**
     * Sets the beacon message.
     * @param beaconMessageId The beacon message ID.
     */
    fun setBeaconMessageId(beaconMessageId: Long?) {
        this.beaconMessageId = beaconMessageId
        // Clears the cached message for the same reason; the alert ID still takes priority unless
        // it is 0.
        _beaconMessage = null
    }

    /**
     * Sets the seen status of an alert.
     * @param alertId The alert ID.
     * @param hasSeen The seen status.
     */
    private fun updateAlertReadStatus(alertId: Long?, hasSeen: Boolean?) {
        // Flag the alert as seen
        ESApp.getInstance().updateAlertFlag(alertId, hasSeen)

        // Refresh read counts on main activities
        if (getActivity() != null) {
            // Only an EventMainActivity host recounts unread alerts; under any other host, only
            // the stored flag changes.
            val a = getActivity()
            if (a is EventMainActivity) {
                val activity = a as EventMainActivity?
                if (activity != null) {
                    activity.calculateUnreadAlerts()
                }
            }
        }
    }

    /**
     * Sets the read status of a message.
     * @param messageId The beacon message ID.
     * @param isRead The read status.
     */
    private fun updateBeaconMessageReadStatus(messageId: Long?, isRead: Boolean?) {
        // Flag the message as read
        ESApp.getInstance().updateBeaconMessageFlag(messageId, isRead)

        // Refresh read counts on main activities
        if (getActivity() != null) {
            // Beacon message reads also refresh the host's unread alert count, using the same host
            // check as alerts.
            val a = getActivity()
            if (a is EventMainActivity) {
                val activity = a as EventMainActivity?
                if (activity != null) {
                    activity.calculateUnreadAlerts()
                }
            }
        }
    }
}
