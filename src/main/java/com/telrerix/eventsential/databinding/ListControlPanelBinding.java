/*
 * Binds the list_control_panel layout, whose root is a ListControlPanel, to typed fields for its
 * search, sort, filter and related child views. inflate creates the tree without attaching it
 * during inflation and then calls bind. bind walks fifteen child ids in a fixed order and casts
 * the root. If any child is absent, no binding is created, and the NullPointerException names the
 * first missing id. The controlPanel field and getRoot both return the root view itself. The
 * binding keeps references only, so the ListControlPanel instance and its children remain the
 * state that callers share.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.ListControlPanel;

public final class ListControlPanelBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same object stored in controlPanel.
   */
  @NonNull
  private final ListControlPanel rootView;

  @NonNull
  public final LinearLayout activeFiltersContainer;

  @NonNull
  public final TextView agenda;

  @NonNull
  public final LinearLayout container;

  /**
   * Not a separate child: bind fills it by casting rootView, so this and getRoot refer to the same
   * panel instance.
   */
  @NonNull
  public final ListControlPanel controlPanel;

  @NonNull
  public final TextView filtersBadge;

  @NonNull
  public final LinearLayout filtersContainer;

  @NonNull
  public final ImageView filtersIcon;

  @NonNull
  public final TextView filtersLabel;

  @NonNull
  public final TextView notes;

  @NonNull
  public final EditText search;

  @NonNull
  public final ImageView searchCancel;

  @NonNull
  public final LinearLayout searchContainer;

  @NonNull
  public final ImageView searchIcon;

  @NonNull
  public final LinearLayout sortContainer;

  @NonNull
  public final ImageView sortIcon;

  @NonNull
  public final TextView sortLabel;

  /**
   * Reached only from bind, after every lookup has produced a non-null view, so no field is ever
   * null.
   */
  private ListControlPanelBinding(@NonNull ListControlPanel rootView,
      @NonNull LinearLayout activeFiltersContainer, @NonNull TextView agenda,
      @NonNull LinearLayout container, @NonNull ListControlPanel controlPanel,
      @NonNull TextView filtersBadge, @NonNull LinearLayout filtersContainer,
      @NonNull ImageView filtersIcon, @NonNull TextView filtersLabel, @NonNull TextView notes,
      @NonNull EditText search, @NonNull ImageView searchCancel,
      @NonNull LinearLayout searchContainer, @NonNull ImageView searchIcon,
      @NonNull LinearLayout sortContainer, @NonNull ImageView sortIcon,
      @NonNull TextView sortLabel) {
    this.rootView = rootView;
    this.activeFiltersContainer = activeFiltersContainer;
    this.agenda = agenda;
    this.container = container;
    this.controlPanel = controlPanel;
    this.filtersBadge = filtersBadge;
    this.filtersContainer = filtersContainer;
    this.filtersIcon = filtersIcon;
    this.filtersLabel = filtersLabel;
    this.notes = notes;
    this.search = search;
    this.searchCancel = searchCancel;
    this.searchContainer = searchContainer;
    this.searchIcon = searchIcon;
    this.sortContainer = sortContainer;
    this.sortIcon = sortIcon;
    this.sortLabel = sortLabel;
  }

  @Override
  @NonNull
  public ListControlPanel getRoot() {
    return rootView;
  }

  @NonNull
  public static ListControlPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root's layout params come from the layout itself rather than from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListControlPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the ListControlPanel root itself, which bind
    // casts; returning the parent would break that cast.
    View root = inflater.inflate(R.layout.list_control_panel, parent, false);
    // Needs a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListControlPanelBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Fifteen lookups run in field order, and each miss breaks here with id holding the missing
    // view's id. If activeFiltersContainer is absent, the exception names it, even when later ids
    // are also missing.
    missingId: {
      id = R.id.activeFiltersContainer;
      LinearLayout activeFiltersContainer = ViewBindings.findChildViewById(rootView, id);
      if (activeFiltersContainer == null) {
        break missingId;
      }

      id = R.id.agenda;
      TextView agenda = ViewBindings.findChildViewById(rootView, id);
      if (agenda == null) {
        break missingId;
      }

      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      // The root carries the controlPanel id, but findChildViewById searches only below the root,
      // so the panel comes from a cast. A root of another type throws ClassCastException at this
      // point, after agenda and container have already been found.
      ListControlPanel controlPanel = (ListControlPanel) rootView;

      id = R.id.filtersBadge;
      TextView filtersBadge = ViewBindings.findChildViewById(rootView, id);
      if (filtersBadge == null) {
        break missingId;
      }

      id = R.id.filtersContainer;
      LinearLayout filtersContainer = ViewBindings.findChildViewById(rootView, id);
      if (filtersContainer == null) {
        break missingId;
      }

      id = R.id.filtersIcon;
      ImageView filtersIcon = ViewBindings.findChildViewById(rootView, id);
      if (filtersIcon == null) {
        break missingId;
      }

      id = R.id.filtersLabel;
      TextView filtersLabel = ViewBindings.findChildViewById(rootView, id);
      if (filtersLabel == null) {
        break missingId;
      }

      id = R.id.notes;
      TextView notes = ViewBindings.findChildViewById(rootView, id);
      if (notes == null) {
        break missingId;
      }

      id = R.id.search;
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.searchCancel;
      ImageView searchCancel = ViewBindings.findChildViewById(rootView, id);
      if (searchCancel == null) {
        break missingId;
      }

      id = R.id.searchContainer;
      LinearLayout searchContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchContainer == null) {
        break missingId;
      }

      id = R.id.searchIcon;
      ImageView searchIcon = ViewBindings.findChildViewById(rootView, id);
      if (searchIcon == null) {
        break missingId;
      }

      id = R.id.sortContainer;
      LinearLayout sortContainer = ViewBindings.findChildViewById(rootView, id);
      if (sortContainer == null) {
        break missingId;
      }

      id = R.id.sortIcon;
      ImageView sortIcon = ViewBindings.findChildViewById(rootView, id);
      if (sortIcon == null) {
        break missingId;
      }

      id = R.id.sortLabel;
      TextView sortLabel = ViewBindings.findChildViewById(rootView, id);
      if (sortLabel == null) {
        break missingId;
      }

      // rootView and controlPanel are passed as the same object, cast twice.
      return new ListControlPanelBinding((ListControlPanel) rootView, activeFiltersContainer,
          agenda, container, controlPanel, filtersBadge, filtersContainer, filtersIcon, filtersLabel,
          notes, search, searchCancel, searchContainer, searchIcon, sortContainer, sortIcon,
          sortLabel);
    }
    // Only reached through a break, so id is always a child id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
