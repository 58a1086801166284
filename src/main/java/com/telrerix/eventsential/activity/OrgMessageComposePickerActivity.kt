/*
 * Lets the user pick a messaging recipient from the selected org's known contacts and returns the
 * chosen user id to the calling activity. onCreate checks the context and the selected org, then
 * loadKnownContacts fills the shared profiles list from the local database, and the inner adapter
 * draws that list. A tap on a row reads the user id stored on that row's view as a tag. The search
 * menu item instead starts another activity for a result, and onActivityResult passes on its
 * "UserID" extra. Both routes end in selectPerson, which sets RESULT_OK with a "UserID" extra and
 * finishes.
 */
package com.telrerix.eventsential.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.greendao.TenantSocialProfile
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions

import timber.log.Timber

/**
 * Picker for the known contacts of the selected org. Starts with the list of known contacts and
 * offers a search option that uses [OrgContactSearchActivity]. The chosen user id is returned
 * to the caller as the result.
 */
class OrgMessageComposePickerActivity() : OrgBaseActivity() {

    /**
     * Created on the first non-empty load and kept afterwards, so later loads only call
     * notifyDataSetChanged on it.
     */
    private var profileAdapter: TenantSocialProfileAdapter? = null

    private lateinit var listView: ListView
    private lateinit var noItems: TextView

