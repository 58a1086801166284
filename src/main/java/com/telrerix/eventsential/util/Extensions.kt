/*
 * Collects small Kotlin extension helpers for Android views, menu items, text, toasts, the soft
 * keyboard, image URLs and session lists, all held in one object. The visibility helpers build on
 * one another: showIf, showIfNot, showText and the wrappers route through show, hide and
 * makeInvisible, so a change to those three alters them all. The two session filters share the
 * same JSON role check and differ only in whether Locked sessions pass without it. Plain-argument
 * copies at the end forward to the extensions, each renamed on the JVM so its signature does not
 * clash.
 */
package com.telrerix.eventsential.util

import android.content.Context
import android.content.res.ColorStateList
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.CompoundButtonCompat

import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.greendao.Session
import com.telrerix.eventsential.model.ESAuthToken
import com.telrerix.eventsential.model.TextFormat

import kotlin.math.max

import org.json.JSONArray

import timber.log.Timber

object Extensions {
    /**
     * Hiding uses GONE, so the view also gives up its layout space; makeInvisible is the form that
     * keeps the space.
     */
    fun View.showIf(b: Boolean) {
        if (b) show() else hide()
    }

    fun View.showIfNot(b: Boolean) {
        if (!b) show() else hide()
    }

    fun View.show() {
        this.visibility = View.VISIBLE
    }

    fun View.hide() {
        this.visibility = View.GONE
    }

    fun View.makeInvisible() {
        this.visibility = View.INVISIBLE
    }

    fun View.isVisible() = this.visibility == View.VISIBLE

