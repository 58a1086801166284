package com.telrerix.eventsential.fragment

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.telrerix.eventsential.R
import com.telrerix.eventsential.layout.FilterPanelContainer
import com.telrerix.eventsential.layout.ListControlPanel
import com.telrerix.eventsential.model.FilterListItem
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.setColor
import com.telrerix.eventsential.util.Extensions.show

import timber.log.Timber

/**
 * Base fragment providing a slide-up filter panel: its open/close
 * animation, close button and clear-all button, the state-toggle
 * filter options, the {@code FilterPanelAdapter} that renders the
 * checkboxes and headings shown inside it, and the filter-panel item
 * click handler that updates the selected-tag map and records changes
 * via {@code filterOptionsHaveChanged}.
 */
@Suppress("RedundantOverride", "MemberVisibilityCanBePrivate", "unused")
abstract class FilterableListFragment : BaseFragment() {
    /** Set to true when the list needs to be reinitialized */
    protected var reinitAdapter = false

    /** A flag indicating that the user has updated the filter options */
    private var filterOptionsHaveChanged = false

    /** The filter panel (slide-up list of filter options) */
    protected lateinit var filterPanel: FilterPanelContainer

    /** Flag indicating whether or not the filter panel is open */
    protected var filterPanelOpen = false

    /** The list of filter options */
    protected var filterListItems: ArrayList<FilterListItem> = ArrayList()

    /** The filter panel list options adapter */
    protected var filterPanelAdapter: FilterPanelAdapter? = null

    /** The filter panel list options UI */
    private lateinit var filterListView: ListView

    /** The filter panel close button */
    private lateinit var filterPanelClose: AppCompatButton

    /** The filter panel clear all button */
    private lateinit var filterPanelClearAll: AppCompatButton

    /** The filter panel's top bar (color-coded by branding) */
    private lateinit var filterPanelTopBar: FrameLayout

    /** The list-view-options menu*/
    protected var menu: Menu? = null

    /** The list control panel */
    protected var controlPanel: ListControlPanel? = null

    /**
     * Assigns {@link View} object references for the filter-panel widgets
     * from the given fragment view.
     */
    protected fun assignFilterPanelViews(fragmentView: View) {
        // Must run before setUpFilterControls, createFilterPanelAdapter and the open and close
        // methods. The lateinit views would otherwise throw UninitializedPropertyAccessException.
        controlPanel = fragmentView.findViewById(R.id.controlPanel)
        filterPanel = fragmentView.findViewById(R.id.filterPanelContent)
        filterListView = fragmentView.findViewById(R.id.filterListView)
        filterPanelClose = fragmentView.findViewById(R.id.filterCloseButton)
        filterPanelClearAll = fragmentView.findViewById(R.id.filterClearButton)
        filterPanelTopBar = fragmentView.findViewById(R.id.filterTopBar)
    }

