/*
 * Shows one appointment's details and lets the user edit, delete or share it. The id arrives in
 * the "AppointmentID" argument or through setAppointmentId, and each id change drops the cached
 * Appointment so the next read reloads it from the DAO. loadDetails fills the views on every
 * resume and again when a matching schedule-update broadcast comes in; that receiver is registered
 * only between onResume and onPause. Deleting and sharing use the cached appointment, while
 * loadDetails always reads a fresh copy. An id of 0 means no appointment, so the views are left
 * untouched.
 */
package com.telrerix.eventsential.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.AppointmentEditActivity
import com.telrerix.eventsential.databinding.FragmentAppointmentdetailBinding
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.dialog.ShareFormatDialog
import com.telrerix.eventsential.export.AppointmentExporter
import com.telrerix.eventsential.greendao.Appointment
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.TextFormat
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import timber.log.Timber

class AppointmentDetailFragment : BaseFragment() {
    private var _binding: FragmentAppointmentdetailBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; outside that window the !! throws.
     */
    private val binding get() = _binding!!

    private var _appointment: Appointment? = null
    /**
     * 0 is the "nothing selected" value; loadDetails and the receiver skip their work when they
     * see it.
     */
    var appointmentId: Long? = 0L
        // The cached appointment belongs to the previous id.
        set(value) {
            field = value
            _appointment = null
        }
    private var receiver: ScheduleUpdateReceiver? = null

