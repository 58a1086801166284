/*
 * Turns a finished app-tips network response into the help list. On success it flattens each
 * category's tips into grouped rows, records each tip's category name, installs a new adapter on
 * the fragment's list and refreshes the app-wide tips cache. An unsuccessful response, an empty
 * result or any thrown exception ends in the fragment's failed state instead.
 */
package com.telrerix.eventsential.fragment

import androidx.fragment.app.FragmentActivity

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.model.AppTipCategory
import com.telrerix.eventsential.model.GroupedListItem
import com.telrerix.eventsential.model.GroupedListItemType
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools

import timber.log.Timber

internal class AppTipsLoadResult(
    private val response: NetworkResponse,
    private val fragment: HelpFragment,
    private val activity: FragmentActivity
) {
    fun run() {
        @Suppress("UNCHECKED_CAST")
        if (response.success) {
            try {
                // The cast checks only that data is an ArrayList, because element types are
                // erased. A wrong element type therefore surfaces as an exception inside the loop
                // and is caught below.
                val cats = response.data as? ArrayList<AppTipCategory>

                if (cats == null || cats.isEmpty()) {
                    fragment.showFailed()
                    return
                }

                fragment.listItems.clear()

                var prevCategory: String? = null

                for (category in cats) {
                    val categoryName = category.name
                    val articles = category.articles

                    for (tip in articles) {
                        fragment.categoryNames[tip.id] = categoryName
                        // Grouping compares each tip's category name with the previous one. For
                        // categories A:[t1,t2], B:[t3] this yields t1 FIRST_IN_GROUP, t2
                        // MIDDLE_OF_GROUP, t3 FIRST_IN_GROUP. A category with no articles adds
                        // nothing, and two adjacent categories with the same name merge into one
                        // group.
                        if (!Tools.areBothNullOrEqual(prevCategory, categoryName)) {
                            Tools.terminatePreviousGroupIfNecessary(fragment.listItems)
                            fragment.listItems.add(GroupedListItem(GroupedListItemType.FIRST_IN_GROUP, tip))
                        } else {
                            fragment.listItems.add(GroupedListItem(GroupedListItemType.MIDDLE_OF_GROUP, tip))
                        }

                        prevCategory = categoryName
                    }
                }

                // Repeats the group-boundary call for the last run of tips, which no later
                // category change reaches.
                Tools.terminatePreviousGroupIfNecessary(fragment.listItems)

                fragment.adapter = fragment.HelpAdapter(activity, R.layout.listitem_help, fragment.listItems)
                fragment.binding.listView.adapter = fragment.adapter

                Extensions.hide(fragment.binding.progress)
                Extensions.hide(fragment.binding.noItems)
                Extensions.show(fragment.binding.listView)
                // The cache is replaced only after the list is shown, so a failure above leaves
                // the previous cache contents in place.
                ESApp.instance.appTipsCache.clear()
                ESApp.instance.appTipsCache.addAll(cats)
            } catch (e: Exception) {
                Timber.e(e, "Unable to load app tips")
                fragment.showFailed()
            }
        } else {
            Timber.e("GetAppTipsTask failed: ${response.statusCode}")
            fragment.showFailed()
        }
    }
}
