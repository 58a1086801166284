/*
 * Two top-level helpers handle the network results of OrgIdentityAuthActivity. One turns the
 * server's form description into field settings; the other reacts to the result of submitting the
 * form. Both act on the activity passed in, through its binding, its configureFormField method and
 * its fragment manager. Each ends either by closing the activity or by leaving the form open with
 * a toast.
 */
package com.telrerix.eventsential.activity

import com.telrerix.eventsential.R
import com.telrerix.eventsential.api.NetworkResponse
import com.telrerix.eventsential.dialog.LoadingDialogFragment
import com.telrerix.eventsential.model.Constants
import com.telrerix.eventsential.util.Extensions.toast
import com.telrerix.eventsential.util.Tools
import org.json.JSONObject
import timber.log.Timber

/**
 * Configures the form from the server's description: a title and one object per field, keyed by
 * the field's name (USERNAME, PASSWORD, GENERIC1, GENERIC2). Without a usable description the form
 * can't be shown, so the screen closes.
 */
internal fun updateFormConfig(response: NetworkResponse, activity: OrgIdentityAuthActivity) {
    // A body that isn't a String or isn't valid JSON throws here and is caught. It then takes the
    // same path as a failed request.
    val config = try {
        if (response.success) JSONObject(response.data as String) else null
    } catch (e: Exception) {
        Timber.e(e, "Unable to parse auth form configuration")
        null
    }
    if (config == null) {
        Timber.e("Failed to fetch auth form configuration: ${response.statusCode}")
        activity.toast(
            if (response.statusCode == Constants.SC_OFFLINE) R.string.ErrorNoConnection
            else R.string.ProfileEditAccountLinkInvalidConfig
        )
        activity.finish()
        return
    }

    // A missing or blank title leaves the layout's own title text in place.
    Tools.optString(config, "title")?.takeIf { it.isNotBlank() }?.let { activity.binding.title.text = it }
    val b = activity.binding
    // Each field gets its own JSON object, or null when the description has no key by that name;
    // configureFormField decides what happens to the field then.
    activity.configureFormField(config.optJSONObject(OrgIdentityAuthActivity.Field.USERNAME.name),
        b.usernameInput, b.usernameLayout, OrgIdentityAuthActivity.Field.USERNAME)
    activity.configureFormField(config.optJSONObject(OrgIdentityAuthActivity.Field.PASSWORD.name),
        b.passwordInput, b.passwordLayout, OrgIdentityAuthActivity.Field.PASSWORD)
    activity.configureFormField(config.optJSONObject(OrgIdentityAuthActivity.Field.GENERIC1.name),
        b.generic1Input, b.generic1Layout, OrgIdentityAuthActivity.Field.GENERIC1)
    activity.configureFormField(config.optJSONObject(OrgIdentityAuthActivity.Field.GENERIC2.name),
        b.generic2Input, b.generic2Layout, OrgIdentityAuthActivity.Field.GENERIC2)
}

/**
 * On success the identity is linked (and stored by the request), so the screen closes; otherwise
 * the form stays open with the server's message, if it sent one.
 */
internal fun handleAuthenticateResponse(activity: OrgIdentityAuthActivity, response: NetworkResponse) {
    (activity.supportFragmentManager.findFragmentByTag("LoadingDialogFragment") as? LoadingDialogFragment)
        ?.dismissAllowingStateLoss()

    // The loading dialog has already been dismissed above, so it is gone in both branches.
    if (response.success) {
        activity.toast(R.string.ProfileEditAccountLinkSuccessful)
        activity.finish()
        return
    }

    Timber.e("Failed to authenticate organization identity: ${response.statusCode}")
    // Offline and a blocked internet permission get fixed texts. Any other failure uses the
    // "message" string from a JSON body: for example, {"message": "Wrong password"} shows that
    // text. If the body isn't a String, isn't JSON or has no usable message, the generic
    // link-failed text is shown.
    val message = when (response.statusCode) {
        Constants.SC_OFFLINE -> activity.getString(R.string.ErrorNoConnection)
        Constants.SC_OS_PERMISSION_BLOCKED -> activity.getString(R.string.ErrorPermissionDeniedInternet)
        else -> try {
            (response.data as? String)?.let { Tools.optString(JSONObject(it), "message") }
        } catch (e: Exception) {
            // A parse failure yields null, which the elvis below turns into the generic text.
            null
        } ?: activity.getString(R.string.ProfileEditAccountLinkFailed)
    }
    activity.toast(message)
}
