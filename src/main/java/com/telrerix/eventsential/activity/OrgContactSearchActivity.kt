/*
 * Lets the user search the selected organization's users by a typed term, lists the matching
 * profiles, and on a tap stores the chosen profile locally and returns its user id to the calling
 * activity. The search box's IME action and the search button both call performSearch.
 * performSearch shows a loading dialog, runs ESAccountManager.searchForUsers on the IO dispatcher
 * inside searchScope, and then passes the results to performSearchResults on the main thread.
 * displayResults refills listItems, the list that backs the adapter. A row click reads the user id
 * that getView stored on the row and hands it to selectPerson, and onDestroy cancels any search
 * still running.
 */
package com.telrerix.eventsential.activity

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.ActivityContactSearchBinding
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.fragment.dismissLoadingDialog
import com.telrerix.eventsential.greendao.TenantSocialProfile
import com.telrerix.eventsential.greendao.dao.TenantSocialProfileDao
import com.telrerix.eventsential.layout.AvatarLayout
import com.telrerix.eventsential.util.Extensions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class OrgContactSearchActivity : OrgBaseActivity() {
    private lateinit var binding: ActivityContactSearchBinding
    private var profileAdapter: TenantSocialProfileAdapter? = null

    /**
     * This is the same list object given to the adapter, so clearing and refilling it changes the
     * adapter's data directly.
     */
    private val listItems = ArrayList<TenantSocialProfile>()

    /**
     * Search coroutines live in this scope so onDestroy can cancel them before a late result
     * reaches views that no longer exist.
     */
    private val searchScope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityContactSearchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A request started before recreation no longer closes the restored loading dialog.
        if (savedInstanceState != null) dismissLoadingDialog(supportFragmentManager)

        // Stop before any UI is wired if the base activity reports an invalid context or no
        // organization is selected.
        if (contextInvalid) {
            finish()
            return
        }
        val organization = ESApp.instance.selectedOrg
        if (organization == null) {
            finish()
            return
        }

        // Initialize
        val themeColor = brandingColor
        setUpActionBar(findViewById<Toolbar>(R.id.toolbar), themeColor, false)
        // Fills the "[OrgName]" placeholder in the instruction text with the selected
        // organization's name.
        binding.instructions.text = getString(R.string.ContactSearchInstructions).replace("[OrgName]", organization.name)
        // Searches on the search IME action, on any editor action that arrives without a key
        // event, or on the Enter key, and consumes the event in those cases.
        binding.searchBox.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                event == null ||
                event.keyCode == KeyEvent.KEYCODE_ENTER
            ) {
                performSearch()
                return@setOnEditorActionListener true
            }
            false
        }
        ViewCompat.setBackgroundTintList(binding.search, ColorStateList.valueOf(themeColor))
        binding.search.setOnClickListener {
            performSearch()
        }

        //set up list
        binding.listView.setOnItemClickListener { _, view, _, _ ->
            val userId = view.getTag(R.id.userId) as String
            selectPerson(userId)
        }
    }

    private fun performSearch() {
        val searchTerm = binding.searchBox.text.toString()
        // Only an empty box is rejected, so a term made only of spaces is still sent.
        if (searchTerm.isEmpty()) {
            Extensions.toast(this, R.string.ErrorEnterASearchTerm)
            return
        }
        val message = getString(R.string.DialogMessageSearching)
        LoadingDialogFragment.newInstance(message).show(supportFragmentManager, "LoadingDialogFragment")

        // The organization is read again here, and its id becomes 0L if none is selected when the
        // search runs.
        searchScope.launch(Dispatchers.IO) {
            val organizations = ESAccountManager.searchForUsers(
                this@OrgContactSearchActivity,
                ESApp.instance.selectedOrg?.id ?: 0L,
                searchTerm,
                "Messaging"
            )
            // Results are delivered on the main thread because the handler touches views.
            withContext(Dispatchers.Main) { performSearchResults(this@OrgContactSearchActivity, organizations) }
        }
    }

    fun displayResults(results: List<TenantSocialProfile>) {
        listItems.clear()
        listItems.addAll(results)

        if (listItems.isNotEmpty()) {
            // The adapter is built on the first non-empty result. For example, a search returning
            // 3 rows creates it, a search with 0 rows only hides the list, and a later search with
            // 5 rows just calls notifyDataSetChanged on the same list.
            if (profileAdapter == null) {
                profileAdapter = TenantSocialProfileAdapter(this, R.layout.listitem_directory_person, listItems)
                binding.listView.adapter = profileAdapter
            } else {
                profileAdapter?.notifyDataSetChanged()
            }
            Extensions.hide(binding.noItems)
            Extensions.show(binding.listView)
        } else {
            binding.noItems.setText(R.string.ContactSearchNoResults)
            Extensions.show(binding.noItems)
            Extensions.hide(binding.listView)
        }
    }

    /**
     * Does nothing when no organization is selected or the id is empty. Otherwise the result is
     * set and the activity finishes, even if no list item matches the id.
     */
    private fun selectPerson(userId: String) {
        val organization = ESApp.instance.selectedOrg ?: return
        if (userId.isEmpty()) {
            return
        }
        val daoSession = ESApp.instance.daoSession
        val dao = daoSession!!.tenantSocialProfileDao
        // Every list item with this user id is processed, so duplicates each get the database
        // check.
        for (profile in listItems) {
            if (profile.userId == null || profile.userId != userId) {
                continue
            }
            // Counts stored profiles for this user in this organization's tenant. A new row is
            // inserted only when the count is 0, so an existing row and its known-contact flag
            // stay untouched.
            val count = dao.queryBuilder().where(
                    TenantSocialProfileDao.Properties.UserId.eq(userId),
                    TenantSocialProfileDao.Properties.TenantId.eq(organization.id)
                ).buildCount().forCurrentThread().count()
            if (count == 0L) {
                profile.tenantId = organization.id
                profile.isKnownContact = false
                dao.insertOrReplace(profile)
            }
        }

        // Let the calling activity know which user was selected
        val resultIntent = Intent()
        // The caller reads the chosen id from the "UserID" extra.
        resultIntent.putExtra("UserID", userId)
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    override fun onDestroy() {
        // Cancels the search first so no result is delivered once teardown begins.
        searchScope.cancel()
        super.onDestroy()
    }

    //options
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's home/up button simply closes the search without setting a result.
            android.R.id.home -> {
                finish(); return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * An inner class so getView can use the activity's brandingColor for avatars.
     */
    private inner class TenantSocialProfileAdapter(
        private val ctx: Context,
        private val resource: Int,
        items: ArrayList<TenantSocialProfile>
    ) : ArrayAdapter<TenantSocialProfile?>(ctx, resource, items) {
        private val inflater: LayoutInflater

        init {
            inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // If reading the item throws, the error is logged and an empty View is returned in
            // place of a row.
            val item: TenantSocialProfile? = try {
                super.getItem(position)
            } catch (e: NullPointerException) {
                Timber.e(e, "List item was null (position: $position)")
                return View(context)
            } catch (e: IndexOutOfBoundsException) {
                Timber.e(e, "Index out of bounds")
                return View(context)
            } catch (e: Exception) {
                Timber.e(e, "Unknown exception")
                return View(context)
            }
            var layout: RelativeLayout
            // New rows inflate the item layout into a fresh RelativeLayout container. Recycled
            // rows are cast back to that container type.
            if (convertView == null) {
                layout = RelativeLayout(ctx)
                inflater.inflate(resource, layout, true)
            } else {
                layout = convertView as RelativeLayout
            }

            // Init Item View Holder
            val avatar: AvatarLayout
            val name: TextView
            val title: TextView
            val company: TextView
            // The holder kept in the row's tag saves repeated findViewById calls when a row is
            // reused.
            if (layout.getTag(R.id.viewHolder) != null) {
                val viewHolder = layout.getTag(R.id.viewHolder) as TenantSocialProfileItemViewHolder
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
                // A null favorite flag is treated as not favorite.
                avatar.setAvatar(item.pictureUrl, item.givenName, item.familyName, -1, brandingColor, item.isFavorite == true)
                Extensions.showText(name, item.givenName + " " + item.familyName)
                Extensions.showText(title, item.title)
                Extensions.showText(company, item.company)
                // This tag is what the list's item click listener passes to selectPerson.
                layout.setTag(R.id.userId, item.userId)
            }
            return layout
        }
    }

    /**
     * Holds a row's child views after the first lookup.
     */
    private class TenantSocialProfileItemViewHolder(
        var avatar: AvatarLayout,
        var name: TextView,
        var title: TextView,
        var company: TextView
    )
}
