/*
 * Signs the user in with a link code or access code, prefetches organization and event data off
 * the main thread, then dismisses the loading dialog and routes the user. doLogin runs the network
 * login on Dispatchers.IO and reads organizationID and eventID from the response's "destination"
 * object. It then hands both ids and the response to doPostLogin on Dispatchers.Main. On success
 * the user goes to an event screen, an organization screen, or back to the app loader. On failure
 * a toast is chosen by status code, or, for a 400 carrying an emailAddress, a dialog offers to add
 * that address, which re-enters doLogin with adoptNewEmail set.
 */
package com.telrerix.eventsential.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.ESAccountManager
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragment
import com.telrerix.eventsential.dialog.MultiButtonDialogFragmentListener
import com.telrerix.eventsential.greendao.Event
import com.telrerix.eventsential.greendao.Tenant
import com.telrerix.eventsential.greendao.dao.NavMenuItemDao
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import timber.log.Timber

/**
 * Subclasses must set isReloginPrompt before calling doLogin, because both the login call and
 * doPostLogin read it.
 */
open class AccountLoginCodeBaseActivity : AccountLoginBaseActivity() {

    /**
     * The login type only decides which failure toast appears and whether a 400 or 401–404 failure
     * returns early or restarts the app state.
     */
    protected enum class LoginType { EMAIL_LINK, ACCESS_CODE }

    /**
     * adoptNewEmail defaults to false; only addEmailToAccount passes true. doPostLogin runs after
     * every attempt, successful or not.
     */
    protected fun doLogin(linkCode: String, loginType: LoginType, adoptNewEmail: Boolean = false) {
        CoroutineScope(Dispatchers.IO).launch {
            // Both ids stay 0 when the login fails, the destination object is absent, or parsing
            // throws. Code below and doPostLogin treat 0 as "no destination".
            var orgId : Long = 0
            var eventId : Long = 0

            // Only the link code, adoptNewEmail and isReloginPrompt vary between calls; the first
            // two credential arguments are always null here.
            val resp = ESAccountManager.login(this@AccountLoginCodeBaseActivity, null, null, linkCode, adoptNewEmail, isReloginPrompt)

            if (resp.success) {
                try {
                    // If data is not a String, the cast throws into the catch below, leaving both
                    // ids at 0 while the login still counts as successful.
                    val jsonString = resp.data as String
                    val respJson = JSONObject(jsonString)
                    val destinationJson = respJson.optJSONObject("destination")

                    if (destinationJson != null) {
                        // optLong with a default of 0 means a missing or non-numeric key reads as
                        // "no destination" rather than throwing.
                        orgId = destinationJson.optLong("organizationID", 0)
                        eventId = destinationJson.optLong("eventID", 0)
                    }
                }
                catch (e: Exception) {
                    Timber.e(e,"Failed to parse destination object in JSON response")
                }

                if (orgId > 0) {
                    // The destination names an organization; fetch the details for that organization
                    ESApp.getInstance().fetchOrganizationDetails(orgId, null)

                } else {
                    // If we have an organization context already, load up its data
                    val existingOrg = ESApp.getInstance().selectedOrg
                    // A null id is treated as 0, so an organization without an id is not fetched.
                    if (existingOrg != null && (existingOrg.id ?: 0) > 0) {
                        ESApp.getInstance().fetchOrganizationDetails(existingOrg.id, null)
                    }
                }

                // eventDao.load returns null when the event is not stored locally yet, and in that
                // case no event details are fetched.
                var destinationEvent: Event? = null
                if (eventId > 0) {
                    // The destination names an event; try to load it
                    destinationEvent = ESApp.getInstance().daoSession.eventDao.load(eventId)
                } else {
                    // Otherwise see if we have a selected event and try to load event data for it.
                    destinationEvent = ESApp.getInstance().selectedEvent
                }

                // Fetch the event details for the destination event
                if (destinationEvent != null) {
                    // Passes the local record's preview flag, preview code, lastVersion and
                    // catch-up range straight through to the fetch.
                    ESApp.getInstance().fetchEventDetails(
                        null, destinationEvent.id!!, destinationEvent.isPreview, destinationEvent.previewCode, destinationEvent.lastVersion, false,
                        destinationEvent.catchUpFrom, destinationEvent.caughtUpThrough
                    )
                }
            }

            // The switch to the main thread is needed because doPostLogin touches fragments, shows
            // toasts and starts activities.
            withContext(Dispatchers.Main) {
                doPostLogin(linkCode, resp, loginType, orgId, eventId)
            }
        }
    }

