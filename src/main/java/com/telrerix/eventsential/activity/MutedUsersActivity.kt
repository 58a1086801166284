/*
 * Builds one row per active muted user from the local database, sorted by name, each with an
 * unmute control. The list is rebuilt on every resume and after every unmute, so it shows the
 * stored rows as they are at that moment. A logged-out user is sent away on resume before anything
 * is queried.
 */
package com.telrerix.eventsential.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.greendao.dao.MutedUserDao
import com.telrerix.eventsential.util.Extensions.showIf
import com.telrerix.eventsential.util.ProductBranding

/**
 * Lists the people the user has muted; unmuting one is stored at once and pushed with the next
 * profile update, started here.
 */
class MutedUsersActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_muted_users)
        setUpActionBar(findViewById<Toolbar>(R.id.toolbar), ProductBranding.getProductBrandingColor(this), false)
        title = getString(R.string.ActivityTitleMutedUsers)
    }

    override fun onResume() {
        super.onResume()
        // Checked on each resume, not just at creation, so returning here after logging out
        // elsewhere closes the screen.
        if (!ESAccountManager.isLoggedIn(this)) {
            finish()
            return
        }
        showMutedUsers()
    }

    private fun showMutedUsers() {
        val container = findViewById<LinearLayout>(R.id.mutedUsersContainer)
        // Clearing first keeps repeated calls, such as one per resume or unmute, from appending
        // duplicate rows.
        container.removeAllViews()
        val mutedUsers = ESApp.instance.daoSession.mutedUserDao.queryBuilder()
            .where(MutedUserDao.Properties.IsActive.eq(true))
            .orderAsc(MutedUserDao.Properties.Name)
            .list()
        for (mutedUser in mutedUsers) {
            val row = LayoutInflater.from(this).inflate(R.layout.listitem_muted_user, container, false)
            row.findViewById<TextView>(R.id.name).text = mutedUser.name
            row.findViewById<TextView>(R.id.unmute).setOnClickListener {
                // The local change comes first, then the profile update, then a requery. A row
                // therefore stays listed only while its stored row is still active.
                ESAccountManager.setIsMuted(mutedUser.userId, mutedUser.name, false)
                ESAccountManager.updateProfile(this, null)
                showMutedUsers()
            }
            container.addView(row)
        }
        // The empty-state text shows only when the query returned no rows, for example after the
        // last user is unmuted.
        findViewById<TextView>(R.id.noItems).showIf(mutedUsers.isEmpty())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
