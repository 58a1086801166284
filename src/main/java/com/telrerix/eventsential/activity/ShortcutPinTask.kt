/*
 * Builds a pinned launcher shortcut for the selected org from an already decoded icon and asks the
 * system to show the pin prompt. It then turns the onboarding activity's next button into a Done
 * button that calls close. OrgWidgetOnboardingActivity.convertIcon runs it on the main thread
 * because it changes that button.
 */
package com.telrerix.eventsential.activity

import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Build
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.util.Extensions.toast
import timber.log.Timber

internal class ShortcutPinTask(private val bitmap: Bitmap?,
                               private val shortcutManager: ShortcutManager,
                               private val activity: OrgWidgetOnboardingActivity) {

    fun execute() {
        val selectedOrg = ESApp.instance.selectedOrg
        // With no selected org it returns before touching the button, so next stays wired to
        // showShortcutPromptIfNecessary.
        if (selectedOrg == null)
            return

        // Pin requests need API 26. On older versions, or with a null bitmap, only the button
        // update at the end happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (bitmap != null) {
                // The shortcut id is "ds-" plus the org id, for example ds-42 for org 42, and its
                // intent is the app's launch intent with a TenantID extra added.
                val shortcutInfoBuilder = ShortcutInfo.Builder(ESApp.instance, "ds-${selectedOrg.id}")
                shortcutInfoBuilder.setShortLabel(selectedOrg.name)
                shortcutInfoBuilder.setIcon(Icon.createWithBitmap(bitmap))

                val newIntent = ESApp.instance.packageManager
                        .getLaunchIntentForPackage(ESApp.instance.packageName)
                if (newIntent != null) {
                    newIntent.putExtra("TenantID", selectedOrg.id)
                    shortcutInfoBuilder.setIntent(newIntent)
                }

                val shortcutInfo = shortcutInfoBuilder.build()

                val success = shortcutManager.requestPinShortcut(shortcutInfo, null)
                Timber.v("Sent request for pinned shortcut.")
                // False means the system declined to show the prompt. The user gets a toast, and
                // the button still changes below.
                if (!success) {
                    Timber.e("System indicated failure from request to show pinned shortcut prompt.")
                    activity.toast(R.string.ErrorFailedToCreateShortcut)
                }
            }
        }

        activity.next.setText(R.string.OrgOnboardingDone)
        activity.next.setOnClickListener { activity.close() }
    }
}