    /**
     * The adapter is built on this same list instance, so it must be cleared and refilled in
     * place, never replaced, for the adapter to see new rows.
     */
    private val profiles: ArrayList<TenantSocialProfile> = ArrayList()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_person_picker)

        // contextInvalid comes from the base class; when it is set, the activity closes before any
        // view is wired.
        if (contextInvalid) {
            finish()
            return
        }

        listView = findViewById(R.id.listView)
        noItems = findViewById(R.id.noItems)

        val branding = brandingColor
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setUpActionBar(toolbar, branding, false)

        // The id comes from the R.id.userId tag that getView puts on each row it binds, not from
        // the row position.
        listView.setOnItemClickListener { _, view, _, _ ->
            val userId = view.getTag(R.id.userId) as String
            selectPerson(userId)
        }

        // Without a selected org there is nothing to query, so the user sees a generic error and
        // the picker closes.
        if (ESApp.instance.selectedOrg != null) {
            loadKnownContacts()
        } else {
            Extensions.toast(this, R.string.ErrorUnableToLoadNonspecific)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or empty results are ignored, so the picker stays open for another choice.
        if (resultCode == RESULT_OK && data != null) {
            when (requestCode) {
                Constants.REQUEST_CODE_CHOOSE_RECIPIENT -> {
                    val userId: String? = data.getStringExtra("UserID")
                    if (!userId.isNullOrBlank()) {
                        // They've chosen a person!
                        selectPerson(userId)
                    }
                }
            }
        }
    }

    private fun loadKnownContacts() {
        val org = ESApp.instance.selectedOrg ?: return

        // A user who is not logged in gets a toast, and the picker closes before any database
        // query runs.
        if (!ESAccountManager.isLoggedIn(this)) {
            Extensions.toast(this, R.string.ConversationsNotLoggedIn)
            finish()
            return
        }

        val dao = ESApp.instance.daoSession.tenantSocialProfileDao
        // Keeps only profiles whose tenant id matches this org and that allow messaging and are
        // known contacts. It sorts by family name, then by given name, so two "Lee" entries are
        // ordered by their given names.
        val results = dao.queryBuilder()
            .where(TenantSocialProfileDao.Properties.TenantId.eq(org.id),
                TenantSocialProfileDao.Properties.MessagingOption.eq(true),
                TenantSocialProfileDao.Properties.IsKnownContact.eq(true))
            .orderAsc(TenantSocialProfileDao.Properties.FamilyName,
                TenantSocialProfileDao.Properties.GivenName)
            .list()

        // Clearing before adding means a repeated load replaces the old rows rather than
        // duplicating them.
        profiles.clear()
        profiles.addAll(results)

        Timber.v("Found ${results.size} known contacts in database")

        // Only one of the list and the empty-state text is visible at a time.
        if (!profiles.isEmpty()) {
            if (profileAdapter == null) {
                profileAdapter = TenantSocialProfileAdapter(this, R.layout.listitem_directory_person, profiles)
                listView.adapter = profileAdapter
            } else {
                profileAdapter!!.notifyDataSetChanged()
            }

            Extensions.hide(noItems)
            Extensions.show(listView)
        } else {
            noItems.setText(R.string.OrgKnownContactsNoResults)
            Extensions.show(noItems)
            Extensions.hide(listView)
        }
    }

    private fun selectPerson(userId: String) {
        // An empty id does nothing, so the picker stays open.
        if (userId.isEmpty()) {
            return
        }

        // The result uses the same "UserID" key that onActivityResult reads from the search
        // activity.
        val intent = Intent()
        intent.putExtra("UserID", userId)

        setResult(RESULT_OK, intent)
        finish()
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.conversations_org_compose_picker, menu)

        return true
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.search -> {
                val org = ESApp.instance.selectedOrg
                if (org != null) {
                    // The org id is passed under "ContextTenantID". The answer comes back through
                    // onActivityResult under REQUEST_CODE_CHOOSE_RECIPIENT.
                    val searchIntent = Intent(this, OrgContactSearchActivity::class.java)
                    searchIntent.putExtra("ContextTenantID", org.id)
                    startActivityForResult(searchIntent, Constants.REQUEST_CODE_CHOOSE_RECIPIENT)
                }
            }
            android.R.id.home -> {
                // Popped the left-carat "up" button
                finish()
                return true
            }
        }

        // The search item also reaches this line, so its return value comes from the base class.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Binds each profile to a row with an avatar, a full name, and an optional title and company,
     * and tags the row with the profile's user id.
     */
    private inner class TenantSocialProfileAdapter: ArrayAdapter<TenantSocialProfile> {
        private var ctx: Context
        private var resource: Int
        private var inflater: LayoutInflater
        /**
         * A single builder is reused for every row's name text. It is reset before each use.
         */
        private val sb: StringBuilder

        constructor(ctx: Context, textViewResourceId: Int, items: ArrayList<TenantSocialProfile>) : super(ctx, textViewResourceId, items as List<TenantSocialProfile?>) {
            this.ctx = ctx
            this.resource = textViewResourceId
            this.inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            this.sb = StringBuilder(0)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var item: TenantSocialProfile?

            try {
                // If the item lookup fails for any reason, an empty placeholder View is returned
                // instead of a bound row, and that row carries no user id tag.
                item = getItem(position)
            } catch (ex: NullPointerException) {
                Timber.e(ex, "List item was null (position: $position)")
                return View(ctx)
            } catch (ex: IndexOutOfBoundsException) {
                Timber.e(ex, "Index out of bounds")
                return View(ctx)
            } catch (ex: Exception) {
                Timber.e(ex, "Unknown exception")
                return View(ctx)
            }

            val layout: RelativeLayout

            // A new row inflates the item layout into a fresh RelativeLayout wrapper. A recycled
            // row is reused as it is.
            if (convertView == null) {
                layout = RelativeLayout(ctx)
                this.inflater.inflate(this.resource, layout, true)
            } else {
                layout = convertView as? RelativeLayout ?: RelativeLayout(ctx)
            }

            val avatar: AvatarLayout
            val name: TextView
            val title: TextView
            val company: TextView

            // The looked-up child views are cached on the row as a tag, so findViewById runs only
            // once for each row view.
            val viewHolder = layout.getTag(R.id.viewHolder) as TenantSocialProfileItemViewHolder?
            if (viewHolder != null) {
                avatar = viewHolder.avatar
                name = viewHolder.name
                title = viewHolder.title
                company = viewHolder.company
            } else {
                avatar = layout.findViewById(R.id.avatar)
                name = layout.findViewById(R.id.name)
                title = layout.findViewById(R.id.title)
                company = layout.findViewById(R.id.company)

                layout.setTag(R.id.viewHolder, TenantSocialProfileItemViewHolder(avatar, name, title, company))
            }

            if (item != null) {
                // Set up the subviews now
                avatar.setAvatar(item.pictureUrl, item.givenName, item.familyName,
                    Color.WHITE, this@OrgMessageComposePickerActivity.brandingColor,
                    item.isFavorite)

                sb.setLength(0)
                // For example, given name "Ada" and family name "Lee" give "Ada Lee".
                sb.append(item.givenName).append(" ").append(item.familyName)
                name.text = sb.toString()

                // A blank title is hidden rather than shown empty. The company below is handled
                // the same way.
                if (item.title.isNullOrBlank()) {
                    Extensions.hide(title)
                } else {
                    title.text = item.title
                    Extensions.show(title)
                }

                if (item.company.isNullOrBlank()) {
                    Extensions.hide(company)
                } else {
                    company.text = item.company
                    Extensions.show(company)
                }

                // This tag is the only source of the id that the item click listener passes to
                // selectPerson.
                layout.setTag(R.id.userId, item.userId)
            }

            return layout
        }
    }

    /**
     * Holds the four child views of one row, stored on that row under R.id.viewHolder.
     */
    private class TenantSocialProfileItemViewHolder(
        val avatar: AvatarLayout,
        val name: TextView,
        val title: TextView,
        val company: TextView
    )
}
