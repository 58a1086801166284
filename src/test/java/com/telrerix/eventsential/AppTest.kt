package com.telrerix.eventsential

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.core.content.FileProvider
import androidkeystore.AndroidKeyStoreStandIn
import com.telrerix.eventsential.api.ESAccountManager
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.Collections

/**
 * What the app's tests share: the stub API server on this machine, waiting for the app's background work, and
 * following the activities the app starts, as the system would.
 */
abstract class AppTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() = StubServer.ensureStarted()
    }

    /** The platform's key store, which KeyStoreManager keeps the session's secrets in, is missing on the JVM. */
    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    /** The system grants the manifest's install-time permissions when the app is installed; Robolectric doesn't. */
    @Before
    fun grantInstallPermissions() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)

    /**
     * FileProvider keeps each authority's roots in a static cache, which outlives a test here, while each test has
     * its own data folder: without this, a later test's files are in no configured root.
     */
    @Before
    fun forgetFileProviderRoots() = FileProvider::class.java.getDeclaredField("sCache")
        .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }

    /**
     * Each test starts as a fresh install would; the account manager keeps the session in memory across tests
     * of one JVM, so a session a test leaves is ended here. The downloads the test's app still runs on its worker
     * are let end first (up to 10 s): their broadcasts would otherwise reach the next test's screens.
     */
    @After
    fun endSession() {
        endActivities()
        val worker = ESApp::class.java.getDeclaredField("worker").apply { isAccessible = true }
            .get(ESApp.getInstance()) as java.util.concurrent.ThreadPoolExecutor
        runCatching { waitUntil(10) { worker.activeCount == 0 && worker.queue.isEmpty() } }
        val app = RuntimeEnvironment.getApplication()
        if (ESAccountManager.isLoggedIn(app)) ESAccountManager.terminateUserSession(app, "test ended")
    }

    /**
     * ESAccountManager keeps greenDAO queries built on the database of its time; the object outlives a test here
     * while each test has a new database, so an earlier test's queries are dropped.
     */
    @Before
    fun forgetAccountQueries() = ESAccountManager::class.java.declaredFields
        .filter { org.greenrobot.greendao.query.Query::class.java.isAssignableFrom(it.type) }
        .forEach { it.isAccessible = true; it.set(null, null) }

    /**
     * The activities a test leaves stay alive on the JVM, and their timers (a conversation's polling, the beacon
     * scans) run on into later tests, reading the session while a later test logs in. They end here as they do
     * when the test's process ends: paused, stopped, destroyed.
     */
    private fun endActivities() {
        val instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()
        val monitor = androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance()
        val alive = androidx.test.runner.lifecycle.Stage.values().filter { it != androidx.test.runner.lifecycle.Stage.DESTROYED }
            .flatMap { monitor.getActivitiesInStage(it) }
        for (activity in alive) {
            runCatching { instrumentation.callActivityOnPause(activity) }
            runCatching { instrumentation.callActivityOnStop(activity) }
            runCatching { instrumentation.callActivityOnDestroy(activity) }
        }
    }

    /**
     * ESAccountManager keeps the auth preferences of the first Application it meets, as a device has one a process;
     * here each test has its own, so the session's token would be written to the first test's preferences and read
     * from this one's, and a read racing the login would lose it. This test's app is handed that same preferences
     * object (the framework's per-package cache), emptied as on a fresh install.
     */
    @Before
    fun shareAuthPreferences() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = ESAccountManager.authPrefs
        prefs.edit().clear().commit()
        app.getSharedPreferences("PALERMO_AUTH", android.content.Context.MODE_PRIVATE)
        @Suppress("UNCHECKED_CAST")
        val cache = (Class.forName("android.app.ContextImpl").getDeclaredField("sSharedPrefsCache")
            .apply { isAccessible = true }.get(null) as Map<String, MutableMap<File, Any>>)[app.packageName]!!
        cache[app.getSharedPreferencesPath("PALERMO_AUTH")] = prefs
    }

    /**
     * ESAccountManager marks a profile push as running until its last step, posted to the main looper, has run (a
     * pull likewise until it returns); a test that ends before then leaves the mark set for the rest of the JVM, and
     * the app then skips every later push or pull, so a later login never gets its profile.
     */
    @Before
    fun forgetProfileSync() {
        ESAccountManager.isPushingProfileToAPI = false
        ESAccountManager.isPullingProfileFromAPI = false
    }

    /** PicassoHttp keeps one Picasso, whose threads end with the test that built it. */
    @Before
    fun forgetPicasso() = com.telrerix.eventsential.util.PicassoHttp::class.java.getDeclaredField("instance")
        .let { it.isAccessible = true; it.set(null, null) }

    /** Runs [block] with no network: every connection the app opens fails, as offline; [tried] gets each path it tried. */
    protected fun offline(block: (tried: List<String>) -> Unit) {
        val online = ProxySelector.getDefault()
        val tried = Collections.synchronizedList(mutableListOf<String>())
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("localhost", 9))).also { tried += uri.path }
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
        try { block(tried) } finally { ProxySelector.setDefault(online) }
    }

    /** Runs the main looper until [done] holds; the app's network calls finish on their own threads. */
    protected fun waitUntil(seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(25)
        }
    }

    /** Waits for the app to start an activity of [cls], then creates, starts and resumes it with that intent. */
    protected fun <T : Activity> next(cls: Class<T>, seconds: Int = 30): T = nextController(cls, seconds).get()

    /** As [next], keeping the controller, so that a test can turn the screen. */
    protected fun <T : Activity> nextController(cls: Class<T>, seconds: Int = 30): ActivityController<T> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        waitUntil(seconds) {
            while (intent == null) {
                val started = app.nextStartedActivity ?: break
                if (started.component?.className == cls.name) intent = started
            }
            intent != null
        }
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /** Saves what [activity] shows as target/screens/[name].png, for a person to look at. */
    protected fun screenshot(activity: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
