/*
 * Lists the business cards saved in the selected event's bag and lets the user contact, share,
 * export or delete them. Every onResume runs loadItems, which queries the greenDAO store, parses
 * each active row's JSON content into a BusinessCard, sorts the cards and replaces the shared
 * items list. ItemsAdapter and ItemHolder render from that list. Row taps and each card's popup
 * menu lead to the action methods, and the toolbar menu exports the whole list as text or CSV.
 * Deleting marks the row inactive and modified, writes it back and reloads. Back and home both go
 * through close, which opens the event main screen first when the screen was launched from a
 * notification.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.opencsv.bean.StatefulBeanToCsvBuilder
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.databinding.ActivityEventbagBusinesscardsBinding
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.dao.EventBagItemDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.BusinessCard
import com.telrerix.eventsential.model.BusinessCardMappingStrategy
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools

import java.io.File
import java.io.FileWriter

import org.json.JSONObject

import timber.log.Timber

class EventBagBusinessCardsActivity: EventBaseActivity() {
    private lateinit var binding: ActivityEventbagBusinesscardsBinding
    /**
     * Read from the launching intent's "FromNotification" extra in onCreate. close checks it to
     * decide whether to start EventMainActivity before finishing.
     */
    private var fromNotification: Boolean = false
    private var photoSize: Int = 0
    /**
     * Pixel size for avatar initials, read from a dimension resource and truncated to Int. It is
     * passed to AvatarLayout.setAvatar in bindResult.
     */
    private var initialsTextSize: Int = 0
    /**
     * Backing list for the adapter. Only loadItems replaces its contents. Both bulk exports read
     * it in its current sorted order.
     */
    private val items = ArrayList<BusinessCard>()
    /**
     * Created with the activity. As an inner class it reads items and calls the activity's action
     * methods directly.
     */
    private val adapter = ItemsAdapter()

    //===== Activity Methods ===========================================================================================

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEventbagBusinesscardsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // When the inherited contextInvalid flag is set, the screen finishes before any toolbar,
        // resource or list setup runs.
        if (contextInvalid) {
            finish()
            return
        }

        setUpActionBar(binding.toolbar.toolbar, brandingColor, false)

        fromNotification = intent.getBooleanExtra("FromNotification", false)

        // getDimension returns pixels as a float, so toInt truncates; for example, 40.75 px
        // becomes 40.
        photoSize = resources.getDimension(R.dimen.detail_photo_size).toInt()
        initialsTextSize = resources.getDimension(R.dimen.detail_initials_text_size).toInt()

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.itemAnimator = DefaultItemAnimator()
    }

    override fun onResume() {
        super.onResume()

        // Repeating the check on each resume keeps loadItems from running once the context is
        // invalid.
        if (contextInvalid) {
            finish()
            return
        }

        // Reloading on every resume picks up notes edited in EventBagBusinessCardEditActivity
        // after returning from it.
        loadItems()
    }


    //===== User Interface =============================================================================================

    private fun loadItems() {
        // With no selected event nothing is queried, and the list keeps whatever it already held.
        val eventId = ESApp.instance.selectedEvent?.id ?: return

        // Only rows for this event with type "BusinessCard" and IsActive true are returned. This
        // is why a row that delete marked inactive drops out.
        val resultList = ESApp.instance.daoSession.eventBagItemDao.queryBuilder()
            .where(
                EventBagItemDao.Properties.EventId.eq(eventId),
                EventBagItemDao.Properties.Type.eq("BusinessCard"),
                EventBagItemDao.Properties.IsActive.eq(true)
            )
            .list()

        // Parse results into BusinessCard objects
        val cards = ArrayList<BusinessCard>()

        for (result in resultList) {
            try {
                // getString throws when GivenName or FamilyName is absent, so that row is skipped.
                // The remaining fields go through Tools.optString instead.
                val contentJson = JSONObject(result.content)
                cards.add(BusinessCard(
                    result.id,
                    result.otherUserId,
                    result.otherEmailHash,
                    result.name,
                    contentJson.getString("GivenName"),
                    contentJson.getString("FamilyName"),
                    Tools.optString(contentJson, "Title"),
                    Tools.optString(contentJson, "Organization"),
                    Tools.optString(contentJson, "PhoneNumber"),
                    Tools.optString(contentJson, "EmailAddress"),
                    Tools.optString(contentJson, "WebsiteUrl"),
                    Tools.optString(contentJson, "PictureUrl"),
                    result.notes,
                    result.addedOn))
            } catch (e: Exception) {
                // A malformed row is only logged; the loop goes on and the other cards still load.
                Timber.e(e, "Failed to parse business card content JSON")
            }
        }

        // Apply sort order
        val sortedResults = cards.sortedWith(
            compareBy<BusinessCard> { it.familyName }.thenBy { it.givenName }.thenByDescending { it.addedOn })

        // The same list instance is cleared and refilled, because the adapter reads the items
        // field. notifyDataSetChanged redraws everything, since any number of rows may have
        // changed.
        items.clear()
        items.addAll(sortedResults)
        adapter.notifyDataSetChanged()
    }

    // Context Menu
    private fun showContextMenu(view: View, bagItem: BusinessCard) {
        // The popup is anchored to the tapped context-menu button of that row.
        val popupMenu = PopupMenu(this, view)

        // Returning true marks the click as handled. Unrecognised ids return false.
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.editNotes -> {
                    editNotes(bagItem)
                    true
                }
                R.id.addToContacts -> {
                    addtoContacts(bagItem)
                    true
                }
                R.id.exportAsText -> {
                    exportAsText(bagItem)
                    true
                }
                R.id.delete -> {
                    displayDeletePrompt(bagItem)
                    true
                }
                else -> {
                    false
                }
            }
        }

        popupMenu.menuInflater.inflate(R.menu.business_card_context, popupMenu.menu)
        popupMenu.show()
    }

    private fun editNotes(bagItem: BusinessCard) {
        // Only the bag item id is passed, under the "id" extra. The list itself refreshes through
        // onResume when this screen returns.
        val intent = Intent(this, EventBagBusinessCardEditActivity::class.java)
        intent.putExtra("id", bagItem.bagItemId)
        startActivity(intent)
    }

    // Add To Contacts
    private fun addtoContacts(item: BusinessCard) {
        // ACTION_INSERT with the RawContacts content type opens a new-contact form prefilled with
        // these extras. The contact is saved only if the user confirms there.
        val intent = Intent(Intent.ACTION_INSERT)
        intent.type = ContactsContract.RawContacts.CONTENT_TYPE
        intent.putExtra(ContactsContract.Intents.Insert.NAME, item.name)
        intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, item.title)
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, item.organization)
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, item.emailAddress)
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, item.phoneNumber)
        intent.putExtra(ContactsContract.Intents.Insert.NOTES, item.notes)

        // Analytics is logged before startActivity, so it is recorded even when no app can handle
        // the intent. In that case the thrown exception shows the missing-feature toast.
        try {
            ESApp.instance.selectedEvent?.let { Analytics.logEvent_shared_content(null, it, "Business Card", "add to contacts") }
            startActivity(intent)
        } catch (e: Exception) {
            toast(R.string.ErrorMissingFeature)
        }
    }

    // Export As Text
    private fun exportAsText(item: BusinessCard) {
        // Without a selected event, nothing is logged or shared.
        val event = ESApp.instance.selectedEvent ?: return

        // The name is always the first line. Each optional field follows on its own line only when
        // it is non-blank. For example, a card with only a name and phone yields "Name\nPhone\n".
        val sb = StringBuilder()
        sb.append(item.name).append("\n")
        if (!item.title.isNullOrBlank()) sb.append(item.title).append("\n")
        if (!item.organization.isNullOrBlank()) sb.append(item.organization).append("\n")
        if (!item.phoneNumber.isNullOrBlank()) sb.append(item.phoneNumber).append("\n")
        if (!item.emailAddress.isNullOrBlank()) sb.append(item.emailAddress).append("\n")
        if (!item.websiteUrl.isNullOrBlank()) sb.append(item.websiteUrl).append("\n")
        if (!item.notes.isNullOrBlank()) sb.append(item.notes).append("\n")

        Analytics.logEvent_shared_content(null, event, "Business Card", "summary")

        val intent = Intent()
        intent.setAction(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, sb.toString())
        try {
            // Launch failures through the chooser are logged and reported with the
            // export-too-large message.
            startActivity(Intent.createChooser(intent, getString(R.string.MenuItemShareAsText)))
        } catch (e: Exception) {
            Timber.e(e, "Failed to export business card as text")
            toast(R.string.ErrorExportTooLarge)
        }
    }

    // Export All As Text
    private fun exportAllAsText() {
        val event = ESApp.instance.selectedEvent ?: return

        val sb = StringBuilder()
        // Each card uses the same layout as exportAsText, followed by an extra blank line that
        // separates it from the next. With an empty list the shared text is empty.
        for (card in items) {
            sb.append(card.name).append("\n")
            if (!card.title.isNullOrBlank()) sb.append(card.title).append("\n")
            if (!card.organization.isNullOrBlank()) sb.append(card.organization).append("\n")
            if (!card.phoneNumber.isNullOrBlank()) sb.append(card.phoneNumber).append("\n")
            if (!card.emailAddress.isNullOrBlank()) sb.append(card.emailAddress).append("\n")
            if (!card.websiteUrl.isNullOrBlank()) sb.append(card.websiteUrl).append("\n")
            if (!card.notes.isNullOrBlank()) sb.append(card.notes).append("\n")
            sb.append("\n")
        }

        Analytics.logEvent_shared_content(null, event, "Business Card", "summary")

        val intent = Intent()
        intent.setAction(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, sb.toString())
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.MenuItemShareAsText)))
        } catch (e: Exception) {
            Timber.e(e, "Failed to export all business cards as text")
            toast(R.string.ErrorExportTooLarge)
        }
    }

    // Export All As CSV
    private fun exportAllAsCSV() {
        // Without a selected event, no file is written.
        val event = ESApp.instance.selectedEvent ?: return

        Analytics.logEvent_shared_content(null, event, "Business Card", "csv")

        // Create CSV file
        val dir = File(filesDir, "/share")
        // The share directory under internal storage must exist before createTempFile can place a
        // file in it.
        if (!dir.exists()) dir.mkdirs()
        // createTempFile inserts a unique part between the prefix and the suffix, so repeated
        // exports create new files rather than overwriting earlier ones.
        val file = File.createTempFile("business_cards_", ".csv", dir)
        val writer = FileWriter(file)
        // The mapping strategy decides the CSV columns. Its type must be set to BusinessCard
        // before the bean writer is built.
        val mappingStrategy = BusinessCardMappingStrategy()
        mappingStrategy.type = BusinessCard::class.java
        val csvWriter = StatefulBeanToCsvBuilder<BusinessCard>(writer)
            .withMappingStrategy(mappingStrategy)
            .build()
        // Writes every card in items in list order. The writer is closed before the URI is shared,
        // so the full content is on disk for the receiving app.
        csvWriter.write(items)
        writer.close()

        val intent = Intent()
        intent.setAction(Intent.ACTION_SEND)
        intent.type = "text/plain"

        // FileProvider turns the private file into a content URI under the package name plus
        // ".fileprovider". FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read it.
        val fileUri = FileProvider.getUriForFile(
            this,
            ESApp.instance.packageName + ".fileprovider",
            file)
        intent.putExtra(Intent.EXTRA_STREAM, fileUri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.MenuItemShareAsCSV)))
        } catch (e: Exception) {
            Timber.e(e, "Failed to export all business cards as CSV")
            toast(R.string.ErrorExportTooLarge)
        }
    }

    // Delete
    private fun displayDeletePrompt(bagItem: BusinessCard) {
        // Only the positive button acts. The negative and neutral choices close the dialog without
        // changing anything.
        val dialog = MultiButtonDialogFragment.newInstance()
        val arguments = Bundle()
        arguments.putInt("iconId", 0) // Using default/no icon
        arguments.putString("title", getString(R.string.EventBagBusinessCardDeleteTitle))
        arguments.putString("message", getString(R.string.EventBagBusinessCardDeleteMessage))
        arguments.putString("yesButtonText", getString(R.string.EventBagBusinessCardDeleteConfirm))
        arguments.putString("noButtonText", getString(android.R.string.cancel))
        dialog.arguments = arguments
        dialog.setListener(object : MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {
                // bagItem was captured when the menu opened, so the id deleted is the one for the
                // card the user picked.
                delete(bagItem.bagItemId)
            }

            override fun onNegativeActionSelected() {
                // Nothing to do.
            }

            override fun onNeutralActionSelected() {
                // Nothing to do.
            }
        })
        dialog.show(supportFragmentManager, "YesNoDialogFragment")
    }

    private fun delete(bagItemId: Long) {
        // The row is loaded by id, marked inactive and modified, and written back. Nothing is
        // removed from the store; loadItems' IsActive filter hides the row afterwards.
        val eventBagItem = ESApp.instance.daoSession.eventBagItemDao.load(bagItemId)
        eventBagItem.isActive = false
        eventBagItem.setIsModified(true)
        ESApp.instance.daoSession.eventBagItemDao.update(eventBagItem)

        // A dialog does not pause this activity, so onResume will not reload; calling loadItems
        // here refreshes the list right away.
        loadItems()
    }

    // Send Email
    private fun sendEmail(emailAddress: String) {
        // The outer try catches launch failures, such as no app handling mailto. The inner catch
        // only covers parsing, which leaves uri null and shows the same toast.
        try {
            var uri: Uri? = null
            try {
                uri = Uri.parse("mailto:$emailAddress")
            } catch (e: Exception) {
                Timber.w(e, "Unable to parse attendee's email")
            }
            if (uri != null) {
                val mailRequest = Intent(Intent.ACTION_VIEW, uri)
                startActivity(mailRequest)
            } else {
                toast(R.string.ErrorUnableToLoadEmail)
            }
        } catch (e: Exception) {
            Timber.w(e, "Unable to open a new email message")
            toast(R.string.ErrorUnableToLoadEmail)
        }
    }

    // Dial Phone Number
    private fun dialPhoneNumber(phoneNumber: String) {
        try {
            var uri: Uri? = null
            try {
                // ACTION_DIAL with a tel: URI opens the dialer with the number filled in. No call
                // is placed.
                uri = Uri.parse("tel:$phoneNumber")
            } catch (e: Exception) {
                Timber.w(e, "Unable to parse attendee's phone number")
            }
            if (uri != null) {
                val dialRequest = Intent(Intent.ACTION_DIAL, uri)
                startActivity(dialRequest)
            } else {
                toast(R.string.ErrorUnableToDialNumber)
            }
        } catch (e: Exception) {
            Timber.w(e, "Unable to parse attendee's phone number")
            toast(R.string.ErrorUnableToDialNumber)
        }
    }

    // Open Website
    private fun openWebsite(url: String) {
        try {
            var webAddress = url
            if (!webAddress.startsWith("http")) {
                webAddress = "http://$webAddress"
            }
            var uri: Uri? = null
            try {
                uri = Uri.parse(webAddress)
            } catch (e: Exception) {
                Timber.w(e, "Unable to parse attendee's website")
            }
            if (uri != null) {
                val urlRequest = Intent(Intent.ACTION_VIEW, uri)
                startActivity(urlRequest)
            } else {
                toast(R.string.ErrorUnableToLoadURL)
            }
        } catch (e: Exception) {
            Timber.w(e, "Unable to open attendee's website")
            toast(R.string.ErrorUnableToLoadURL)
        }
    }

    // Back Button
    private fun close() {
        // When launched from a notification, EventMainActivity is started before finishing. The
        // selected event id goes under both "ContextEventID" and "EventID" when known; otherwise
        // the intent has no extras.
        if (fromNotification) {
            val eventId = ESApp.instance.selectedEvent?.id
            val intent = Intent(this, EventMainActivity::class.java)
            if (eventId != null) {
                intent.putExtra("ContextEventID", eventId)
                intent.putExtra("EventID", eventId)
            }
            startActivity(intent)
        }
        finish()
    }

    /**
     * close already finishes the activity, and super.onBackPressed then runs the default back
     * handling on top of that.
     */
    override fun onBackPressed() {
        close()
        super.onBackPressed()
    }

    // Options Menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Adds the export-as-text and export-as-CSV actions. Their clicks are handled in
        // onOptionsItemSelected.
        menuInflater.inflate(R.menu.business_cards_list, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow takes the same path as the back button, so notification
            // launches still return to the event screen.
            android.R.id.home -> {
                close()
                return true
            }
            R.id.exportAsText -> {
                exportAllAsText()
                return true
            }
            R.id.exportAsCsv -> {
                exportAllAsCSV()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }


    //===== Inner Classes ==============================================================================================

    private inner class ItemsAdapter: RecyclerView.Adapter<ItemHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val view = layoutInflater.inflate(R.layout.listitem_eventbag_businesscard, parent, false)
            return ItemHolder(view)
        }

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            holder.bindResult(items[position])
        }

        /**
         * The id is the card's hashCode widened to Long.
         */
        override fun getItemId(position: Int): Long {
            return items[position].hashCode().toLong()
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    private inner class ItemHolder(itemView: View):
        RecyclerView.ViewHolder(itemView) {

        private val avatar: AvatarLayout = itemView.findViewById(R.id.avatar)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val title: TextView = itemView.findViewById(R.id.title)
        private val company: TextView = itemView.findViewById(R.id.company)
        private val emailRow: RelativeLayout = itemView.findViewById(R.id.emailRow)
        private val email: TextView = itemView.findViewById(R.id.email)
        private val phoneRow: RelativeLayout = itemView.findViewById(R.id.phoneRow)
        private val phone: TextView = itemView.findViewById(R.id.phone)
        private val websiteRow: RelativeLayout = itemView.findViewById(R.id.websiteRow)
        private val website: TextView = itemView.findViewById(R.id.website)
        private val contextMenu: ImageButton = itemView.findViewById(R.id.contextMenu)
        /**
         * Holds the card last bound to this recycled row. The click listeners capture newItem
         * directly instead of reading this field.
         */
        private var item: BusinessCard? = null

        fun bindResult(newItem: BusinessCard) {
            item = newItem

            // Avatar
            avatar.setAvatar(
                newItem.pictureUrl,
                newItem.givenName,
                newItem.familyName,
                initialsTextSize,
                brandingColor,
                false)

            // Name
            name.text = newItem.name

            // Title.
            title.showText(newItem.title)

            // Company
            company.showText(newItem.organization)

            // Email
            if (!newItem.emailAddress.isNullOrBlank()) {
                // Rows are recycled, so each branch must either show the row and set a fresh
                // listener for this card, or hide it. Otherwise a previous card's email would stay
                // visible and clickable.
                email.text = newItem.emailAddress
                emailRow.setOnClickListener {
                    sendEmail(newItem.emailAddress)
                }
                emailRow.show()
            } else {
                emailRow.hide()
            }

            // Phone
            if (!newItem.phoneNumber.isNullOrBlank()) {
                // Same show-or-hide rule as the email row: a blank number hides the row so a
                // recycled row does not dial an earlier card's number.
                phone.text = newItem.phoneNumber
                phoneRow.setOnClickListener {
                    dialPhoneNumber(newItem.phoneNumber)
                }
                phoneRow.show()
            }
            else {
                phoneRow.hide()
            }

            // Website
            if (!newItem.websiteUrl.isNullOrBlank()) {
                // Same rule again: a blank URL hides the row; otherwise a tap passes the raw URL
                // to openWebsite, which adds the scheme when needed.
                website.text = newItem.websiteUrl
                websiteRow.setOnClickListener {
                    openWebsite(newItem.websiteUrl)
                }
                websiteRow.show()
            } else {
                websiteRow.hide()
            }

            // Context Menu
            contextMenu.setOnClickListener { view ->
                showContextMenu(view, newItem)
            }
        }
    }
}
