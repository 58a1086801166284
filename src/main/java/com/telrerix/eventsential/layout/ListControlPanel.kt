package com.telrerix.eventsential.layout

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import com.telrerix.eventsential.R
import com.telrerix.eventsential.model.FilterListItem
import com.telrerix.eventsential.util.Extensions
import com.telrerix.eventsential.util.Tools

import timber.log.Timber

/**
 * Horizontal strip of list controls whose child views are looked up by ID inside configure(). The
 * layout must already hold those children when configure() runs. Until configure() has run, most
 * public getters and setters only log an error and return a neutral value.
 */
class ListControlPanel : HorizontalScrollView {

    companion object {
        /**
         * Invoked when the user makes a change to the list data. For example, he may toggle agenda
         * view or notes view, or run a search. The callback passed to [ListControlPanel.configure]
         * is invoked, and the host view should react with a data refresh. Event data: always null.
         */
        const val EVENT_DATA_CHANGED = 0

        /**
         * Invoked when the user requests the filter panel to appear. The callback passed to
         * [ListControlPanel.configure] is invoked, and the host view should react by showing the
         * filtering panel. Event data: always null.
         */
        const val EVENT_FILTER_PANEL_TOGGLED = 1

        /**
         * Invoked when the user de-selects one of the currently active filters. The callback passed
         * to [ListControlPanel.configure] is invoked, and the host view should react with a data
         * refresh. Event data: tag ID of the filter that was removed.
         */
        const val EVENT_FILTER_REMOVED = 2

        /**
         * Invoked when the user changes the sort state. The callback passed to
         * [ListControlPanel.configure] is invoked, and the host view should react with a data
         * refresh. Event data: new sort state ID.
         */
        const val EVENT_SORT_CHANGED = 3

        private const val MSG_NOT_CONFIGURED =
            "The control panel is not configured yet! You must call configure() on the control " +
                    "panel before attempting to use it."
    }

