/*
 * Lets the user create or edit one appointment of the currently selected event: title, location,
 * notes, and start and end times picked through date picker dialogs. onCreate reads the
 * appointment ID from the intent, wires the two picker buttons to listeners that store the chosen
 * Calendar and update a label, and, when a stored record exists, fills the form through
 * loadDetails. save checks the form and hands a newly built Appointment to
 * ESApp.addOrUpdateAppointment. Back presses and the home button both go through
 * displayCancelPrompt, which asks before discarding a new appointment's input.
 */
package com.telrerix.eventsential.activity

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.ActivityAppointmenteditBinding
import com.telrerix.eventsential.dialog.DatePickerDialogFragment
import com.telrerix.eventsential.dialog.DatePickerDialogFragmentListener
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.Appointment
import com.telrerix.eventsential.util.Extensions
import timber.log.Timber
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.UUID

class AppointmentEditActivity : EventBaseActivity() {

    /**
     * Copied from the loaded record and passed back unchanged when saving.
     */
    private var version: String? = null
    private var apiId: Long? = null

    /**
     * Stays null for a new appointment or when the stored value can't be parsed; save then fills
     * it with a random UUID.
     */
    private var clientIdentifier: UUID? = null
    /**
     * Zero marks a new appointment, both here and in save and displayCancelPrompt.
     */
    private var appointmentId: Long? = 0L
    /**
     * The lazy value is computed on first read and cached, so appointmentId must be set from the
     * intent before anything reads appointment; a read made earlier would load the record with the
     * initial ID of 0 and keep it.
     */
    private val appointment: Appointment? by lazy {
        ESApp.instance.daoSession.appointmentDao.load(appointmentId)
    }

    lateinit var binding: ActivityAppointmenteditBinding
    /**
     * startTime and endTime hold picker or loaded values, while startDate and endDate hold the
     * stored Dates that save overwrites from these Calendars.
     */
    var startTime: Calendar? = null
    private var startDate: Date? = null
    var endTime: Calendar? = null
    private var endDate: Date? = null
    /**
     * The event's start in the event's time zone, used as the picker's starting point when no
     * start time has been chosen yet.
     */
    private var earliestMoment: Calendar? = null

    private val startDateListener = object : DatePickerDialogFragmentListener {
        // Keeps the picker's Calendar itself, formats it as a medium date with short time in that
        // Calendar's zone, and switches the label to the primary text color.
        override fun onDateTimeSelected(calendar: Calendar) {
            startTime = calendar
            val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
            dateFormat.timeZone = calendar.timeZone
            binding.startLabel.text = dateFormat.format(calendar.time)
            binding.startLabel.setTextColor(
                ContextCompat.getColor(this@AppointmentEditActivity, R.color.MaterialPrimaryTextColor))
        }
    }