    /**
     * orgId and eventId arrive as non-null Longs from doLogin, and null is treated the same as 0.
     * Every path that does not return early ends in restartAppState.
     */
    private fun doPostLogin(linkCode: String, resp: NetworkResponse, loginType: LoginType, orgId: Long?, eventId: Long?) {
        // Dismiss the loading modal dialog if it is present
        val loadingFrag = supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as LoadingDialogFragment?
        if (loadingFrag != null) {
            // NOTE: It is entirely possible that some kind of onSaveInstanceState()-type lifecycle event has
            //   happened behind the scenes by this point, and its not possible to cleanly 'dismiss' the
            //   fragment because that requires a new transaction to be created.
            loadingFrag.dismissAllowingStateLoss()
        }

        if (resp.success) {
            Timber.d("Login successful")
            // The profile refresh, relogin logging and catalog fetch only run on success, before
            // any navigation.
            ESAccountManager.updateProfile(this,null)

            if (isReloginPrompt) {
                ESAccountManager.logSuccessfulRelogin(this)
            }

            // Refresh the organization catalog
            ESApp.getInstance().fetchOrganizationCatalog(this, null)

            // The toast is skipped when no stored profile exists. Otherwise the string's [name]
            // placeholder is replaced with the given name.
            val user = ESAccountManager.getMyProfile(this)
            if (user != null) {
                val nameStr = user.givenName
                Extensions.toast(this, getString(R.string.MagicLinkVerifySuccessToast).replace("[name]", nameStr))
            }

            // eventId takes precedence over orgId. For example, eventId 0 and orgId 12 with a
            // stored tenant opens that org, while eventId 7 with no stored row falls through to
            // restartAppState.
            if ((eventId ?: 0) > 0) {
                val event = ESApp.getInstance().daoSession.eventDao.load(eventId)
                if (event != null) {
                    openEvent(event)
                    return
                }
            } else if ((orgId ?: 0) > 0) {
                val org = ESApp.getInstance().daoSession.tenantDao.load(orgId)
                if (org != null) {
                    openOrg(org)
                    return
                }
            }

        } else {
            Timber.e("Login link verification failed: " + resp.statusCode)
            // Only a 400 response is examined for an email mismatch; other codes go straight to
            // toasts.
            if (resp.statusCode == 400) {
                var showAltMsg: Boolean
                var emailOfInterest: String?
                var createUserIfNeeded: Boolean

                try {
                    val jsonString = resp.data as String
                    val respJson = JSONObject(jsonString)
                    val eMsg = Tools.optString(respJson, "message")
                    emailOfInterest = Tools.optString(respJson, "emailAddress")
                    // optBoolean defaults to false, so a missing existingUser flag also makes
                    // createUserIfNeeded true.
                    createUserIfNeeded = !(respJson.optBoolean("existingUser"))

                    showAltMsg = false
                    // The mismatch dialog is shown only when the body names a non-blank email
                    // address.
                    if (!emailOfInterest.isNullOrBlank()) {
                        showAltMsg = true
                    }
                    else {
                        Timber.e(
                            "Login API returned the following error, but no email address information: '${eMsg}'"
                        )
                    }

                }
                catch (e: Exception) {
                    // On a parse failure all three values are reset so the code falls through to a
                    // plain toast.
                    Timber.e(e, "Login API returned a 400 response, but failed to parse the response body as JSON")
                    emailOfInterest = null
                    createUserIfNeeded = false
                    showAltMsg = false
                }

                // Returning after showing the dialog keeps it on screen instead of letting
                // restartAppState replace this activity. An access-code failure also returns,
                // leaving the current screen in place, while an email-link failure toasts and then
                // restarts.
                if (showAltMsg) {
                    showEmailMismatchDialog(linkCode, emailOfInterest!!, createUserIfNeeded)
                    return

                } else if (loginType == LoginType.EMAIL_LINK) {
                    Extensions.toast(this, R.string.MagicLinkVerifyFailure, Toast.LENGTH_LONG)
                } else {
                    Extensions.toast(this, R.string.ErrorInvalidAccessCode, Toast.LENGTH_LONG)
                    return
                }
            } else if (resp.statusCode >= 401 && resp.statusCode <= 404) {
                if (loginType == LoginType.EMAIL_LINK) {
                    Extensions.toast(this, R.string.MagicLinkVerifyFailure, Toast.LENGTH_LONG)
                } else {
                    Extensions.toast(this, R.string.ErrorInvalidAccessCode, Toast.LENGTH_LONG)
                    return
                }
            } else if (resp.statusCode == Constants.SC_OFFLINE) {
                Extensions.toast(this, getString(R.string.ErrorNoConnection), Toast.LENGTH_LONG)
            } else if (resp.statusCode == Constants.SC_OS_PERMISSION_BLOCKED) {
                Extensions.toast(this, getString(R.string.ErrorPermissionDeniedInternet), Toast.LENGTH_LONG)
            } else {
                Extensions.toast(this, getString(R.string.ErrorFailedToAddEmail), Toast.LENGTH_LONG)
            }
        }

        // Reached on success when no stored destination could be opened, and on any failure that
        // did not return early.
        restartAppState()
    }