    // -------------------------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------------------------

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context, attrs, defStyle)
    /**
     * This four-argument View constructor only exists from API 21.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(
        context, attrs, defStyle, defStyleRes)

    // -------------------------------------------------------------------------------------------
    // Public properties
    // -------------------------------------------------------------------------------------------

    /**
     * This callback is invoked when the user makes any change to the panel's state. The first
     * parameter is an integer containing the event type, and the second parameter is of unknown
     * type and holds event-specific information.
     *
     * The exact event types supported along with their parameters are described in
     * [EVENT_DATA_CHANGED], [EVENT_SORT_CHANGED], [EVENT_FILTER_PANEL_TOGGLED], and
     * [EVENT_FILTER_REMOVED].
     *
     * The reaction to these events is ultimately implemented by the host view.
     */
    var callback: ((Int, Any?) -> Unit)? = null

    /** Whether this panel contains a search text input box. */
    private var hasSearch = false

    /** Whether this panel contains the filter button to open the filtering panel. */
    var hasFilters = false
        set(value) {
            // Stored before the views are touched, so the flag stays set even when the line below
            // throws.
            field = value
            // This touches lateinit views. Setting hasFilters before configure() has looked them
            // up throws UninitializedPropertyAccessException.
            setFilterButtonVisibility(value)
        }

    /** Whether this panel contains the notes toggling button. */
    var hasNotes = false

    // The lists read the getters below in property form and call hasFilters' setter in function form.
    val agendaState @JvmName("agendaStateProperty") get() = getAgendaState()
    val activeSearch @JvmName("activeSearchProperty") get() = getActiveSearch()
    val notesToggleState @JvmName("notesToggleStateProperty") get() = getNotesToggleState()

    @JvmName("setHasFiltersCall")
    fun setHasFilters(value: Boolean) {
        hasFilters = value
    }

    /** Hexadecimal color selected by the client for UI branding. */
    var brandingColor = Color.BLACK

    // -------------------------------------------------------------------------------------------
    // Private properties
    // -------------------------------------------------------------------------------------------

    private var isConfigured = false

    /**
     * An ordered list of agenda states available for the list that contains this control panel.
     * Each pair holds the state ID and the label shown on the agenda button. The first is always
     * the default state.
     */
    var allAgendaStates: ArrayList<Pair<Int, String>> = arrayListOf()
        private set

    /** Currently active agenda display mode (one of [allAgendaStates]). */
    private var currentAgendaState: Pair<Int, String>? = null

    /** Whether the notes toggling button is currently pressed. */
    private var currentNotesState = false

    /** Whether the search input text is currently expanded or not. */
    private var isSearchExpanded = false

    /** All the possible sort states for the current panel. */
    private var allSortStates = arrayListOf<Pair<Int, String>>()

    /** Sort state currently marked as active. */
    private var currentSortState: Pair<Int, String>? = null

    /** Filters selected by user or programmatically set for the currently displayed list. */
    var activeFilters: List<FilterListItem> = arrayListOf()
        set(value) {
            field = value
            updateFiltersUIState(value)
        }

    // -------------------------------------------------------------------------------------------
    // Views
    // -------------------------------------------------------------------------------------------

    /** Layout containing all the views of the control panel. */
    private lateinit var container: LinearLayout

    /** Layout containing the search button and input. */
    private lateinit var searchContainer: LinearLayout

    /** Search magnifying glass icon image view. */
    private lateinit var searchIcon: ImageView

    /** Control panel search text input. */
    private lateinit var search: EditText

    /** Disable/reset search functionality image view. */
    private lateinit var searchCancel: ImageView

    /** Layout fully englobing the filter button and icon. */
    private lateinit var filtersContainer: LinearLayout

    /** TextView housing the current number of filters selected. */
    private lateinit var filtersBadge: TextView

    /** Filter icon image view. */
    private lateinit var filtersIcon: ImageView

    /** Filter button label. */
    private lateinit var filtersLabel: TextView

    /** Layout containing the active filters. */
    private lateinit var activeFiltersContainer: LinearLayout

    /** Layout containing the sort border, button, and icon. */
    private lateinit var sortContainer: LinearLayout

    /** Sort button label. */
    private lateinit var sortLabel: TextView

    /** Sort button icon image view. */
    private lateinit var sortIcon: ImageView

    /**
     * Button that cycles through the agenda states. The currently active state determines the
     * label.
     */
    private lateinit var agenda: TextView

    /** Button that switches note display on and off. */
    private lateinit var notes: TextView

    // -------------------------------------------------------------------------------------------
    // Initializers
    // -------------------------------------------------------------------------------------------

    /**
     * Configures this control panel for use. Which views are enabled and the colors of different
     * UI elements are set here.
     *
     * The sort options [sortStates] and all agenda states [agendaStates] are not required if they
     * are not displayed. All the other parameters are mandatory.
     *
     * @param callback See [callback].
     * @param brandingColor See [brandingColor].
     * @param hasSearch See [hasSearch].
     * @param hasFilters See [hasFilters].
     * @param hasNotes See [hasNotes].
     * @param sortStates See [allSortStates]. The first one is initially selected.
     * @param agendaStates See [allAgendaStates]. The first one is initially selected.
     */
    fun configure(
        callback: ((Int, Any?) -> Unit),
        brandingColor: Int,
        hasSearch: Boolean,
        hasFilters: Boolean,
        hasNotes: Boolean,
        sortStates: ArrayList<Pair<Int, String>>? = null,
        agendaStates: ArrayList<Pair<Int, String>>? = null
    ) {
        // Initialize non-final views
        container = findViewById(R.id.container)
        // Every lookup must come before the hasFilters assignment below, because its setter styles
        // filtersContainer and its child views.
        searchContainer = findViewById(R.id.searchContainer)
        searchIcon = findViewById(R.id.searchIcon)
        search = findViewById(R.id.search)
        searchCancel = findViewById(R.id.searchCancel)
        filtersContainer = findViewById(R.id.filtersContainer)
        filtersBadge = findViewById(R.id.filtersBadge)
        filtersIcon = findViewById(R.id.filtersIcon)
        filtersLabel = findViewById(R.id.filtersLabel)
        activeFiltersContainer = findViewById(R.id.activeFiltersContainer)
        sortContainer = findViewById(R.id.sortContainer)
        sortLabel = findViewById(R.id.sortLabel)
        sortIcon = findViewById(R.id.sortIcon)
        agenda = findViewById(R.id.agenda)
        notes = findViewById(R.id.notes)

        // Assigning global values
        this.callback = callback
        // Must be assigned before hasFilters, since the hasFilters setter tints the filter button
        // with brandingColor.
        this.brandingColor = brandingColor
        this.hasSearch = hasSearch
        // Goes through the custom setter, which shows or hides and tints the filter button right
        // away.
        this.hasFilters = hasFilters
        this.hasNotes = hasNotes

        // Search initialization
        if (hasSearch) {
            // Searching enabled
            Extensions.show(searchContainer)
            // SRC_ATOP keeps the background's own shape and alpha and replaces its colour with the
            // branding colour.
            searchContainer.background.setColorFilter(
                brandingColor,
                PorterDuff.Mode.SRC_ATOP
            )
            searchIcon.setColorFilter(brandingColor)
            // If the user clicks the container, we expand the search text view
            searchContainer.setOnClickListener {
                // Clicks on an already expanded container are ignored, so the width animation
                // never stacks on itself.
                if(!isSearchExpanded) {
                    isSearchExpanded = true
                    updateSearchUIState(true)
                }
            }
            // We configure the text view so that the keyboard's search action (or the enter key)
            // closes the keyboard and notifies the callback.
            search.setOnEditorActionListener { _, actionId, event ->
                return@setOnEditorActionListener if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    event == null || event.keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Reached on the search action, on Enter, and on any editor action that
                    // arrives without a key event, such as another IME action.
                    Extensions.hideKeyboard(search)
                    this.callback?.invoke(EVENT_DATA_CHANGED, null)
                    // Returning true consumes the action, so the editor does not run its default
                    // handling as well.
                    return@setOnEditorActionListener true
                } else {
                    return@setOnEditorActionListener false
                }
            }
            // The search "cancel" (X) icon acts as a reset button
            searchCancel.setOnClickListener {
                // State and text are reset before the callback below runs, so a host that calls
                // getActiveSearch() from it gets an empty string. The callback fires at once,
                // while the collapse animation is still running.
                isSearchExpanded = false
                Extensions.clear(search)
                search.clearFocus()
                updateSearchUIState(false)
                this.callback?.invoke(EVENT_DATA_CHANGED, null)
            }
        } else {
            // No search widgets displayed
            Extensions.hide(searchContainer)
        }

        // Sort initialization
        if (!sortStates.isNullOrEmpty()) {
            // Sorting enabled
            Extensions.show(sortContainer)
            sortContainer.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            sortIcon.setColorFilter(brandingColor)
            sortLabel.setTextColor(brandingColor)
            // Each call replaces the previous listener rather than adding a second one.
            sortContainer.setOnClickListener { showSortOptions(it) }

            // The caller's list is kept by reference, so later changes the caller makes to it show
            // up in the popup menu.
            allSortStates = sortStates
            currentSortState = sortStates.first()
        } else {
            Extensions.hide(sortContainer)
        }

        // Agenda view toggling button
        if (agendaStates != null && agendaStates.isNotEmpty()) {
            // Kept by reference. Index 0 is treated as the default state throughout, both for
            // styling and for the filter badge count.
            allAgendaStates = agendaStates
            currentAgendaState = agendaStates.first()
            Extensions.show(agenda)
            agenda.setOnClickListener { selectNextAgendaState() }
            // The first state is the default, so the button starts with the unselected style.
            updateAgendaUIState(agendaStates.first())
        } else {
            Extensions.hide(agenda)
        }

        // Notes view toggling button
        if (hasNotes) {
            Extensions.show(notes)
            notes.setOnClickListener {
                currentNotesState = !currentNotesState
                updateNotesUIState(currentNotesState)
                this.callback?.invoke(EVENT_DATA_CHANGED, null)
            }
            // The button starts with the unpressed look whatever value currentNotesState holds.
            updateNotesUIState(false)
        } else {
            Extensions.hide(notes)
        }

        // We made it to the end of the configuration sequence.
        isConfigured = true
    }

    // -------------------------------------------------------------------------------------------
    // Interaction and UI control
    // -------------------------------------------------------------------------------------------

    /**
     * Builds and shows the sort popup menu. The callback is invoked with the new sort state ID if
     * any of the options gets selected.
     *
     * @param view The view that reacted to the click and that anchors the popup menu.
     */
    private fun showSortOptions(view: View) {
        // Without a context the menu is simply not shown.
        val ctx = context ?: return
        val popupMenu = PopupMenu(ctx, view)
        popupMenu.setOnMenuItemClickListener { item ->
            val newSortState = allSortStates.firstOrNull { item.itemId == it.first }
            // Menu item IDs are the sort state IDs. If two states share an ID, the first one in
            // the list wins. An ID that matches nothing leaves the menu click unconsumed.
            if (newSortState != null) {
                currentSortState = newSortState
                callback?.invoke(EVENT_SORT_CHANGED, newSortState.first)
                return@setOnMenuItemClickListener true
            }
            return@setOnMenuItemClickListener false
        }
        for ((index, sortStates) in allSortStates.withIndex()) {
            // The list index is used as the menu order, so options appear in list order.
            popupMenu.menu.add(Menu.NONE, sortStates.first, index, sortStates.second)
        }
        popupMenu.show()
    }

    /**
     * Controls the UI state of the search button and field. If enabled, the search bar is expanded
     * with our animation.
     *
     * @param enabled Set to true if the search field is being exposed, false otherwise.
     */
    private fun updateSearchUIState(enabled: Boolean) {
        val ctx = context ?: return
        // Show or hide search elements, given current state
        if (enabled) {
            // Expand the container by 232dp on top of its current width. Sizes are converted
            // from dp to px.
            val originalWidth = if (searchContainer.measuredWidth > 0) {
                // Before the first layout pass measuredWidth is 0, which would make the expansion
                // start from nothing.
                searchContainer.measuredWidth
            } else {
                // Not measured yet: fall back to the 48dp icon width
                Tools.convertDipsIntoPx(ctx, 48)
            }
            // The target is relative to the current width. For example, a 120px container at
            // density 2 grows by 464px, to 584px. The isSearchExpanded guard keeps this from
            // compounding.
            val targetWidth = originalWidth + Tools.convertDipsIntoPx(ctx, 232)
            // Pivot on the left so that the container only expands to the right.
            searchContainer.pivotX = 0f
            val resizeAnimation = ResizeWidthAnimation(searchContainer, targetWidth).apply {
                interpolator = FastOutSlowInInterpolator()
                setAnimationListener(object: Animation.AnimationListener{
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                    // The text field and cancel icon only appear once the container is wide
                    // enough. Showing them earlier would squeeze them into the narrow icon-sized
                    // box.
                    override fun onAnimationEnd(animation: Animation) {
                        // If the resizing is done, then we can show the text view and cancel icon
                        Extensions.show(search)
                        Extensions.show(searchCancel)
                        // We also animate their visibility when they pop up in or out of there via alpha
                        val textTransition = ObjectAnimator.ofFloat(search, View.ALPHA, 0F, 1F)
                        val cancelTransition = ObjectAnimator.ofFloat(searchCancel, View.ALPHA, 0F, 1F)
                        textTransition.interpolator = DecelerateInterpolator()
                        cancelTransition.interpolator = DecelerateInterpolator()
                        AnimatorSet().apply {
                            playTogether(textTransition, cancelTransition)
                            start()
                        }
                    }
                })
                // The duration is in milliseconds. Collapsing uses the same 500 ms.
                duration = 500
            }
            searchContainer.startAnimation(resizeAnimation)
        } else {
            // Fade out both the search view and the cancellation button
            val textTransition = ObjectAnimator.ofFloat(search, View.ALPHA, 1F, 0F)
            val cancelTransition = ObjectAnimator.ofFloat(searchCancel, View.ALPHA, 1F, 0F)
            textTransition.interpolator = DecelerateInterpolator()
            cancelTransition.interpolator = DecelerateInterpolator()
            AnimatorSet().apply {
                // We set up a listener so that when the animation is done, the search text view
                // and cancel buttons are removed completely and the container shrinks back to
                // its 48dp default width.
                // Note that onAnimationEnd() may be called even if the animation is canceled, so an
                // animation cancellation is the same as an animation end.
                addListener(object: Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        // Hide elements
                        Extensions.hide(search)
                        Extensions.hide(searchCancel)
                        // Bring the resizable container back to its default size
                        searchContainer.pivotX = 0f
                        // The collapse target is a fixed 48dp, not the width measured before
                        // expansion.
                        val resizeToDefaultAnimation = ResizeWidthAnimation(
                            searchContainer, Tools.convertDipsIntoPx(ctx, 48)
                        ).apply {
                            interpolator = FastOutSlowInInterpolator()
                            duration = 500
                        }
                        searchContainer.startAnimation(resizeToDefaultAnimation)
                    }
                })
                playTogether(textTransition, cancelTransition)
                start()
            }
        }
    }

    /**
     * Shows visual feedback to the user that filters are available.
     *
     * @param visible Set to true if the filters button is being made visible, false otherwise.
     */
    private fun setFilterButtonVisibility(visible: Boolean) {
        if (visible) {
            Extensions.show(filtersContainer)
            filtersContainer.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            filtersBadge.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            filtersIcon.setColorFilter(brandingColor)
            filtersLabel.setTextColor(brandingColor)
            filtersContainer.setOnClickListener {
                callback?.invoke(EVENT_FILTER_PANEL_TOGGLED, null)
            }
        } else {
            Extensions.hide(filtersContainer)
        }
    }

    /**
     * Refreshes the various UI elements related to filtering, so that the user knows exactly what
     * the currently filters are active. Many pieces of information are available to the user, such
     * as the number of filters via the badge, each active filter via the chips, and whether the
     * current agenda state constitutes a filter.
     *
     * @param filters Currently active filters.
     */
    private fun updateFiltersUIState(filters: List<FilterListItem>) {
        val ctx = context ?: return
        // Clear chips
        activeFiltersContainer.removeAllViews()

        // Update number of filters badge
        val totalNumberFiltersActive = filters.size +
                // Non-default agenda state
                (if (allAgendaStates.isNotEmpty() && currentAgendaState != allAgendaStates.first()) 1 else 0) +
                // Notes view
                (if (currentNotesState) 1 else 0)
        // The badge counts chips plus one for a non-default agenda state plus one for notes view.
        // For example, two filters with a non-default agenda and notes on gives "4". The count is
        // only refreshed when setActiveFilters() is called.
        if (totalNumberFiltersActive > 0) {
            Extensions.showText(filtersBadge, totalNumberFiltersActive.toString())
        } else {
            Extensions.hide(filtersBadge)
        }

        // Chips were cleared above, so an empty list leaves no chips behind.
        if (filters.isNotEmpty()) {
            // Instantiate the chips
            val inflater =
                ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return
            // If no LayoutInflater is available, this method has already returned, so no chips are
            // drawn, although the badge is up to date.
            for (filter in filters) {
                val chip = inflater.inflate(
                    R.layout.list_control_panel_item_selected, activeFiltersContainer, false
                ) as TextView
                chip.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
                chip.text = filter.label
                // removeFilter() reads this tag back as a Long. A tag of any other type reaches it
                // as null.
                chip.tag = filter.tagId
                // Chips are rebuilt on every update, so each new chip gets its own listener.
                chip.setOnClickListener(::removeFilter)
                activeFiltersContainer.addView(chip)
            }
        }
    }

    /**
     * Removes a single filter from the active list of filters. The removal is animated by sliding
     * the chip to the right and fading it out.
     *
     * @param view The chip being removed. Its tag, which corresponds to the tag ID of the filter to
     * remove, must be set.
     */
    private fun removeFilter(view: View) {
        val ctx = context ?: return
        // We slide the removed filter out to the right and fade it out
        val filterToRemoveTagId = view.tag as? Long
        // The chip slides 48dp to the right while it fades out.
        val distance = Tools.convertDipsIntoPx(ctx, 48).toFloat()
        val translationAnimation =
            ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, distance)
        val fadeAnimation =
            ObjectAnimator.ofFloat(view, View.ALPHA, 1F, 0F)
        translationAnimation.interpolator = AccelerateInterpolator()
        fadeAnimation.interpolator = AccelerateInterpolator()
        // When the two animations end, we invoke the appropriate callback on the new list of filters
        AnimatorSet().apply {
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    // Every active filter with this tag ID is dropped, and all chips are rebuilt,
                    // replacing the animated one. The list is updated before the callback, so the
                    // host sees the new list through getActiveFilters().
                    setActiveFilters(activeFilters.filter { it.tagId != filterToRemoveTagId })
                    callback?.invoke(EVENT_FILTER_REMOVED, filterToRemoveTagId)
                }
            })
            duration = 500
            playTogether(translationAnimation, fadeAnimation)
            start()
        }
    }

    /**
     * Updates the label and colors of the single button that cycles through the agenda states.
     *
     * @param newState (One of the values of [allAgendaStates].)
     */
    private fun updateAgendaUIState(newState: Pair<Int, String>) {
        val ctx = context ?: return
        // A state outside allAgendaStates leaves the button's label and style unchanged.
        if (allAgendaStates.isNotEmpty() && allAgendaStates.contains(newState)) {
            // Only the first, default state shows the unselected style. Every other state shows
            // the selected one.
            val isSelected = newState != allAgendaStates.first()
            if (isSelected) {
                val background =
                    ContextCompat.getDrawable(ctx, R.drawable.filter_background_selected)
                if (background != null) {
                    agenda.background = background
                }
                agenda.setTextColor(ContextCompat.getColor(ctx, R.color.MaterialPrimaryTextColorInverse))
            } else {
                val backgroundUnselected =
                    ContextCompat.getDrawable(ctx, R.drawable.filter_background_unselected)
                if (backgroundUnselected != null) {
                    agenda.background = backgroundUnselected
                }
                agenda.setTextColor(brandingColor)
            }
            // The tint is applied after the background swap so it lands on the new drawable. If
            // the lookup returned null, the previous background is re-tinted instead.
            agenda.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            agenda.text = newState.second
        }
    }

    /**
     * Controls the UI state of the notes button.
     *
     * @param enabled Set to true if notes view is being activated, false otherwise.
     */
    private fun updateNotesUIState(enabled: Boolean) {
        val ctx = context ?: return
        if (enabled) {
            val background = ContextCompat.getDrawable(ctx, R.drawable.filter_background_selected)
            if (background != null) {
                notes.background = background
            }
            notes.setTextColor(ContextCompat.getColor(ctx, R.color.MaterialPrimaryTextColorInverse))
        } else {
            val background = ContextCompat.getDrawable(ctx, R.drawable.filter_background_unselected)
            if (background != null) {
                notes.background = background
            }
            notes.setTextColor(brandingColor)
        }
        // Tinted after the swap for the same reason as the agenda button.
        notes.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
    }

    // -------------------------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------------------------

    /**
     * Forces the view into an expanded state for the search. If the control panel is not
     * configured yet, this method is a no-op, and an error message is logged.
     */
    fun expandSearch() {
        // Before configure() the call only logs, so no view is touched.
        if (!isConfigured) Timber.e(MSG_NOT_CONFIGURED)
        else {
            if (!isSearchExpanded) {
                isSearchExpanded = true
                updateSearchUIState(true)
            }
        }
    }

    /**
     * Returns a lowercase, trimmed string representing the current search term, if search is
     * enabled. Otherwise, an empty string is returned. If the panel is not configured, an error
     * message is logged as well.
     *
     * @return The active search term.
     */
    fun getActiveSearch(): String {
        if (!isConfigured) Timber.e(MSG_NOT_CONFIGURED)
        else if (hasSearch) {
            // Kotlin's lowercase() is locale-independent, so the term compares the same way on
            // every device locale.
            return search.text.toString().trim().lowercase()
        }
        // Also returned when search is disabled, even if the field holds text.
        return ""
    }

    /**
     * Returns the current list of active filters.
     *
     * @return A list of all filters currently active.
     */
    @JvmName("getActiveFiltersChecked")
    fun getActiveFilters(): List<FilterListItem> {
        if (!isConfigured) {
            Timber.e(MSG_NOT_CONFIGURED)
            return arrayListOf()
        }
        return activeFilters
    }

    /**
     * Returns the current agenda state, that is, which combination of filters associated with which
     * display mode is currently turned on.
     *
     * @return The active agenda state.
     */
    fun getAgendaState(): Pair<Int, String> {
        if (!isConfigured) {
            Timber.e(MSG_NOT_CONFIGURED)
            // Pair(0, "") stands for "no agenda state", both before configure() and when the panel
            // has no agenda states.
            return Pair(0, "")
        }
        return currentAgendaState ?: Pair(0, "")
    }

    /**
     * Returns every possible agenda state for this list.
     *
     * @return Ordered list of pairs describing possible agenda states for this list. The first
     * element is the default agenda state.
     */
    @JvmName("getAllAgendaStatesChecked")
    fun getAllAgendaStates(): List<Pair<Int, String>> {
        if (!isConfigured) {
            Timber.e(MSG_NOT_CONFIGURED)
            return arrayListOf()
        }
        return allAgendaStates
    }

    /**
     * Returns whether the toggling button that flips between note and non-note display is currently
     * marked active.
     *
     * @return Whether the notes toggle button is currently active.
     */
    fun getNotesToggleState(): Boolean {
        if (!isConfigured) {
            Timber.e(MSG_NOT_CONFIGURED)
            return false
        }
        return currentNotesState
    }

    /**
     * Set a new list of filters to be active.
     *
     * @param filters New active filters.
     */
    @JvmName("setActiveFiltersCall")
    fun setActiveFilters(filters: List<FilterListItem>) {
        // Unlike most public methods here, this has no configure() check. Calling it earlier
        // throws, because activeFiltersContainer is still uninitialized.
        activeFilters = filters
        updateFiltersUIState(filters)
    }

    /**
     * Set a new list of sort states. If the list is empty, the sort button is hidden; otherwise it
     * is shown and the first state becomes the active one.
     *
     * @param sortStates See [allSortStates].
     */
    fun setSortStates(sortStates: ArrayList<Pair<Int, String>>) {
        // Like setActiveFilters(), this touches lateinit views without a configure() check, so it
        // must only be called after configure().
        allSortStates = sortStates

        // Sort initialization
        if (sortStates.isNotEmpty()) {
            // Sorting enabled
            Extensions.show(sortContainer)
            sortContainer.background.setColorFilter(brandingColor, PorterDuff.Mode.SRC_ATOP)
            sortIcon.setColorFilter(brandingColor)
            sortLabel.setTextColor(brandingColor)
            sortContainer.setOnClickListener { showSortOptions(it) }

            allSortStates = sortStates
            // Replacing the sort states always resets the active sort to the first one, without
            // notifying the callback.
            currentSortState = sortStates.first()
        } else {
            Extensions.hide(sortContainer)
        }
    }

    /**
     * Cycles through the agenda states. If the current agenda state is the last element of the list
     * of agenda display modes, this function jumps back to the first element of the list.
     */
    private fun selectNextAgendaState() {
        // When the current state is not in the list, indexOf() gives -1, so the next index is 0,
        // the default state.
        val lastAgendaIndex = if (currentAgendaState != null) {
            allAgendaStates.indexOf(currentAgendaState)
        } else 0
        val nextAgendaState = lastAgendaIndex + 1
        // The selection wraps around. For example, with three states and the current one at index
        // 2, the next index is 3, which is out of range, so the first state is chosen. With a
        // single state, the button keeps selecting that same state.
        val nextAgenda = if (nextAgendaState in 0..allAgendaStates.lastIndex) {
            allAgendaStates[nextAgendaState]
        } else {
            allAgendaStates.first()
        }
        setAgendaState(nextAgenda)
    }

    /**
     * Set the current agenda state. If the pair does not match any of the existing states, an
     * error is logged, but the state is still applied. The default agenda state (first state in the
     * list of states for this panel) always marks the toggler button as inactive. Any other agenda
     * state marks the toggler as active.
     *
     * @param newState Agenda state that should become active.
     * @param notifyCallback Whether the change of agenda state constitutes an event. If true, the
     * [callback] is notified.
     */
    fun setAgendaState(newState: Pair<Int, String>, notifyCallback: Boolean = true) {
        if (!isConfigured) Timber.e(MSG_NOT_CONFIGURED)
        else {
            // An unknown state is only logged and is still stored below. Because
            // updateAgendaUIState() ignores it, the button keeps its previous label and style.
            if (!allAgendaStates.contains(newState)) {
                Timber.e("Invalid agenda state: ${newState.first}, ${newState.second}")
            }
            currentAgendaState = newState
            updateAgendaUIState(newState)
            if (notifyCallback) {
                // Fires even when the new state equals the current one.
                callback?.invoke(EVENT_DATA_CHANGED, null)
            }
        }
    }

    /**
     * Set whether the notes view is active.
     *
     * @param enabled Set to true to toggle on notes view.
     * @param notifyCallback Whether the change of notes view state constitutes an event. If true,
     * the [callback] is notified.
     */
    fun setNotesState(enabled: Boolean, notifyCallback: Boolean = true) {
        if (!isConfigured) Timber.e(MSG_NOT_CONFIGURED)
        else {
            // The filter badge is not recomputed here. It only changes on the next
            // setActiveFilters() call.
            currentNotesState = enabled
            updateNotesUIState(enabled)
            if (notifyCallback) {
                callback?.invoke(EVENT_DATA_CHANGED, null)
            }
        }
    }
}
