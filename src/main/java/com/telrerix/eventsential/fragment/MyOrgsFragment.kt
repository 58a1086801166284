/*
 * Shows the user's active organizations as a grouped list, and lets them switch to one, add one
 * through a chooser activity, or remove several in a multi-select action mode. On each resume,
 * loadData reads the active rows of the selected-tenant table, loads the matching tenants sorted
 * by name, rebuilds listItems and refreshes ResultsAdapter. A row tap switches organization,
 * unless actionMode is set, in which case it toggles that row's id in checkedItems. A long press
 * checks the row and starts the action mode. Deleting marks the checked rows inactive, passes them
 * to ESAccountManager and reloads, and the currently selected organization can never be checked.
 */
package com.telrerix.eventsential.fragment

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.activity.EventsActivity
import com.telrerix.eventsential.activity.OrgAddActivity
import com.telrerix.eventsential.activity.OrgLoaderActivity
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.databinding.FragmentMyorgsBinding
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.dao.SelectedTenantDao
import com.telrerix.eventsential.greendao.dao.TenantDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.makeInvisible
import com.telrerix.eventsential.util.Extensions.setColor
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.Extensions.showText
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Extensions.withMaxSize
import com.telrerix.eventsential.util.PicassoHttp
import com.telrerix.eventsential.util.Tools

import java.util.Date

import kotlin.math.roundToInt

import timber.log.Timber

class MyOrgsFragment : BaseFragment() {

    //***************
    // Data Fields

    private var allowClose = false
    /**
     * Both flags come from fragment arguments and decide what tapping the already selected
     * organization does: finish the activity, show a toast, or switch to it again.
     */
    private var allowReselection = false

    /**
     * Backing list for ResultsAdapter, rebuilt in place by every loadData call.
     */
    private val listItems = mutableListOf<GroupedListItem<Tenant>>()
    /**
     * Snapshot of ESApp's selection taken in onResume; isSelectedOrg compares against this copy,
     * not the live value.
     */
    private var selectedOrg: Tenant? = null
    /**
     * Tenant ids checked during multi-select; emptied whenever multi-select mode is exited.
     */
    private val checkedItems = mutableListOf<Long?>()


    //*********
    // Widgets

    private var _binding: FragmentMyorgsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!
    private var menu: Menu? = null
    private var adapter: ResultsAdapter? = null
    /**
     * Non-null only while multi-select is active; click handlers and bindResult branch on it.
     */
    private var actionMode: ActionMode? = null