    /**
     * Null selection flags count as false. A locally selected event goes to EventLoaderActivity
     * when it has no nav menu rows, or to EventMainActivity when it has some. An event selected
     * only in the API goes to the loader, and any other event goes to event selection.
     */
    protected fun openEvent(event: Event) {
        val eventIsSelected = event.isSelected == true
        val eventIsSelectedInApi = event.isSelectedInApi == true

        if (eventIsSelected) {
            // The event is selected; check whether it has nav menu items
            val navCount = ESApp.getInstance().daoSession.navMenuItemDao.queryBuilder().where(
                NavMenuItemDao.Properties.EventId.eq(event.id)
            ).count()

            // count() returns a Long, hence the comparison with 0L.
            if (navCount == 0L) {
                // Nav menu is empty; route to the event loading activity
                val loadingIntent = Intent(this@AccountLoginCodeBaseActivity, EventLoaderActivity::class.java)
                loadingIntent.putExtra("EventID", event.id!!)
                loadingIntent.putExtra("ContextEventID", event.id!!)
                // Only an explicit false adds the force-update extra; a null isSelectedInApi does
                // not.
                if (event.isSelectedInApi == false) {
                    // Tell the event loader that it needs to do a full update
                    loadingIntent.putExtra("SchemaChangeForceUpdate", true)
                }
                startActivity(loadingIntent)

            } else {
                // The database contains nav menu data as expected
                ESApp.getInstance().selectedEvent = event
                Analytics.logEvent_event_entered(event)
                val mainIntent = Intent(this@AccountLoginCodeBaseActivity, EventMainActivity::class.java)
                mainIntent.putExtra("EventID", event.id!!)
                mainIntent.putExtra("ContextEventID", event.id!!)
                mainIntent.putExtra("OverrideTransition", "Slide")
                startActivity(mainIntent)
            }

        } else if (eventIsSelectedInApi) {
            // The event is selected in the API but not locally; route to the event loader
            val loadingIntent = Intent(this@AccountLoginCodeBaseActivity, EventLoaderActivity::class.java)
            loadingIntent.putExtra("EventID", event.id!!)
            loadingIntent.putExtra("ContextEventID", event.id!!)
            loadingIntent.putExtra("OverrideTransition", "Slide")
            startActivity(loadingIntent)

        } else {
            // The event is not selected; route to event selection
            val selIntent = Intent(this@AccountLoginCodeBaseActivity, EventSelectionActivity::class.java)
            selIntent.putExtra("EventID", event.id!!)
            selIntent.putExtra("OverrideTransition", "Slide")
            startActivity(selIntent)
        }

        // finishAffinity closes this activity and those beneath it in the task, so Back does not
        // return to the login flow.
        finishAffinity()
    }

