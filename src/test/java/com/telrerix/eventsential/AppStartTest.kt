/*
 * Starts the app as the launcher would, through the loader screen with a MAIN and LAUNCHER intent.
 * It then expects the welcome screen next and takes a screenshot of each.
 */
package com.telrerix.eventsential

import android.content.Intent
import com.telrerix.eventsential.activity.AppLoaderActivity
import com.telrerix.eventsential.activity.WelcomeActivity
import com.telrerix.eventsential.greendao.dao.TenantDao
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The app from its launcher: also the README's start command, which keeps the screenshots in target/screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : AppTest() {
    @Test
    fun coldStartLoadsTheCatalogAndShowsWelcome() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val loader = Robolectric.buildActivity(AppLoaderActivity::class.java, launch).setup().get()
        screenshot(loader, "1-app-loader")

        val welcome = next(WelcomeActivity::class.java)
        // Counts only tenants stored as active, so inactive ones downloaded with the catalog don't
        // count.
        val tenants = ESApp.getInstance().daoSession.tenantDao.queryBuilder()
            .where(TenantDao.Properties.IsActive.eq(true)).count()
        // At least two active tenants show the catalog download finished before the welcome
        // screen.
        assertTrue(tenants >= 2)
        screenshot(welcome, "2-welcome")
    }
}