    /**
     * Initializes the filter panel control widgets (close button, clear
     * all button, top-bar branding color) and the filter-panel item-click
     * handler that toggles the agenda states, the notes state and the
     * selected tags.
     */
    protected fun setUpFilterControls() {
        filterPanelClose.setOnClickListener { _: View ->
            closeFilterPanel()
        }

        // Clear-all resets tag selections, the agenda state and the notes toggle, then marks the
        // options as changed. The close that follows therefore sets reinitAdapter and reloads.
        filterPanelClearAll.setOnClickListener { _: View ->
            filterPanelAdapter?.selectedItems?.clear()
            filterPanelAdapter?.notifyDataSetChanged()
            controlPanel?.apply {
                // Set the agenda state to the first state.
                allAgendaStates.firstOrNull()?.let { state: Pair<Int, String> ->
                    setAgendaState(state, false)
                }
                setNotesState(false, false)
            }
            filterOptionsHaveChanged = true
            closeFilterPanel()
        }

        // brandingColor is also applied to each item checkbox in getView.
        filterPanelTopBar.setBackgroundColor(brandingColor)

        filterListView.setOnItemClickListener { _, view: View, position: Int, _ ->
            filterPanelAdapter?.let { adapter ->
                if (adapter.isEnabled(position)) {
                    adapter.getItem(position)?.let { item: FilterListItem ->
                        val itemId: Long? = item.tagId
                        // The safe cast leaves checkBox null if the row has no CheckBox, and each
                        // checkbox update is then skipped.
                        val checkBox: CheckBox? = view.findViewById<View>(R.id.checkBox) as? CheckBox
                        // Agenda and tag rows need a tagId to act on. The notes row has a null
                        // tagId, so it is let through by its type instead.
                        if (itemId != null || item.stockItemType == FilterListItem.StockItemType.NOTES) {
                            when (item.stockItemType) {
                                FilterListItem.StockItemType.AGENDA -> {

                                    controlPanel?.let { controlPanel ->
                                        val currentAgendaStateId: Int = controlPanel.agendaState.first
                                        // Clicking the agenda option that is already active resets
                                        // to the first agenda state. That state never gets a row
                                        // of its own, because addStateTogglesToFilterList drops
                                        // it, so having no agenda box checked stands for the first
                                        // state.
                                        if (item.tagId != null && currentAgendaStateId == item.tagId.toInt() && controlPanel.allAgendaStates.isNotEmpty()) {
                                            // Set the agenda state to the first state
                                            // when the currently-checked item is clicked.
                                            controlPanel.allAgendaStates.firstOrNull()?.let { state: Pair<Int, String> ->
                                                controlPanel.setAgendaState(state, false)
                                            }
                                            checkBox?.isChecked = false
                                        } else {
                                            // A missing tagId falls back to state id 0.
                                            this.controlPanel?.setAgendaState(Pair(item.tagId?.toInt() ?: 0, item.label), false)
                                            checkBox?.isChecked = true
                                        }
                                    }

                                    // Iterate through selected items and clear anything
                                    // that is of type agenda except the item being clicked.
                                    val oldSelectedItems: HashMap<Long, FilterListItem> = adapter.selectedItems
                                    val targetItems: HashMap<Long, FilterListItem> = HashMap()
                                    // Matching entries are copied into a separate map first
                                    // because removing from selectedItems while iterating it would
                                    // throw ConcurrentModificationException.
                                    for (selectedItem: Map.Entry<Long, FilterListItem> in oldSelectedItems) {
                                        if (selectedItem.value.stockItemType == FilterListItem.StockItemType.AGENDA && selectedItem.value.tagId != item.tagId) {
                                            targetItems[selectedItem.key] = selectedItem.value
                                        }
                                    }
                                    for (targetItem: Map.Entry<Long, FilterListItem> in targetItems) {
                                        adapter.selectedItems.remove(targetItem.key)
                                    }
                                }

                                FilterListItem.StockItemType.NOTES -> {
                                    val notesState: Boolean = controlPanel?.notesToggleState
                                            ?: false
                                    Timber.v("Current notes state: $notesState")
                                    controlPanel?.setNotesState(!notesState, false)
                                    // The box shows the new notes state, the opposite of the value
                                    // read before the toggle.
                                    checkBox?.isChecked = !notesState
                                }

                                else -> {
                                    // In this branch itemId is non-null, because only notes rows
                                    // pass the check above with a null id. The same click adds or
                                    // removes the tag, so a second click undoes the first.
                                    if (adapter.selectedItems.containsKey(itemId)) {
                                        adapter.selectedItems.remove(itemId)
                                        checkBox?.isChecked = adapter.selectedItems.containsKey(itemId)
                                    } else if (itemId != null) {
                                        adapter.selectedItems[itemId] = item
                                        checkBox?.isChecked = adapter.selectedItems.containsKey(itemId)
                                    }
                                }
                            }
                            // Recorded so the next closeFilterPanel sets reinitAdapter.
                            filterOptionsHaveChanged = true
                            // Redraws every row, so an agenda box that was checked before is
                            // unchecked when another agenda option is picked.
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends the agenda state toggles (all of the ListControlPanel's
     * {@code allAgendaStates} except the first) and the notes toggle entry
     * to the {@code filterListItems} collection, then inserts the toggle
     * group heading at the start of the list if it is not empty.
     */
    protected fun addStateTogglesToFilterList() {
        // The first agenda state is the default and gets no row. Clear-all and re-clicking the
        // active agenda option both return to it.
        controlPanel?.allAgendaStates?.drop(1)?.forEach { state: Pair<Int, String> ->
            filterListItems.add(FilterListItem(state.second, FilterListItem.RowType.ITEM, FilterListItem.StockItemType.AGENDA, state.first.toLong(), null))
        }

        if (controlPanel?.hasNotes == true) {
            filterListItems.add(FilterListItem(getString(R.string.ListNotesLabel), FilterListItem.RowType.ITEM, FilterListItem.StockItemType.NOTES, null, null))
        }

        // The heading goes in at index 0, ahead of all toggles. If nothing was added and the list
        // was empty, no heading is added.
        if (filterListItems.isNotEmpty()) {
            filterListItems.add(0, FilterListItem(getString(R.string.FilterPanelToggleGroupHeading), FilterListItem.RowType.HEADING, null, null, null))
        }
    }

    /**
     * Creates the filter panel adapter from the given context and
     * collection of filter list items, stores it in
     * {@code filterPanelAdapter} and sets it on {@code filterListView}.
     */
    protected fun createFilterPanelAdapter(ctx: Context, items: ArrayList<FilterListItem>) {
        // The adapter wraps the given items list, so rows are built from that list.
        filterPanelAdapter = FilterPanelAdapter(ctx, R.layout.listitem_filter, items)
        filterListView.adapter = filterPanelAdapter
    }

    /**
     * Opens the filter panel by animating it from fully off-screen (one
     * display height below) to its resting position.
     */
    protected fun openFilterPanel() {
        val displayMetrics = DisplayMetrics()
        // With no activity attached, the method returns before anything is shown and
        // filterPanelOpen stays unchanged.
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics) ?: return
        val displayHeight = displayMetrics.heightPixels

        filterPanel.show()
        filterPanelAdapter?.notifyDataSetChanged()

        filterPanelOpen = true
        // Matches the animator's start value, so the panel begins one display height below its
        // resting position.
        filterPanel.translationY = displayHeight.toFloat()
        // For example, with a display height of 1920 px the panel moves from translationY 1920 to
        // 0 over ANIMATION_DURATION (300 ms).
        val animation = ObjectAnimator.ofFloat(filterPanel, View.TRANSLATION_Y, displayHeight.toFloat(), 0f)
        animation.interpolator = DecelerateInterpolator()
        animation.duration = ANIMATION_DURATION
        animation.start()
    }

    /**
     * Closes the filter panel by animating it off-screen (one display
     * height below) and, once the animation ends, hides the filter panel
     * container widget.  If any filter options have changed since the
     * panel was opened, the adapter is flagged for reinitialization;
     * {@code loadData()} is then invoked.
     */
    @SuppressLint("Recycle")
    protected fun closeFilterPanel() {
        val displayMetrics = DisplayMetrics()
        // With no activity attached, the method returns early: the panel stays as it is, the
        // change flag is kept, and loadData is not called.
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics) ?: return
        val displayHeight = displayMetrics.heightPixels

        filterPanelOpen = false
        val animation = ObjectAnimator.ofFloat(filterPanel, View.TRANSLATION_Y, 0f, displayHeight.toFloat())
        animation.interpolator = AccelerateInterpolator()
        animation.duration = ANIMATION_DURATION
        animation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) { /* this override is required */
            }

            // The panel is hidden only once it has slid fully off-screen, so it stays visible
            // during the animation.
            override fun onAnimationEnd(animation: Animator) {
                filterPanel.hide()
            }

            override fun onAnimationCancel(animation: Animator) { /* this override is required */
            }

            override fun onAnimationStart(animation: Animator) { /* this override is required */
            }
        })
        animation.start()

        // filterOptionsHaveChanged is cleared here, so closing again with no new changes leaves
        // reinitAdapter alone. reinitAdapter is only ever set to true here.
        if (filterOptionsHaveChanged) {
            reinitAdapter = true
            filterOptionsHaveChanged = false
        }

        // loadData runs straight away, while the slide-out animation is still running, and on
        // every close whether or not anything changed.
        loadData()
    }

    /**
     * An adapter specifically tailored to displaying filter options
     * (headings and tag-bound checkbox items) and maintaining the
     * {@code selectedItems} map of selected tags.
     */
    protected inner class FilterPanelAdapter(
        private val ctx: Context,
        private val resource: Int,
        items: ArrayList<FilterListItem>
    ) : ArrayAdapter<FilterListItem>(ctx, resource, items) {
        private val inflater: LayoutInflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * Keyed by tagId; holds only the tag rows the user has selected.
         */
        val selectedItems: HashMap<Long, FilterListItem> = HashMap()

        /**
         * Headings are disabled, so they ignore clicks and the click handler skips them. Any
         * exception, such as a position out of range, yields false.
         */
        override fun isEnabled(position: Int): Boolean {
            try {
                return getItem(position)?.rowType == FilterListItem.RowType.ITEM
            } catch (e: Exception) {
                Timber.e(e, "Exception caught in filter panel adapter isEnabled()")
            }
            return false
        }

        @SuppressLint("InflateParams")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // This plain empty View is returned when the item cannot be fetched.
            var linearLayout = View(ctx)
            val item: FilterListItem?

            try {
                item = getItem(position)
            } catch (e1: NullPointerException) {
                Timber.e(e1, "List item was null (position: $position)")
                return linearLayout
            } catch (e2: IndexOutOfBoundsException) {
                Timber.e(e2, "Index out of bounds")
                return linearLayout
            } catch (e3: Exception) {
                Timber.e(e3, "Unknown exception")
                return linearLayout
            }

            if (convertView == null) {
                // New rows are a FrameLayout wrapping the inflated row layout, which is why only
                // FrameLayout convert views are reused.
                linearLayout = FrameLayout(context)
                inflater.inflate(resource, linearLayout, true)
            } else {
                if (convertView is FrameLayout) {
                    linearLayout = convertView
                } else {
                    return linearLayout
                }
            }

            item?.let {
                val heading: TextView
                val checkBox: CheckBox
                // The row's views are cached under the R.id.viewHolder tag, so a reused row skips
                // findViewById.
                if (linearLayout.getTag(R.id.viewHolder) != null) {
                    val viewHolder: FilterViewHolder = linearLayout.getTag(R.id.viewHolder) as FilterViewHolder
                    heading = viewHolder.heading
                    checkBox = viewHolder.checkBox
                } else {
                    heading = linearLayout.findViewById(R.id.headingLabel)
                    checkBox = linearLayout.findViewById(R.id.checkBox)
                    linearLayout.setTag(R.id.viewHolder, FilterViewHolder(heading, checkBox))
                }

                when (item.rowType) {
                    FilterListItem.RowType.HEADING -> {
                        heading.show()
                        checkBox.hide()
                        heading.text = item.label
                    }

                    FilterListItem.RowType.ITEM -> {
                        heading.hide()
                        checkBox.show()
                        checkBox.setColor(brandingColor)
                        val id: Long? = item.tagId
                        checkBox.text = item.label
                        var checked = false
                        // Agenda and notes rows take their checked state from controlPanel, not
                        // from selectedItems. Only tag rows are tracked in selectedItems.
                        if (item.stockItemType == FilterListItem.StockItemType.AGENDA) {
                            checked = item.tagId == controlPanel?.agendaState?.first?.toLong()
                        } else if (item.stockItemType == FilterListItem.StockItemType.NOTES) {
                            checked = controlPanel?.notesToggleState == true
                        } else if (id != null) {
                            checked = selectedItems.containsKey(id)
                        }
                        checkBox.isChecked = checked
                    }

                    else -> {
                    }
                }
            }

            return linearLayout
        }
    }

    /** View holder for a filter panel row (heading and checkbox) */
    protected class FilterViewHolder(val heading: TextView, val checkBox: CheckBox)

    companion object {
        /** An animation duration constant for list panel show/hide animations (in ms) */
        private const val ANIMATION_DURATION: Long = 300
    }
}
