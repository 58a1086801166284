/*
 * Shows a modal for one stored event, picked by the "EventID" extra, so the user can choose to
 * open it. onCreate loads the event from the greenDAO session; if it is already selected, the
 * activity forwards straight to EventMainActivity. Otherwise it fills the modal with the logo,
 * blurred backdrop, title, date and location, description and lock marker. The select button runs
 * loadEvent, which reloads the row and hands off to EventLoaderActivity. Both hand-offs pass the
 * schema-change flag as "ForceUpdate", copy any "OverrideTransition" extra, then finish this
 * activity.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.ActivityEventselectionBinding
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.dao.EventDao
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.RSGaussianBlurTransformation
import com.telrerix.eventsential.util.Tools
import java.util.Formatter
import timber.log.Timber

class EventSelectionActivity : BaseActivity() {
    private lateinit var binding: ActivityEventselectionBinding

    /**
     * Guards loadEvent against repeated taps; it is never cleared, because every path through
     * loadEvent ends in finish().
     */
    private var isLoading = false
    private var eventId: Long? = 0L
    private var dbEvent: Event? = null
    private val formatterSb = StringBuilder()
    /**
     * The formatter writes into formatterSb, so the builder must be emptied before each use or the
     * output piles up.
     */
    private val formatter = Formatter(formatterSb)
    private var isSchemaChanged = false // set when the stored event data must be re-downloaded because of a schema change

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityEventselectionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setUpStatusBar(Color.WHITE)

        // A missing extra gives 0L, which goes through the same lookup as any other ID.
        eventId = intent.getLongExtra("EventID", 0L)
        isSchemaChanged = intent.getBooleanExtra("SchemaChangeForceUpdate", false)

        // uniqueOrThrow throws when no row matches, so a missing event lands in the catch, which
        // toasts, finishes and returns before any view is set up.
        dbEvent = try {
            val session = ESApp.getInstance().daoSession
            session.eventDao.queryBuilder().where(EventDao.Properties.Id.eq(eventId)).uniqueOrThrow()
        } catch (e: Exception) {
            Timber.e(e, "Unable to load event ID $eventId")
            toast(R.string.ErrorUnableToLoadEvent)
            finish()
            return
        }
        // The query either returns a row or throws, so this line only turns the nullable field
        // into a non-null local.
        val event = dbEvent ?: return

        // Check if event is already downloaded and ready to go
        // Jump to EventMainActivity if this is the case
        if (event.isSelected == true) {
            val mainActivity = Intent(this, EventMainActivity::class.java)
            mainActivity.putExtra("EventID", event.id as Long)
            mainActivity.putExtra("ContextEventID", event.id as Long)
            mainActivity.putExtra("ForceUpdate", isSchemaChanged)
            if (intent.hasExtra("OverrideTransition")){
                mainActivity.putExtra("OverrideTransition", intent.getStringExtra("OverrideTransition"))
            }
            startActivity(mainActivity)
            finish()
            return
        }

        // brandingColor is force-unwrapped, so an event without a colour throws here.
        ViewCompat.setBackgroundTintList(binding.modal.select, ColorStateList.valueOf(event.brandingColor!!))

        // The literal text "null" counts as no URL, as a blank one does; the logo is requested at
        // 176 dp converted to pixels.
        if (!event.logoUrl.isNullOrBlank() && event.logoUrl != "null") {
            PicassoHttp.getInstance(applicationContext)?.load(event.logoUrl!!.withMaxSize(Tools.convertDipsIntoPx(this, 176)))
                ?.into(binding.modal.logo)
        } else {
            binding.modal.logo.hide()
        }

        // The backdrop view is nullable in the binding; when present, it gets the same logo scaled
        // to screen width and blurred, and tapping it dismisses like the close button.
        binding.backdrop?.let { iv ->
            if (!event.logoUrl.isNullOrBlank() && event.logoUrl != "null") {
                PicassoHttp.getInstance(applicationContext)?.let { instance ->
                    instance.load(event.logoUrl!!.withMaxSize(Tools.getScreenWidth(this)))?.transform(RSGaussianBlurTransformation(this, 12))?.into(iv)
                }
            }
            iv.setOnClickListener {
                onBackPressed()
            }
        }

        binding.modal.close.setOnClickListener {
            onBackPressed()
        }

        binding.modal.title.text = event.name

        // Clears output left by any earlier use of the shared formatter.
        formatterSb.setLength(0)
        binding.modal.dateAndLocation.text = Tools.fromHtml(Tools.generateDateAndLocationStringForEvent(this, formatter, event, 3))

        // Description
        if (event.aboutContent != null && event.aboutContent != "null") {
            binding.modal.description.showText(Tools.trim(event.aboutContent))
        } else {
            binding.modal.description.hide()
        }

        // Lock
        if (!event.authentication.isNullOrBlank() && event.authentication != "null") {
            binding.modal.lock.show()

            binding.modal.lock.setOnClickListener {
                toast(R.string.ContentDescriptionEventRestricted)
            }
        } else {
            binding.modal.lock.hide()
        }

        // Select Button
        binding.modal.select.setOnClickListener {
            loadEvent()
        }
    }

    private fun loadEvent() {
        if (isLoading) {
            Timber.w("Event is already downloading")
            return
        }

        Timber.i("Opening loader activity for event $eventId")
        isLoading = true

        // Disabling the button gives visible feedback on top of the isLoading guard.
        binding.modal.select.isEnabled = false

        // Reload the event from the database before opening the loader
        dbEvent = ESApp.getInstance().daoSession.eventDao.load(eventId)
        if (dbEvent == null) {
            Timber.e("Event data not found")
            toast(R.string.ErrorUnableToLoadEvent)
            finish()
            return
        }

        val eventLoader = Intent(this, EventLoaderActivity::class.java)
        eventLoader.putExtra("EventID", eventId)
        eventLoader.putExtra("ContextEventID", eventId)
        eventLoader.putExtra("ForceUpdate", isSchemaChanged)
        if (intent.hasExtra("OverrideTransition")){
            eventLoader.putExtra("OverrideTransition", intent.getStringExtra("OverrideTransition"))
        }
        startActivity(eventLoader)
        finish()
    }
}