    /**
     * Loads the appointment lazily on first read and keeps it until appointmentId changes; it
     * stays null if the DAO finds no row.
     */
    private val appointment: Appointment?
        get() {
            if (_appointment == null) {
                _appointment = ESApp.instance.daoSession.appointmentDao.load(appointmentId)
            }
            return _appointment
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Bundle.getLong returns 0 when the key is absent, so a missing argument leaves the
            // fragment with no appointment.
            appointmentId = it.getLong("AppointmentID")
        }
        // Created once and reused across every onResume/onPause registration cycle.
        receiver = ScheduleUpdateReceiver()
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentAppointmentdetailBinding.inflate(inflater, container, false)
        binding.edit.setOnClickListener {
            val intent = Intent(activity, AppointmentEditActivity::class.java)
            intent.putExtra("AppointmentID", appointmentId)
            // No result handling is needed here for the edit to show, because onResume calls
            // loadDetails when this screen comes back.
            startActivityForResult(intent, Constants.REQUEST_CODE_EDIT)
        }
        binding.delete.setOnClickListener {
            displayDeletePrompt()
        }
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause, so broadcasts arrive only while the fragment is
        // visible.
        activity?.registerReceiver(receiver, IntentFilter("RD_Palermo_ScheduleUpdated"))
        binding.edit.setTextColor(brandingColor)
        binding.delete.setTextColor(brandingColor)
        loadDetails()
    }

    override fun onPause() {
        try {
            // unregisterReceiver throws if the receiver is not registered; the catch logs that
            // instead of crashing the pause.
            activity?.unregisterReceiver(receiver)
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while attempting to unregister receiver")
        }
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references so the binding does not outlive the view.
        _binding = null
    }

    fun loadDetails() {
        // Does nothing while detached from an activity or when no event is selected, because the
        // time zone depends on the event.
        val context = activity ?: return
        val selEvent = ESApp.instance.selectedEvent ?: return
        // Runs for any id except exactly 0.
        if (appointmentId == null || appointmentId != 0L) {
            val appDao = ESApp.instance.daoSession.appointmentDao
            // Reads straight from the DAO rather than the cached property, so changes saved by
            // other screens show up.
            val appt = appDao.load(appointmentId)
            // A missing or inactive appointment hides the details. On a phone the host activity is
            // also finished; in tablet mode the empty pane stays.
            if (appt == null || !appt.isActive) {
                binding.scrollView.hide()
                if (!ESApp.instance.isTabletMode) {
                    context.finish()
                }
                return
            }
            binding.scrollView.show()
            binding.title.text = appt.name
            val df = DateFormat.getDateInstance(DateFormat.FULL)
            val tf = DateFormat.getTimeInstance(DateFormat.SHORT)
            val df2 = DateFormat.getDateInstance(DateFormat.SHORT)
            val weekday = SimpleDateFormat("E", Locale.getDefault())
            // Every formatter uses the event's display time zone, so times match the event's
            // location rather than the device's.
            val tz = Tools.getEventDisplayTimezone(context, selEvent)

            df.timeZone = tz
            tf.timeZone = tz
            df2.timeZone = tz
            weekday.timeZone = tz

            val startDate = df.format(appt.startTime)
            val timeLabel = tf.format(appt.startTime)
            val endLabel = tf.format(appt.endTime)

            // Gives e.g. "<full date>\n9:00 AM – 10:00 AM <zone label>". Only the time line goes
            // through fromHtml, which turns &ndash; into an en dash.
            var subtitle = "$startDate\n${Tools.fromHtml("$timeLabel &ndash; $endLabel " + Tools.getTimeZoneLabel(tz, appt.startTime))}"
            // Skips a literal "null" string as well as null or blank values.
            if (!appt.location.isNullOrBlank() && appt.location != "null") {
                subtitle = "$subtitle\n${appt.location}"
            }
            binding.subtitle.showText(subtitle)
            // aboutContent is HTML, so it is converted before display.
            binding.notes.showText(Tools.fromHtml(appt.aboutContent))

            // A null isReadOnly counts as editable; only an explicit true hides the buttons.
            if (appt.isReadOnly == true) {
                binding.edit.hide()
                binding.delete.hide()
            } else {
                binding.edit.show()
                binding.delete.show()
            }
        }
    }

    private fun displayDeletePrompt() {
        val manager = fragmentManager ?: return
        val dialog = MultiButtonDialogFragment.newInstance()
        val args = Bundle()
        args.putInt("iconId", 0)
        args.putString("title", getString(R.string.Delete))
        // The keys below are the ones MultiButtonDialogFragment reads; iconId 0 passes no icon.
        args.putString("message", getString(R.string.DialogMessageConfirmDeleteEvent))
        args.putString("yesButtonText", getString(R.string.Delete))
        args.putString("noButtonText", getString(R.string.Cancel))
        dialog.arguments = args
        dialog.setListener(object : MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {
                try {
                    // Finds the dialog by the tag used in dialog.show below and dismisses it
                    // before the appointment is removed.
                    val d = fragmentManager?.findFragmentByTag("YesNoDialogFragment")
                    if (d is MultiButtonDialogFragment) d.dismiss()
                } catch (e: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
                deleteAppointment()
            }
            override fun onNegativeActionSelected() {
                try {
                    val d = fragmentManager?.findFragmentByTag("YesNoDialogFragment")
                    if (d is MultiButtonDialogFragment) d.dismiss()
                } catch (e: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
            }
            override fun onNeutralActionSelected() {}
        })
        dialog.show(manager, "YesNoDialogFragment")
    }

    private fun deleteAppointment() {
        // Acts on the cached appointment, which may still be null.
        ESApp.instance.deactivateAppointment(appointment)
        binding.scrollView.hide()
        val manager = fragmentManager
        (manager?.findFragmentByTag("ScheduleFragment") as? ScheduleFragment)?.loadData()
    }

    //////////////////////////////////////
    // Appt. Export Methods
    //////////////////////////////////////

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.appointment_detail, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.shareAsText) {
            shareText(null)
            return true
        } else if (item.itemId == R.id.shareAsEvent) {
            shareCalendarEvent()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Works in two passes. A null format only opens the format chooser, whose positive button
     * calls back with HTML and whose negative button calls back with PLAINTEXT. A non-null format
     * builds and sends the share intent.
     */
    private fun shareText(format: TextFormat?) {
        val activity = activity ?: return
        val event = ESApp.instance.selectedEvent ?: return
        val appt = appointment ?: return
        if (format == null) {
            // The dialog cannot be shown without a fragment manager, so the user gets an export
            // error instead.
            if (fragmentManager == null) {
                this.activity?.let { it.toast(R.string.ErrorFailedToExport) }
                return
            }
            fragmentManager?.let { manager ->
                val dialog = ShareFormatDialog()
                dialog.setListener(object : MultiButtonDialogFragmentListener {
                    override fun onPositiveActionSelected() { shareText(TextFormat.HTML) }
                    override fun onNegativeActionSelected() { shareText(TextFormat.PLAINTEXT) }
                    override fun onNeutralActionSelected() {}
                })
                dialog.show(manager, "YesNoDialogFragment")
            }
            return
        }
        val sessionDateFormatter = DateFormat.getDateInstance(DateFormat.FULL)
        val timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT)
        // Uses event.timeZone directly, not the display time zone that loadDetails uses, so shared
        // times can differ from the shown ones.
        sessionDateFormatter.timeZone = event.timeZone
        timeFormatter.timeZone = event.timeZone
        val summary = AppointmentExporter(activity).export(appt, format, null, sessionDateFormatter, timeFormatter)
        Analytics.logEvent_shared_content(null, event, "Appointment", "summary")
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        // Both the MIME type and the exporter output follow the chosen format.
        if (format == TextFormat.HTML) shareIntent.type = "text/html" else shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, summary.toString())
        try {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.MenuItemShareAsSummary)))
        } catch (e: Exception) {
            Timber.e(e, "Failed to export session summary")
            this.activity?.let { it.toast(R.string.ErrorExportTooLargeFatal) }
        }
    }

    private fun shareCalendarEvent() {
        val activity = activity ?: return
        val event = ESApp.instance.selectedEvent ?: return
        val appt = appointment ?: return
        // The exporter builds the whole intent; this method only wraps it in a chooser.
        val intent = AppointmentExporter(activity).exportCalendarEvent(appt)
        Analytics.logEvent_shared_content(null, event, "Appointment", "calendar event")
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.MenuItemShareAsEvent)))
        } catch (e: Exception) {
            this.activity?.let { it.toast(R.string.ErrorMissingFeature, Toast.LENGTH_LONG) }
        }
    }

    @JvmName("changeAppointmentId") // beside the now public property's own setter
    fun setAppointmentId(appointmentId: Long?) {
        this.appointmentId = appointmentId
        // Moves the view back to the top so the new appointment is not shown at the old scroll
        // position.
        binding.scrollView.scrollTo(0, 0)
    }

    //////////////////////////////////////
    // Inner Classes
    //////////////////////////////////////

    inner class ScheduleUpdateReceiver : BroadcastReceiver() {
        /**
         * Reloads only when the broadcast names the selected event and reports success. For
         * example, EventID 42 with Success true reloads when event 42 is selected. A missing
         * EventID defaults to 0 and a missing Success defaults to false, so neither reloads.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if (activity == null) return
            if (ESApp.instance.selectedEvent != null) {
                val isActiveEvent = ESApp.instance.selectedEvent?.let { intEvent ->
                    intent.getLongExtra("EventID", 0L) == intEvent.id
                } ?: false
                if (isActiveEvent && activity != null &&
                        intent.getBooleanExtra("Success", false)) {
                    if (appointmentId == null || appointmentId != 0L) {
                        loadDetails()
                    }
                }
            }
        }
    }
}
