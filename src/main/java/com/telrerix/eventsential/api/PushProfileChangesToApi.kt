/*
 * Uploads locally modified favorite people, muted users and selected tenants to the API, then
 * reports the combined outcome on the main thread. Each non-empty list goes through its own
 * NetworkDelegate call; on success its items have isModified cleared and are written back in one
 * greenDAO transaction. A failure in one group is logged and marks the whole push as failed
 * without stopping the other groups.
 */
package com.telrerix.eventsential.api

import android.content.Context
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.FavoritePerson
import com.telrerix.eventsential.greendao.MutedUser
import com.telrerix.eventsential.greendao.SelectedTenant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

suspend fun pushProfileChangesToApi(
    ctx: Context, touchedFavoriteUsers: List<FavoritePerson>?, authToken: String,
    touchedMutedUsers: List<MutedUser>?, touchedSelectedTenants: List<SelectedTenant>?,
    taskId: UUID?
) {

    // An invalid session ends the push early, before the pushing flag is set and without calling
    // notifyProfilePushFinished.
    if (!ESAccountManager.validateSession(ctx))
        return

    // Set before any upload begins.
    ESAccountManager.isPushingProfileToAPI = true
    var success = true
    val session = ESApp.instance.daoSession
    // Null and empty lists are skipped and do not count as failures, so a push with nothing to
    // send still reports success.
    if (touchedFavoriteUsers != null && !touchedFavoriteUsers.isEmpty()) {
        val response = NetworkDelegate.updateSocialFavoritePeople(ctx, authToken, touchedFavoriteUsers)
        if (response.success) {
            touchedFavoriteUsers.forEach { it.isModified = false }
            // Only groups the server accepted lose their modified flag; items from a rejected
            // group keep isModified true in the database.
            session.favoritePersonDao.updateInTx(touchedFavoriteUsers)
        } else {
            Timber.e("Failed to upload changes to favorite users: ${response.statusCode}")
            success = false
        }
    }
    if (touchedMutedUsers != null && !touchedMutedUsers.isEmpty()) {
        val response = NetworkDelegate.updateSocialMutedUsers(ctx, authToken, touchedMutedUsers)
        if (response.success) {
            touchedMutedUsers.forEach { it.isModified = false }
            session.mutedUserDao.updateInTx(touchedMutedUsers)
        } else {
            Timber.e("Failed to upload changes to muted users: ${response.statusCode}")
            success = false
        }
    }
    if (touchedSelectedTenants != null && !touchedSelectedTenants.isEmpty()) {
        val response = NetworkDelegate.updateSelectedOrganizations(ctx, authToken, touchedSelectedTenants)
        if (response.success) {
            touchedSelectedTenants.forEach { it.isModified = false }
            session.selectedTenantDao.updateInTx(touchedSelectedTenants)
        } else {
            Timber.e("Failed to upload changes to selected tenants: ${response.statusCode}")
            success = false
        }
    }
    // The result goes to notifyProfilePushFinished on the main dispatcher; success is false if any
    // group failed.
    withContext(Dispatchers.Main) {
        notifyProfilePushFinished(taskId, success, ctx)
    }
}
