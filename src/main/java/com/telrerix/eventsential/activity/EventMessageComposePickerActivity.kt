/*
 * Shows the people who can receive a message for the currently selected event, lets the user
 * narrow the list with a search field, and returns the chosen person's id to the caller. onCreate
 * binds the views and listeners, then loadDirectory pulls recipients through Tools and the app's
 * DAO session into listItems, which the inner adapter displays. Search input runs through the
 * adapter's filter. A shared filter listener then toggles between the list and the no-results
 * text. A tap reads the user id that getView stored on the row and finishes with RESULT_OK and a
 * "UserID" extra.
 */
package com.telrerix.eventsential.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.EventUserProfile
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.hideKeyboard
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools

import java.util.Locale

import timber.log.Timber

/**
 * Activity for picking a recipient to send a new message to.
 */
class EventMessageComposePickerActivity : EventBaseActivity() {

    private lateinit var listView: ListView
    private lateinit var noItems: TextView
    private var profileAdapter: SocialProfileAdapter? = null
    /**
     * Backing list handed to the adapter; ArrayAdapter's clear and add in publishResults change
     * this same list, so it always holds the currently displayed rows.
     */
    private var listItems: ArrayList<EventUserProfile> = ArrayList()
    /**
     * One listener reused by every filter call, so each search, clear or reload updates the
     * empty-state view the same way.
     */
    private var searchViewFilterListener: Filter.FilterListener? = null
    /**
     * Kept so loadDirectory can reapply a query that is still open in an expanded search view.
     */
    private var searchActionView: MenuItem? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_person_picker)
        // Leaves before any view lookups or data loading when the base activity reports an
        // unusable context.
        if (contextInvalid) {
            finish()
            return
        }

        this.listView = findViewById(R.id.listView)
        this.noItems = findViewById(R.id.noItems)

        val branding = brandingColor

        setUpActionBar(findViewById<Toolbar>(R.id.toolbar), branding, false)

        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, v, position, id ->
            val userId = v.getTag(R.id.userId) as String
            selectPerson(userId)
        }

        // Runs with the number of rows left after filtering; zero swaps the list for the
        // no-results message.
        searchViewFilterListener = Filter.FilterListener { count ->
            if (count == 0) {
                noItems.setText(R.string.DirectoryNoResults)
                noItems.show()
                listView.hide()
            } else {
                noItems.hide()
                listView.show()
            }
        }

        // Without a selected event there is nothing to load, so the user sees a generic error and
        // the picker closes with no result.
        if (ESApp.getInstance().selectedEvent != null) {
            loadDirectory()
        } else {
            toast(this, R.string.ErrorUnableToLoadNonspecific)
            finish()
        }
    }

    private fun loadDirectory() {
        if (ESApp.getInstance().selectedEvent == null) {
            return
        }
        // Returns quietly if the event has no id.
        val eventId = ESApp.getInstance().selectedEvent?.id?.let { it } ?: return
        val ctx: Context = this
        val accountInfo = ESAccountManager.getAccountInfo(ctx)
        // Recipients load only for a logged-in account with a non-blank id; otherwise the user is
        // told and the picker closes.
        if (ESAccountManager.isLoggedIn(ctx) && accountInfo != null && !accountInfo.id.isNullOrBlank()) {
            val recipients = Tools.getMessageRecipientsForEvent(ctx, ESApp.getInstance().daoSession, eventId)

            listItems.clear()
            listItems.addAll(recipients)
            val adapter = profileAdapter
            // The first load creates and attaches the adapter. Later loads swap its filter source
            // and refresh the rows that share listItems.
            if (adapter == null) {
                profileAdapter = SocialProfileAdapter(ctx, R.layout.listitem_directory_person, listItems)
                listView.adapter = profileAdapter
            } else {
                adapter.setItems(listItems)
                adapter.notifyDataSetChanged()
            }
            // Honor any filter on the new data
            if (profileAdapter != null) {
                searchActionView?.let {
                    if (it.isActionViewExpanded) {
                        val searchView = it.actionView as? SearchView
                        if (searchView != null) {
                            profileAdapter?.filter?.filter(searchView.query, searchViewFilterListener)
                        }
                    }
                }
            }

        } else {
            toast(ctx, R.string.ConversationsNotLoggedIn)
            finish()
        }
    }

    private fun selectPerson(userId: String) {
        if (userId.isEmpty()) {
            return
        }

        val result = Intent()
        // Callers read the chosen recipient under this key.
        result.putExtra("UserID", userId)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.directory, menu)

        // Search setup errors are only logged, so the menu still appears and the list stays usable
        // without search.
        try {
            searchActionView = menu.findItem(R.id.search)
            val searchView = searchActionView?.actionView as? SearchView
            searchView?.apply {
                queryHint = this@EventMessageComposePickerActivity.getString(R.string.MenuItemSearch)
                setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    // A submitted query filters the list and closes the keyboard; returning true
                    // marks the submit as handled.
                    override fun onQueryTextSubmit(query: String): Boolean {
                        profileAdapter?.let {
                            it.filter.filter(query, searchViewFilterListener)
                            listView.hideKeyboard()
                        }
                        return true
                    }

                    override fun onQueryTextChange(newText: String): Boolean {
                        // Only a cleared box triggers filtering here, which restores the full
                        // list; typed text waits for submit. Returning false leaves SearchView's
                        // own handling in place.
                        if (newText.isBlank()) {
                            profileAdapter?.filter?.filter(newText, searchViewFilterListener)
                        }
                        return false
                    }
                })
            }



            searchActionView?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }

                // Closing search runs an empty filter, which brings back every recipient;
                // returning true lets the collapse go ahead.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    profileAdapter?.filter?.filter("", searchViewFilterListener)
                    return true
                }
            })

        } catch (ex: Exception) {
            Timber.e(ex, "Unable to set up search view")
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Closing through the up button sets no result, so the caller gets the default
                // cancelled result.
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Adapter used to populate a ListView with a list of SocialProfile items.
     */
    private inner class SocialProfileAdapter(context: Context, layoutResourceId: Int, items: ArrayList<EventUserProfile>) : ArrayAdapter<EventUserProfile>(context, layoutResourceId, items) {

        /**
         * Unfiltered source for every search, kept as a separate copy from the displayed list.
         */
        var mItems: ArrayList<EventUserProfile> = ArrayList()
        /**
         * Last list published by the filter.
         */
        var filtered: ArrayList<EventUserProfile> = ArrayList()
        private var filter: SocialProfileFilter
        private val ctx: Context
        private val resource: Int
        private val inflater: LayoutInflater
        /**
         * Reused for every row to build the display name without allocating a new builder.
         */
        private val sb = StringBuilder(0)

        init {
            this.ctx = context
            this.resource = layoutResourceId
            this.setItems(items)
            this.filter = SocialProfileFilter()

            this.inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        fun setItems(items: ArrayList<EventUserProfile>) {
            // Cloning keeps this source apart from the adapter's backing list, so publishResults
            // can clear and refill that list without losing the people to search over.
            this.mItems = items.clone() as ArrayList<EventUserProfile>
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item: EventUserProfile?
            try {
                item = getItem(position)
            } catch (ex: NullPointerException) {
                Timber.e(ex, "List item was null (position: " + position + ")")
                return View(ctx)
            } catch (ex: IndexOutOfBoundsException) {
                Timber.e(ex, "Index out of bounds")
                return View(ctx)
            } catch (ex: Exception) {
                Timber.e(ex, "Unknown exception")
                return View(ctx)
            }

            var view: RelativeLayout? = null
            // New rows inflate the item layout into a fresh RelativeLayout; recycled rows are
            // reused as they are.
            if (convertView == null) {
                view = RelativeLayout(ctx)
                inflater.inflate(resource, view, true)
            } else {
                view = convertView as RelativeLayout
            }

            var avatar: AvatarLayout
            var name: TextView
            var title: TextView
            var company: TextView
            // Child views are looked up once per row view and cached in a holder tag, so recycled
            // rows skip findViewById.
            if (view.getTag(R.id.viewHolder) != null) {
                val holder = view.getTag(R.id.viewHolder) as SocialProfileItemViewHolder
                avatar = holder.avatar
                name = holder.name
                title = holder.title
                company = holder.company
            } else {
                avatar = view.findViewById(R.id.avatar)
                name = view.findViewById(R.id.name)
                title = view.findViewById(R.id.title)
                company = view.findViewById(R.id.company)
                view.setTag(R.id.viewHolder, SocialProfileItemViewHolder(avatar, name, title, company))
            }

            if (item != null) {
                avatar.setAvatar(item.profile.pictureUrl, item.profile.givenName, item.profile.familyName, -1, brandingColor, ESAccountManager.isFavoriteEmailHash(item.profile.emailHash))

                // Name
                sb.setLength(0)
                // Given name "Jane" and family name "Doe" produce "Jane Doe".
                sb.append(item.profile.givenName).append(" ").append(item.profile.familyName)
                val listName = sb.toString()
                name.text = listName

                // Title
                if (!item.profile.title.isNullOrBlank()) {
                    title.text = item.profile.title
                    title.show()
                } else {
                    title.hide()
                }

                // Company
                if (!item.profile.organization.isNullOrBlank()) {
                    company.text = item.profile.organization
                    company.show()
                } else {
                    company.hide()
                }
                // Read by the list's click listener to pick this person.
                view.setTag(R.id.userId, item.profile.id)
            }

            return view
        }


        /**
         * Filter for searching the event directory.
         */
        private inner class SocialProfileFilter : Filter() {

            /**
             * Filter runs this off the UI thread; the synchronized copy of mItems below means the
             * loop does not iterate the live source list.
             */
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val results = FilterResults()

                // Collect the items matching the constraint
                val constraintText = constraint.toString().toLowerCase(Locale.getDefault())
                // Emptiness is decided on the lowercased text; the matching below tests each
                // item's toString() against the constraint as given.
                if (constraintText.isNotEmpty()) {

                    val filterList = ArrayList<EventUserProfile>()

                    val longList = ArrayList<EventUserProfile>()
                    synchronized(this) {
                        longList.addAll(mItems)
                    }
                    for (i in longList.indices) {
                        val l = longList[i]
                        if (l.toString().contains(constraint)) {
                            filterList.add(l)
                        }
                    }
                    results.count = filterList.size
                    results.values = filterList

                } else {
                    // An empty query publishes the whole source list, which is how clearing or
                    // collapsing the search restores every recipient.
                    synchronized(this) {
                        results.values = mItems
                        results.count = mItems.size
                    }
                }

                return results
            }


            /**
             * Runs on the UI thread; it replaces the displayed rows with the filtered set. The
             * source in mItems stays untouched because it is a separate copy.
             */
            override fun publishResults(constraint: CharSequence, results: FilterResults) {

                // Update UI
                filtered = results.values as ArrayList<EventUserProfile>
                notifyDataSetChanged()
                this@SocialProfileAdapter.clear()
                for (i in filtered.indices) {
                    add(filtered[i])
                }
                // Forces the ListView to rebuild its rows from the refilled data.
                notifyDataSetInvalidated()
            }

        }
    }

    /**
     * Holder for reusable UI components.
     */
    private class SocialProfileItemViewHolder(var avatar: AvatarLayout, var name: TextView, var title: TextView, var company: TextView)

}
