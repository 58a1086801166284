/*
 * Inflates every layout in src/main/res/layout inside a themed AppCompatActivity. Layouts with a
 * generated binding class go through its static inflate method; the rest use the plain inflater.
 * Failures are collected, and the test ends by asserting that none occurred and that every binding
 * was used.
 */
package com.telrerix.eventsential

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Every layout inflates in an activity with the app's theme, through its binding where it has one. */
@RunWith(RobolectricTestRunner::class)
class LayoutsTest {
    @Test
    fun everyLayoutInflatesThroughItsBinding() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup, so that inflation resolves the app's theme attributes.
        controller.get().setTheme(R.style.AppTheme)
        val activity = controller.setup().get()
        // Gives layouts a real parent for their LayoutParams, while attachToRoot stays false.
        val parent = FrameLayout(activity).also { activity.setContentView(it) }

        // The path is relative, so the test must run with the module root as working directory.
        val bindings = File("src/main/java/com/telrerix/eventsential/databinding").list()!!
            .map { it.removeSuffix(".java") }.toSet()
        val failures = ArrayList<String>()
        var bound = 0
        for (name in File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }.sorted()) {
            // activity_eventbag_pending -> ActivityEventbagPendingBinding
            val binding = name.split('_').joinToString("") { it.replaceFirstChar(Char::uppercase) } + "Binding"
            try {
                if (binding in bindings) {
                    Class.forName("com.telrerix.eventsential.databinding.$binding")
                        .getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java)
                        .invoke(null, activity.layoutInflater, parent, false)
                    bound++
                } else {
                    activity.layoutInflater.inflate(activity.resources.getIdentifier(name, "layout", activity.packageName), parent, false)
                }
            } catch (e: Throwable) {
                // Reports the innermost cause, since reflection wraps failures in
                // InvocationTargetException.
                failures += "$name: ${generateSequence(e) { it.cause }.last()}"
            }
        }
        // Comparing against an empty string prints every failing layout in one message.
        assertEquals("", failures.joinToString("\n"))
        // Each binding class must match a layout name through the conversion above.
        assertEquals(bindings.size, bound)
    }
}