    /**
     * Only VISIBLE maps to GONE; both GONE and INVISIBLE become VISIBLE, so an invisible view is
     * shown on the first toggle.
     */
    fun View.toggleVisibility() {
        this.visibility = if (this.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    /**
     * Enabled state is switched together with visibility, so a hidden item is also disabled and a
     * shown one is enabled again.
     */
    fun MenuItem.show() {
        isEnabled = true
        isVisible = true
    }

    fun MenuItem.hide() {
        isEnabled = false
        isVisible = false
    }

    fun MenuItem.showIf(b: Boolean) {
        if (b) show() else hide()
    }

    /**
     * Null, blank and the literal text "null" all count as empty; preserveBounds picks INVISIBLE
     * over GONE so the surrounding layout does not shift. Non-empty text also makes the view
     * visible before it is set.
     */
    fun TextView.showText(text: CharSequence?, preserveBounds: Boolean = false) {
        if (text.isNullOrBlank() || text == "null") {
            if (preserveBounds) {
                makeInvisible()
            } else {
                hide()
            }
        } else {
            show()
            this.text = text
        }
    }

    /**
     * Same emptiness test that showText uses, so the literal string "null" counts as empty here
     * too.
     */
    fun String?.isNullOrBlankOrStrNull() = (this.isNullOrBlank() || this == "null")

    fun Context.toast(string: String, length: Int = Toast.LENGTH_SHORT) {
        Toast.makeText(this, string, length).show()
    }

    fun Context.toast(resourceId: Int, duration: Int = Toast.LENGTH_SHORT) {
        Toast.makeText(this, getString(resourceId), duration).show()
    }

    fun View.showKeyboard() {
        // Focus is requested first because the input method is shown for the focused view;
        // SHOW_IMPLICIT marks the request as not made explicitly by the user.
        this.requestFocus()
        val mgr = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        mgr.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }

    fun View.hideKeyboard() {
        val mgr = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flags of 0 hide the keyboard however it was shown; the view only supplies the token of
        // the window it is attached to.
        mgr.hideSoftInputFromWindow(this.windowToken, 0)
    }

    fun EditText.clear() {
        setText("")
    }

    /**
     * Returns the same builder so calls can be chained; HTML gets a break tag and every other
     * format a newline.
     */
    fun StringBuilder.appendLinebreak(textFormat: TextFormat): StringBuilder {
        if (textFormat == TextFormat.HTML) {
            this.append("<br/>")
        } else {
            this.append("\n")
        }
        return this
    }

    /**
     * Appends with & when the URL already contains a query mark, otherwise starts the query.
     * Example: " a.png" with 200 gives "a.png?maxWidth=200&maxHeight=200"; a null maxHeight is
     * written out as maxHeight=null.
     */
    fun String.withMaxSize(maxWidth: Int, maxHeight: Int? = maxWidth) =
        "${this.trim()}${if (this.contains("?")) "&" else "?"}maxWidth=$maxWidth&maxHeight=$maxHeight"

    /**
     * The zoom value never goes below 1: a display scale factor of 0.75 yields zoom=1.0, and one
     * of 2.0 yields zoom=2.0.
     */
    fun String.withScaleFactor() =
        "${this.trim()}${if (this.contains("?")) "&" else "?"}zoom=${
            max(
                ESApp.instance.displayScaleFactor,
                1f
            )
        }"

    fun ESAuthToken?.isComplete() = (this != null && this.isNotEmpty())

    /**
     * Null counts as not positive, as does zero.
     */
    fun Int?.isPositive() = (this != null && this > 0)

    fun Long?.isPositive() = (this != null && this > 0L)

    /**
     * Walks the children from last to first and, among visible child groups, hides the tagged
     * divider of the bottom-most one and shows it on every other. Example: groups A, B (gone) and
     * C give C's divider hidden, A's shown and B's untouched. Any exception, such as from a
     * visible group with no children, ends the pass and is only logged.
     */
    fun ViewGroup.configureDividers() {
        try {
            // Stays true until the first visible group is met going backwards, which is the
            // bottom-most visible group.
            var first = true
            for (i in childCount - 1 downTo 0) {
                val v = getChildAt(i)
                if (v is ViewGroup) {
                    if (v.isVisible()) {
                        val dividerTag =
                            v.getChildAt(v.childCount - 1) // A Divider is assumed to be the last element in this Layout
                        if (dividerTag.tag != null && dividerTag.tag == "divider") {
                            dividerTag.showIf(!first)
                        }
                        // Cleared for any visible group, tagged divider or not, so only the
                        // bottom-most one is treated as last.
                        first = false
                    }
                }
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to configure dividers")
        }
    }

    /**
     * The unchecked and checked states get the same color, so the box tint stays the same when it
     * is toggled.
     */
    fun CheckBox.setColor(color: Int) {
        CompoundButtonCompat.setButtonTintList(
            this, ColorStateList(
                arrayOf(
                    intArrayOf(-android.R.attr.state_checked), // Negative: matches the unchecked state
                    intArrayOf(android.R.attr.state_checked)
                ),
                intArrayOf(
                    color,
                    color
                )
            )
        )
    }

    /**
     * Keeps a session when its visibility is blank or Visible (case ignored) or it has no access
     * requirements; otherwise accessRequirements is parsed as a JSON array of role names and the
     * session is kept only if some entry is in userRoles. An empty array or no match drops it, and
     * malformed JSON throws from the JSONArray constructor. Input order is kept.
     */
    fun List<Session>.removeHiddenOrLocked(userRoles: HashSet<String>): List<Session> {
        val filteredSessions = mutableListOf<Session>()
        for (session in this) {
            if (session.visibility.isNullOrBlank() ||
                session.visibility.equals("Visible", true) ||
                session.accessRequirements.isNullOrBlank()
            ) {
                // TODO: It MIGHT be good to parse the accessRequirements in this class so we're getting this junk OUT of sessions
                filteredSessions.add(session)
                continue
            }

            val visibleToRoles = JSONArray(session.accessRequirements)
            if (visibleToRoles.length() > 0) {
                for (i in 0 until visibleToRoles.length()) {
                    val role = Tools.optString(visibleToRoles, i)
                    if (userRoles.contains(role)) {
                        filteredSessions.add(session)
                        // One matching role is enough; the break stops the same session from being
                        // added twice.
                        break
                    }
                }
            }
        }

        return filteredSessions
    }

    /**
     * Same rules as removeHiddenOrLocked, except that a Locked visibility also passes without the
     * role check, so locked sessions stay in the list.
     */
    fun List<Session>.removeHidden(userRoles: HashSet<String>): List<Session> {
        val filteredSessions = mutableListOf<Session>()
        for (session in this) {
            if (session.visibility.isNullOrBlank() ||
                session.visibility.equals("Visible", true) ||
                session.visibility.equals("Locked", true) ||
                session.accessRequirements.isNullOrBlank()
            ) {
                // TODO: It MIGHT be good to parse the accessRequirements in this class so we're getting this junk OUT of sessions
                filteredSessions.add(session)
                continue
            }

            val visibleToRoles = JSONArray(session.accessRequirements)
            if (visibleToRoles.length() > 0) {
                for (i in 0 until visibleToRoles.length()) {
                    val role = Tools.optString(visibleToRoles, i)
                    if (userRoles.contains(role)) {
                        filteredSessions.add(session)
                        break
                    }
                }
            }
        }

        return filteredSessions
    }

    // Plain-argument forms, as most callers write them (Extensions.hide(view), toast(ctx, …)).
    // Each is renamed on the JVM, where it would clash with the extension of the same name.
    @JvmName("showView")
    fun show(v: View) = v.show()

    @JvmName("hideView")
    fun hide(v: View) = v.hide()

    @JvmName("showMenuItem")
    fun show(item: MenuItem) = item.show()

    @JvmName("hideMenuItem")
    fun hide(item: MenuItem) = item.hide()

    @JvmName("showMenuItemIf")
    fun showIf(item: MenuItem, b: Boolean) = item.showIf(b)

    @JvmName("makeViewInvisible")
    fun makeInvisible(v: View) = v.makeInvisible()

    @JvmName("isViewVisible")
    fun isVisible(v: View) = v.isVisible()

    @JvmName("toggleViewVisibility")
    fun toggleVisibility(v: View) = v.toggleVisibility()

    @JvmName("showViewIf")
    fun showIf(v: View, b: Boolean) = v.showIf(b)

    @JvmName("showViewIfNot")
    fun showIfNot(v: View, b: Boolean) = v.showIfNot(b)

    @JvmName("showTextIn")
    fun showText(tv: TextView, text: CharSequence?, preserveBounds: Boolean = false) = tv.showText(text, preserveBounds)

    @JvmName("toastMessage")
    fun toast(ctx: Context, message: String, duration: Int = Toast.LENGTH_SHORT) = ctx.toast(message, duration)

    @JvmName("toastResource")
    fun toast(ctx: Context, resourceId: Int, duration: Int = Toast.LENGTH_SHORT) = ctx.toast(resourceId, duration)

    @JvmName("hideViewKeyboard")
    fun hideKeyboard(v: View) = v.hideKeyboard()

    @JvmName("clearText")
    fun clear(et: EditText) = et.clear()

    @JvmName("urlWithMaxSize")
    fun withMaxSize(url: String, maxWidth: Int, maxHeight: Int? = maxWidth) = url.withMaxSize(maxWidth, maxHeight)

    @JvmName("isTokenComplete")
    fun isComplete(token: ESAuthToken?) = token.isComplete()

    @JvmName("isIntPositive")
    fun isPositive(i: Int?) = i.isPositive()

    @JvmName("isLongPositive")
    fun isPositive(l: Long?) = l.isPositive()

    @JvmName("sessionsWithoutHidden")
    fun removeHidden(sessions: List<Session>, userRoles: HashSet<String>) = sessions.removeHidden(userRoles)

    @JvmName("sessionsWithoutHiddenOrLocked")
    fun removeHiddenOrLocked(sessions: List<Session>, userRoles: HashSet<String>) = sessions.removeHiddenOrLocked(userRoles)

    // Property form (view.isVisible) for callers that import the function above.
    @get:JvmName("isVisibleProperty")
    val View.isVisible: Boolean
        get() = this.visibility == View.VISIBLE
}