    private fun openOrg(org: Tenant) {
        // Only an explicit true sends the user to OrgLoaderActivity. A null or false value selects
        // the org locally and opens EventsActivity.
        if (org.hasBologna != null && org.hasBologna == true) {
            // Org has event support; push up the org loader
            val orgLoaderIntent = Intent(this@AccountLoginCodeBaseActivity, OrgLoaderActivity::class.java)
            orgLoaderIntent.putExtra("TenantID", org.id!!)
            startActivity(orgLoaderIntent)
            finishAffinity()

        } else {
            // Otherwise select the org and open its events screen
            ESApp.getInstance().selectedOrg = org

            val loggedInIntent = Intent(this@AccountLoginCodeBaseActivity, EventsActivity::class.java)
            loggedInIntent.putExtra("TenantID", org.id!!)
            loggedInIntent.putExtra("ContextTenantID", org.id!!)
            startActivity(loggedInIntent)
            finishAffinity()
        }
    }

    private fun restartAppState() {
        // Restart from the app loader in a fresh task
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // NEW_TASK together with CLEAR_TASK wipes the existing task, so AppLoaderActivity starts
        // as the only activity.
        val intent = Intent(this, AppLoaderActivity::class.java)
        intent.addFlags(flags)
        startActivity(intent)
        finishAffinity()
    }

    /**
     * allowAdd picks between the two message strings, and both have [email] replaced with the
     * address. The yes button adds the address, no logs out, and the neutral button restarts the
     * app state.
     */
    private fun showEmailMismatchDialog(linkCode: String, emailAddress: String, allowAdd: Boolean) {
        val dlgFrag = MultiButtonDialogFragment.newInstance()
        val args = Bundle()
        args.putInt("iconId", 0)
        args.putString("title", getString(R.string.LoginCodeEmailMismatchTitle))

        if (allowAdd) {
            args.putString("message", getString(R.string.LoginCodeEmailMismatchMessageNoExistingUser).replace("[email]", emailAddress))
        } else {
            args.putString("message", getString(R.string.LoginCodeEmailMismatchMessageExistingUser).replace("[email]", emailAddress))
        }

        args.putString("yesButtonText", getString(R.string.LoginCodeEmailMismatchAddAddress))
        args.putString("noButtonText", getString(R.string.LogOut))
        args.putString("neutralButtonText", getString(R.string.Cancel))
        dlgFrag.arguments = args
        dlgFrag.setListener(object : MultiButtonDialogFragmentListener {
            override fun onPositiveActionSelected() {
                // Each button finds the dialog by tag to dismiss it. Any exception is only logged,
                // and the button's action still runs.
                try {
                    // This tag must match the one used to add the dialog at the end of this method.
                    val currDlgFrag = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    currDlgFrag?.dismiss()
                }
                catch (e: Exception) {
                    Timber.w("Could not close dialog fragment")
                }

                // Starts a second login with the same link code, this time adopting the new email.
                addEmailToAccount(linkCode)
            }

            override fun onNegativeActionSelected() {
                try {
                    val currDlgFrag = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    currDlgFrag?.dismiss()
                }
                catch (e: Exception) {
                    Timber.w("Could not close dialog fragment")
                }

                logOut()
            }

            override fun onNeutralActionSelected() {
                try {
                    val currDlgFrag = supportFragmentManager.findFragmentByTag("YesNoDialogFragment") as MultiButtonDialogFragment?
                    currDlgFrag?.dismiss()
                }
                catch (e: Exception) {
                    Timber.w("Could not close dialog fragment")
                }

                restartAppState()
            }
        })
        // commitAllowingStateLoss lets the dialog be added even after state has been saved,
        // matching the dismissAllowingStateLoss used for the loading dialog. The
        // "YesNoDialogFragment" tag is what the button handlers look up.
        supportFragmentManager.beginTransaction().add(dlgFrag, "YesNoDialogFragment").commitAllowingStateLoss()
    }

    private fun addEmailToAccount(linkCode: String) {
        // loginType is always EMAIL_LINK here, whatever the first attempt used, so a failure on
        // this retry shows the magic-link toast.
        doLogin(linkCode, LoginType.EMAIL_LINK, true)

    }
}
