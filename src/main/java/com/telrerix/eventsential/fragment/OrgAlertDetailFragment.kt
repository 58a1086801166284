/*
 * Shows one tenant alert looked up by id in the local database: its title, a date-time stamp with
 * a time-zone label, and its HTML body in a web view, after which the alert is flagged as seen.
 * The id comes from the "AlertID" argument in onCreate, or later from setAlertId or the property
 * setter, and both drop the cached alert so the next read reloads it. Between onResume and onPause
 * a broadcast receiver listens for alert updates and re-runs loadDetails when a successful update
 * arrives for the selected event. The binding exists only from onCreateView until onDestroyView.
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
import com.telrerix.eventsential.activity.OrgMainActivity
import com.telrerix.eventsential.databinding.FragmentAlertdetailBinding
import com.telrerix.eventsential.greendao.TenantAlert
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools
import java.text.DateFormat
import java.util.TimeZone
import timber.log.Timber

/**
 * Fragment to display the detail of an alert from an organization.
 */
class OrgAlertDetailFragment : BaseFragment() {

    /* ****************************************************************** *
     *                         VIEW BINDING                               *
     * ****************************************************************** */

    private var _binding: FragmentAlertdetailBinding? = null

    /**
     * Throws if read before onCreateView or after onDestroyView, so only lifecycle callbacks and
     * the receiver, which is registered while resumed, use it.
     */
    private val binding: FragmentAlertdetailBinding
        get() = _binding!!


    /* ****************************************************************** *
     *                            DATA                                    *
     * ****************************************************************** */

    var alertId: Long = 0
        // The cached alert belongs to the previous id.
        set(value) {
            field = value
            _alert = null
        }

    private var _alert: TenantAlert? = null
    /**
     * Loads lazily on first read after a reset; a missing row gives null, and null is not cached,
     * so every later read queries the DAO again.
     */
    private val alert: TenantAlert?
        get() {
            if (_alert == null) {
                _alert = ESApp.instance.daoSession.tenantAlertDao.load(alertId)
            }
            return _alert
        }


    /* ****************************************************************** *
     *                           RECEIVERS                                *
     * ****************************************************************** */

    inner class AlertsUpdateReceiver : BroadcastReceiver() {

        /**
         * Ignores broadcasts while detached or when no event is selected, because the update is
         * matched against the selected event's id.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if (activity == null)
                return
            if (ESApp.instance.selectedEvent == null)
                return
            // A missing extra reads as 0; a broadcast for event 7 while event 9 is selected is
            // ignored.
            val doneForId = intent.getLongExtra("EventID", 0)
            val selectedId = ESApp.instance.selectedEvent?.id
            if (selectedId != null && doneForId == selectedId && activity != null) {
                // A missing "Success" extra counts as a failure, so only broadcasts that say true
                // trigger a reload.
                val hadError = !intent.getBooleanExtra("Success", false)
                if (hadError)
                    return
                if (alertId != 0L)
                    loadDetails()
            }
        }

    }


    /* ****************************************************************** *
     *                          LIFE CYCLE                                *
     * ****************************************************************** */

    private lateinit var receiver: AlertsUpdateReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
        val args = arguments
        if (args != null) {
            // A missing key yields 0, which loadDetails treats as no alert and hides the content.
            alertId = args.getLong("AlertID")
        }
        // Created once per fragment and reused by each register and unregister pair in onResume
        // and onPause.
        receiver = AlertsUpdateReceiver()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentAlertdetailBinding.inflate(inflater, container, false)
        // Zoom is off and the background is transparent so the alert HTML draws over the layout's
        // own background.
        binding.webView.settings.setSupportZoom(false)
        binding.webView.setBackgroundColor(Color.TRANSPARENT)
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // Registered here and unregistered in onPause so updates are handled only while the
        // fragment is in the foreground.
        activity?.registerReceiver(receiver, IntentFilter("RD_Palermo_TenantAlertsUpdated"))
        if (alertId != 0L)
            loadDetails()
    }

    override fun onPause() {
        // unregisterReceiver throws if the receiver is not registered; the exception is logged so
        // that super.onPause still runs.
        try {
            activity?.unregisterReceiver(receiver)
        } catch (ex: Exception) {
            Timber.e(ex, "Exception caught while attempting to unregister receiver")
        }
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }


    /* ****************************************************************** *
     *                              VIEW                                  *
     * ****************************************************************** */

    /**
     * Loads the alert referred to by alertId from the database
     *and displays it.
     *
     * If it is considered unread, also marks it as read.
     */
    fun loadDetails() {
        // Does nothing when detached, because the toast and the views need the activity.
        val ctx = activity ?: return
        // Medium date and short time in the device's default zone, for example a date and time
        // followed by a space and the zone label from Tools.
        val dateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        dateFormatter.timeZone = TimeZone.getDefault()

        if (alertId != 0L) {
            val loadedAlert = alert

            if (loadedAlert == null) {
                Timber.e("Failed to load alert")
                // The error toast is shown only on phones; in tablet mode it is skipped.
                if (!ESApp.instance.isTabletMode)
                    ctx.toast(R.string.ErrorUnableToLoadItem)
                return
            }

            binding.container.show()
            binding.title.text = loadedAlert.title
            binding.datestamp.text = dateFormatter.format(loadedAlert.datestamp)
                                 .plus(" ")
                                 .plus(Tools.getTimeZoneLabel(dateFormatter.timeZone, loadedAlert.datestamp))
            // The body is loaded as UTF-8 HTML with no base URL, after Tools limits the width of
            // its images.
            binding.webView.loadDataWithBaseURL(null,
                    Tools.limitHtmlImageWidth(loadedAlert.text), "text/html", "UTF-8", null)

            // seen is a nullable Boolean, and null counts as unread, so such an alert is also
            // flagged as seen.
            if (loadedAlert.seen == null || !loadedAlert.seen) {
                updateAlertReadStatus(alertId, true)
            }
        } else {
            // With id 0 the content container is hidden instead of showing stale data.
            binding.container.hide()
            if (!ESApp.instance.isTabletMode)
                ctx.toast(R.string.ErrorUnableToLoadItem)
        }
    }


    /* ****************************************************************** *
     *                             ACTION                                 *
     * ****************************************************************** */

    /**
     * Sets the alert ID and resets the fragment's loaded data object
     */
    @JvmName("changeAlertId") // beside the now public property's own setter
    fun setAlertId(id: Long) {
        // Same reset as the property setter, so the next loadDetails reads the new id from the
        // database.
        this.alertId = id
        _alert = null
    }


    /* ****************************************************************** *
     *                           MANAGEMENT                               *
     * ****************************************************************** */

    /**
     * Updates the seen status of the alert with the given ID.
     */
    private fun updateAlertReadStatus(id: Long?, hasSeen: Boolean?) {
        // The flag is written through the app object; the alerts badge is recounted only when the
        // host is OrgMainActivity.
        ESApp.instance.updateTenantAlertFlag(id, hasSeen)

        if (activity != null && activity is OrgMainActivity) {
            (activity as? OrgMainActivity)?.calculateAlertsBadgeCount()
        }
    }

}