    private val endDateListener = object : DatePickerDialogFragmentListener {
        override fun onDateTimeSelected(calendar: Calendar) {
            endTime = calendar
            val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
            dateFormat.timeZone = calendar.timeZone
            binding.endLabel.text = dateFormat.format(calendar.time)
            binding.endLabel.setTextColor(
                ContextCompat.getColor(this@AppointmentEditActivity, R.color.MaterialPrimaryTextColor))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAppointmenteditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // When the base class reports contextInvalid, the activity closes before reading any event
        // or appointment data.
        if (contextInvalid) {
            finish()
            return
        }

        val selectedEvent = ESApp.instance.selectedEvent

        if (selectedEvent == null) {
            Timber.e("Selected event was null!")
            finish()
            return
        }

        // A missing extra gives 0, so the screen opens as a new appointment.
        appointmentId = intent.getLongExtra("AppointmentID", 0)

        // This is the first read of the lazy appointment, so it must stay after appointmentId is
        // assigned.
        findViewById<Toolbar?>(R.id.toolbar)?.let { toolbar ->
            setUpActionBar(toolbar, brandingColor, true)?.let { actionBar ->
                appointment?.let {
                    actionBar.title = it.name
                }
            }
        }

        earliestMoment = Calendar.getInstance()
        earliestMoment?.time = selectedEvent.startDate
        earliestMoment?.timeZone = selectedEvent.timeZone

        ViewCompat.setBackgroundTintList(
            binding.startButton, ColorStateList.valueOf(brandingColor))

        binding.startButton.setOnClickListener {
            val calendar = when {
                // A clone is passed so that changes in the picker don't alter startTime before the
                // listener hands back its result.
                startTime != null -> startTime?.clone() as Calendar

                earliestMoment != null -> earliestMoment?.clone() as Calendar

                else -> Calendar.getInstance()
            }

            // The picker always works in the event's time zone, or in the device's default zone if
            // no event is selected by the time of the click.
            calendar.timeZone = ESApp.instance.selectedEvent?.timeZone ?: TimeZone.getDefault()

            val fragment = DatePickerDialogFragment.newInstance(
                this, R.string.AppointmentStartTime, calendar)

            fragment.setDatePickerDialogFragmentListener(startDateListener)

            fragment.show(supportFragmentManager, "DatePickerDialogFragment")
        }

        ViewCompat.setBackgroundTintList(
            binding.endButton, ColorStateList.valueOf(brandingColor))

        binding.endButton.setOnClickListener {
            // Default the end time to one hour after the chosen start time.
            val calendar = when {
                startTime != null -> {
                    val c = startTime?.clone() as Calendar
                    c.add(Calendar.HOUR, 1)
                    c
                }

                else -> earliestMoment?.clone() as Calendar
            }

            // The zone is forced here too, so an end time picked one hour after a 13:30 start
            // shows 14:30 in the event's zone.
            calendar.timeZone = ESApp.instance.selectedEvent?.timeZone ?: TimeZone.getDefault()

            val fragment = DatePickerDialogFragment.newInstance(
                this, R.string.AppointmentEndTime, calendar)

            fragment.setDatePickerDialogFragmentListener(endDateListener)

            fragment.show(supportFragmentManager, "DatePickerDialogFragment")
        }

        // A picker restored after recreation gets its listener back, chosen by its title.
        (supportFragmentManager.findFragmentByTag("DatePickerDialogFragment") as? DatePickerDialogFragment)?.let {
            // A picker whose title argument is anything other than the end-time string, including
            // one with no arguments, gets the start listener.
            it.setDatePickerDialogFragmentListener(
                if (it.arguments?.getInt("title") == R.string.AppointmentEndTime) endDateListener else startDateListener)
        }

        // A new appointment skips loading and keeps the empty form.
        if (appointment != null) {
            loadDetails()
        }
    }


    /**
     * The same contextInvalid check runs again each time the activity comes back to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()

        if (contextInvalid) {
            finish()
            return
        }
    }

    /**
     * Fills every form field from the stored record and sets both the Date and the Calendar copy
     * of each time, so save's checks pass even if the user picks no new time.
     */
    private fun loadDetails() {
        val appt = appointment

        if (appt == null) {
            Timber.e("Appointment was null")
            Extensions.toast(this, R.string.ErrorUnableToLoadItem)
            finish()
            return
        }

        // A malformed identifier is only logged, so editing still works and save gives the record
        // a new identifier.
        try {
            clientIdentifier = UUID.fromString(appt.clientIdentifier)
        } catch (e: Exception) {
            Timber.e(e, "Unable to parse client identifier: ${appt.clientIdentifier}")
        }

        version = appt.version
        apiId = appt.apiId

        binding.title.setText(appt.name)
        binding.location.setText(appt.location)

        val timeZone = ESApp.instance.selectedEvent?.timeZone ?: TimeZone.getDefault()
        val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        dateFormat.timeZone = timeZone

        // A null time leaves its label as laid out and its fields null, so save will ask for that
        // time.
        if (appt.startTime != null) {
            binding.startLabel.text = dateFormat.format(appt.startTime)
            binding.startLabel.setTextColor(
                ContextCompat.getColor(this, R.color.MaterialPrimaryTextColor))

            startDate = appt.startTime
            startTime = Calendar.getInstance()
            startTime?.time = appt.startTime
            startTime?.timeZone = timeZone
        }

        if (appt.endTime != null) {
            binding.endLabel.text = dateFormat.format(appt.endTime)
            binding.endLabel.setTextColor(
                ContextCompat.getColor(this, R.color.MaterialPrimaryTextColor))

            endDate = appt.endTime
            endTime = Calendar.getInstance()
            endTime?.time = appt.endTime
            endTime?.timeZone = timeZone
        }

        binding.notes.setText(appt.aboutContent)
    }

    /**
     * The checks run in order and the first failing one shows a toast and returns without saving.
     * A start of 10:00 with an end of 09:00 fails with ErrorSwappedTimes, while equal times pass
     * because after is false for them.
     */
    private fun save() {
        val start = startTime
        val end = endTime

        if (binding.title.text.isNullOrBlank()) {
            Extensions.toast(this, R.string.ErrorEnterAppointmentTitle)
            return
        }

        if (binding.location.text.isNullOrBlank()) {
            Extensions.toast(this, R.string.ErrorEnterALocation)
            return
        }

        if (start == null && startDate == null) {
            Extensions.toast(this, R.string.ErrorChooseAStartTime)
            return
        }

        if (end == null && endDate == null) {
            Extensions.toast(this, R.string.ErrorChooseAnEndTime)
            return
        }

        if (start != null && end != null && start.after(end)) {
            Extensions.toast(this, R.string.ErrorSwappedTimes)
            return
        }

        try {
            if (start != null) {
                // Calendars chosen in the picker replace the stored Dates, each converted through
                // its epoch milliseconds.
                startDate = Date(start.time.time)
            }

            if (end != null) {
                endDate = Date(end.time.time)
            }

            if (clientIdentifier == null) {
                clientIdentifier = UUID.randomUUID()
            }

            // A zero ID marks a new appointment, so no ID is passed on.
            val apptId = if (appointmentId == null || appointmentId != 0L)
                appointmentId
            else
                null

            // A new entity is built from the form and the values kept from the loaded record,
            // stamped with the current time, rather than the loaded entity being changed in place.
            val updatedAppointment = Appointment(
                apptId,
                clientIdentifier?.toString(),
                apiId,
                ESApp.instance.selectedEvent?.id,
                binding.title.text.toString(),
                binding.notes.text.toString(),
                binding.location.text.toString(),
                startDate,
                endDate,
                version,
                null,
                true,
                false,
                Date(),
                true)

            // The screen closes only if the hand-off succeeds; any exception in this block keeps
            // the form open with an error toast.
            ESApp.instance.addOrUpdateAppointment(updatedAppointment)
            finish()
        } catch (e: Exception) {
            Timber.e(e, "Exception caught while trying to save appointment")
            Extensions.toast(this, R.string.ErrorUnableToSaveAppointment)
        }
    }

    override fun onBackPressed() {
        displayCancelPrompt()
    }

    private fun displayCancelPrompt() {
        // An existing appointment closes at once without a prompt, even if its fields were edited.
        if (appointmentId == null || appointmentId != 0L) {
            finish()
            return
        }

        // Notes are not checked, so a new appointment with only notes entered closes without
        // asking.
        if (binding.title.text.isNullOrBlank() &&
            binding.location.text.isNullOrBlank() &&
            startTime == null &&
            endTime == null) {
            finish()
            return
        }

        // The tag used in show must match the one the listener methods search for when dismissing.
        val yesNoDialogFragment = MultiButtonDialogFragment.newInstance()
        val yesNoBundle = Bundle()
        yesNoBundle.putInt("iconId", 0)
        yesNoBundle.putString("title", getString(android.R.string.cancel))
        yesNoBundle.putString("message", getString(R.string.DialogMessageConfirmCancelUnsavedChanges))
        yesNoBundle.putString("yesButtonText", getString(R.string.Yes))
        yesNoBundle.putString("noButtonText", getString(R.string.No))
        yesNoDialogFragment.arguments = yesNoBundle
        yesNoDialogFragment.setListener(object : MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {
                try {
                    // A failed dismiss is only logged, and the activity finishes in any case.
                    val dialog = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    dialog?.dismiss()
                } catch (e: Exception) {
                    Timber.w("Could not close dialog fragment")
                }

                finish()
            }

            // Declining only closes the dialog and keeps the user on the form.
            override fun onNegativeActionSelected() {
                try {
                    val dialog = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    dialog?.dismiss()
                } catch (e: Exception) {
                    Timber.w("Could not close dialog fragment")
                }
            }

            override fun onNeutralActionSelected() {
                // Do nothing.
            }
        })

        yesNoDialogFragment.show(supportFragmentManager, "YesNoDialogFragment")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The inflated menu supplies the save item handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.appointment_edit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The toolbar's up button is consumed here so it follows the same prompt logic as a back
        // press.
        if (android.R.id.home == item.itemId) {
            displayCancelPrompt()
            return true
        }

        if (R.id.save == item.itemId) {
            // After save the call falls through to the superclass, whether or not saving
            // succeeded.
            save()
        }

        return super.onOptionsItemSelected(item)
    }
}