    //*******************
    // Lifecycle Methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // A missing key falls back to false.
            allowClose = arguments?.getBoolean("AllowClose", false) ?: false
            allowReselection = arguments?.getBoolean("AllowReselection", false) ?: false
        }
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentMyorgsBinding.inflate(inflater, container, false)
        binding.add.setOnClickListener { openOrgChooser() }
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Created after the view exists; loadData only reaches it through a null-safe call.
        adapter = ResultsAdapter()
        binding.orgs.layoutManager = LinearLayoutManager(context)
        binding.orgs.adapter = adapter
        binding.orgs.itemAnimator = DefaultItemAnimator()
    }

    override fun onResume() {
        super.onResume()
        // Refreshed before loadData so rows are bound against the current selection; the add
        // button is tinted only when that organization has a branding color.
        selectedOrg = ESApp.instance.selectedOrg
        selectedOrg?.brandingColor?.let { backgroundColor ->
            ViewCompat.setBackgroundTintList(binding.add, ColorStateList.valueOf(backgroundColor))
        }
        loadData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references so the fragment does not hold destroyed views.
        _binding = null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        this.menu = menu
        inflater.inflate(R.menu.my_orgs, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The edit item starts the same action mode as a long press, but with no row checked in
        // advance.
        return if (item.itemId == R.id.edit) {
            if (activity != null) {
                (activity as? AppCompatActivity)?.startSupportActionMode(ActionModeCallback())
            }
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }


    //******************
    // Abstract Methods

    override fun loadData() {
        // Collects tenantId from rows whose IsActive is set and true, so a null IsActive counts as
        // inactive.
        val activeTenants = ESApp.instance.daoSession.selectedTenantDao.queryBuilder()
            .where(SelectedTenantDao.Properties.IsActive.isNotNull, SelectedTenantDao.Properties.IsActive.eq(true))
            .list()
            .map { it.tenantId }
        // Loads the tenants whose ids are in that list, sorted by name ascending.
        val articles = ESApp.instance.daoSession.tenantDao.queryBuilder()
            .where(TenantDao.Properties.Id.`in`(activeTenants))
            .orderAsc(TenantDao.Properties.Name)
            .list()
        // The first tenant becomes FIRST_IN_GROUP and every later one MIDDLE_OF_GROUP, so three
        // tenants give FIRST, MIDDLE, MIDDLE before the list is handed to
        // Tools.terminatePreviousGroupIfNecessary.
        listItems.clear()
        articles?.map {
            val listItemType = when (listItems.isEmpty()) {
                true -> GroupedListItemType.FIRST_IN_GROUP
                else -> GroupedListItemType.MIDDLE_OF_GROUP
            }
            listItems.add(GroupedListItem(listItemType, it))
        }
        Tools.terminatePreviousGroupIfNecessary(listItems)
        adapter?.notifyDataSetChanged()
        // Exactly one of the list and the empty message is visible.
        binding.orgs?.showIf(listItems.isNotEmpty())
        binding.noItems?.showIf(listItems.isEmpty())
    }


    //******************
    // Instance Methods

    private fun openOrgChooser() {
        // The list is reloaded in onResume when this fragment comes back from the chooser.
        startActivityForResult(Intent(context, OrgAddActivity::class.java), Constants.REQUEST_CODE_CHOOSE_ORG)
    }

    /**
     * Has three outcomes: leave or warn for the current organization, send an organization with
     * hasBologna to the loader, or select it directly and open its events.
     */
    private fun selectOrg(orgId: Long) {
        activity?.let { someActivity ->
            val org = ESApp.instance.daoSession.tenantDao.load(orgId)
            if (org == null) {
                Timber.e("Unable to locate organization record")
                return
            }
            // Reloads the record's fields from the database before they are checked.
            org.refresh()
            // The same organization tapped again without allowReselection either closes the
            // activity or shows a toast, with the name substituted for [orgName].
            if (org.id != null && ESApp.instance.selectedOrg?.id == org.id && !allowReselection) {
                when(allowClose) {
                    true -> someActivity.finish()
                    else -> someActivity.toast(getString(R.string.MyOrgsAlreadySelected).replace("[orgName]", org.name!!))
                }
                return
            } else if (org.hasBologna == true) {
                // ESApp's selection is not changed on this path; only TenantID is passed to the
                // loader.
                val intent = Intent(someActivity, OrgLoaderActivity::class.java)
                intent.putExtra("TenantID", orgId)
                startActivity(intent)
                // Finishes every activity in this task below the new one, so Back cannot return
                // here.
                someActivity.finishAffinity()
            } else {
                // The selection is set before EventsActivity starts, and both tenant extras carry
                // the same id.
                ESApp.instance.selectedOrg = org
                val intent = Intent(someActivity, EventsActivity::class.java)
                intent.putExtra("TenantID", orgId)
                intent.putExtra("ContextTenantID", orgId)
                startActivity(intent)
                someActivity.finishAffinity()
            }
        }
    }

    /**
     * Soft-deletes the checked organizations: their rows stay but are marked inactive and
     * modified, so loadData no longer lists them.
     */
    private fun deleteSelectedOrgs() {
        activity?.let { someActivity ->
            ESApp.instance.daoSession.selectedTenantDao?.let { selectedOrgDao ->
                val selectedOrgs = selectedOrgDao.queryBuilder()
                    .where(SelectedTenantDao.Properties.TenantId.`in`(checkedItems))
                    .list()
                selectedOrgs.map {
                    it.isActive = false
                    it.isModified = true
                    it.updatedOn = Date()
                }
                // All changed rows are written in one transaction before the account manager is
                // told.
                selectedOrgDao.updateInTx(selectedOrgs)
                ESAccountManager.updateSelectedOrgs(someActivity)
                // Empties the checks and redraws the rows before the list is rebuilt.
                adapter?.clearCheckedItems()
                adapter?.exitMultiMode()
                loadData()
            }
        }
    }

    /**
     * Returns false when nothing is selected or the selection has no id.
     */
    private fun isSelectedOrg(orgId: Long): Boolean {
        return selectedOrg?.id != null && selectedOrg?.id == orgId
    }


    //*****************
    // Inner Classes

    private inner class ActionModeCallback : ActionMode.Callback {

        /**
         * Redraws rows so checkboxes appear, and stores the mode so row taps switch to toggling.
         */
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            adapter?.enterMultiMode()
            actionMode = mode
            return true
        }
        override fun onPrepareActionMode(mode: ActionMode, actionMenu: Menu): Boolean {
            // The menu is rebuilt on every invalidate, which each checkbox toggle triggers.
            actionMenu.clear()
            activity?.let {
                it.menuInflater?.inflate(R.menu.my_orgs_context, actionMenu)
            }
            return true
        }
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return when (item.itemId) {
                R.id.delete -> {
                    deleteSelectedOrgs()
                    true
                }
                else -> false
            }
        }
        /**
         * Clears the checks and hides the boxes; with actionMode null again, taps go back to
         * selecting.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            adapter?.exitMultiMode()
            actionMode = null
        }
    }

    private inner class ResultHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val check: CheckBox = itemView.findViewById(R.id.toggle)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val icon: RoundedImageView = itemView.findViewById(R.id.icon)
        /**
         * Icon edge in whole pixels, rounded from the dimension and passed to withMaxSize for the
         * image request.
         */
        private val iconSize: Int = resources.getDimension(R.dimen.myorgs_icon_size).roundToInt()
        private val backgroundTop: View = itemView.findViewById(R.id.backgroundTop)
        private val backgroundBottom: View = itemView.findViewById(R.id.backgroundBottom)
        private val divider: View = itemView.findViewById(R.id.divider)
        private val topPadding: View = itemView.findViewById(R.id.topPadding)

        private var item: GroupedListItem<Tenant>? = null
        private var org: Tenant? = null

        init {
            itemView.setOnClickListener {
                if (org == null) {
                    return@setOnClickListener
                }
                // Outside multi-select a tap selects the organization; inside it, the tap toggles
                // the row's check.
                if (actionMode == null) {
                    selectOrg(org?.id!!)
                    return@setOnClickListener
                } else {
                    // The current organization cannot be checked for deletion; a long toast
                    // explains why.
                    if (!isSelectedOrg(org?.id!!)) {
                        adapter?.toggleChecked(org?.id!!)
                        actionMode?.invalidate()
                    } else {
                        activity?.toast(
                            string = getString(R.string.MyOrgsCantDeleteSelected).replace("[orgName]", org!!.name!!),
                            length = Toast.LENGTH_LONG
                        )
                    }
                }
            }
            itemView.setOnLongClickListener {
                if (org == null) {
                    return@setOnLongClickListener false
                }
                if (activity != null && actionMode == null) {
                    try {
                        // The row is checked before the mode exists, so setChecked skips its
                        // redraw; the mode's enterMultiMode redraws instead. A failed cast or
                        // start is only logged.
                        adapter?.setChecked(org?.id!!, true)
                        (activity as AppCompatActivity).startSupportActionMode(ActionModeCallback())
                        actionMode?.invalidate()
                    } catch (e: Exception) {
                        Timber.e(e, "Failed to start multi-select mode")
                    }
                    return@setOnLongClickListener true
                }
                return@setOnLongClickListener false
            }
        }
        /**
         * Caches the item and tenant for the click listeners, since the holder is reused across
         * rows.
         */
        fun bindResult(newItem: GroupedListItem<Tenant>) {
            item = newItem
            org = item?.item
            if (org == null) {
                return
            }
            Tools.setGroupedListItemViews(
                type = newItem.type,
                backgroundTop = backgroundTop,
                backgroundBottom = backgroundBottom,
                divider = divider,
                topPadding = topPadding
            )
            val iconUrl = org?.iconUrl
            // A blank or literal "null" URL counts as no icon; the icon is made invisible rather
            // than hidden.
            if (!iconUrl.isNullOrBlank() && iconUrl != "null") {
                icon.mutateBackground(true)
                icon.show()
                PicassoHttp.getInstance(ESApp.instance)?.load(iconUrl.withMaxSize(iconSize))?.into(icon)
            } else {
                icon.makeInvisible()
            }
            name.showText(org?.name)
            if (actionMode != null) {
                // The current organization's box is invisible and never checked; other boxes take
                // brandingColor.
                check.isChecked = adapter?.isChecked(org?.id!!) ?: false
                if (isSelectedOrg(org?.id!!)) {
                    check.makeInvisible()
                } else {
                    check.show()
                    check.setColor(brandingColor)
                }
            } else {
                // Outside multi-select the box is hidden and unchecked, so a reused holder carries
                // no stale check.
                check.hide()
                if (check.isChecked) {
                    check.isChecked = false
                }
            }
        }
    }

    /**
     * Reads the fragment's listItems and checkedItems directly instead of holding its own copies.
     */
    private inner class ResultsAdapter : RecyclerView.Adapter<ResultHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyOrgsFragment.ResultHolder {
            return ResultHolder(LayoutInflater.from(parent.context).inflate(R.layout.listitem_myorgs, parent, false))
        }
        override fun onBindViewHolder(holder: MyOrgsFragment.ResultHolder, position: Int) {
            holder.bindResult(listItems[position])
        }
        override fun getItemId(position: Int): Long {
            // Throws if a listed tenant has no id.
            return listItems[position].item.id!!
        }
        override fun getItemCount(): Int {
            return listItems.size
        }
        fun enterMultiMode() {
            // Only redraws; multi-select state itself lives in actionMode.
            notifyDataSetChanged()
        }
        fun exitMultiMode() {
            checkedItems.clear()
            notifyDataSetChanged()
        }
        fun setChecked(orgId: Long, checked: Boolean) {
            // Ignores the current organization; the redraw happens only while the action mode is
            // active.
            if (isSelectedOrg(orgId)) {
                return
            }
            if (checked) {
                checkedItems.add(orgId)
            } else {
                checkedItems.remove(orgId)
            }
            if (actionMode != null) {
                notifyDataSetChanged()
            }
        }
        fun isChecked(orgId: Long): Boolean {
            return if (isSelectedOrg(orgId)) {
                false
            } else checkedItems.contains(orgId)
        }
        fun toggleChecked(orgId: Long) {
            // For example, id 7 absent from checkedItems is added, and toggling it again removes
            // it.
            setChecked(orgId, !checkedItems.contains(orgId))
        }
        fun clearCheckedItems() {
            checkedItems.clear()
        }
    }
}
