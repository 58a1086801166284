/*
 * Gives typed access to the filter_panel layout's two buttons, its NestedScrollingListView and its
 * top bar, with the root typed as FilterPanelContainer. inflate produces the root and defers to
 * bind. bind looks up three children, reuses the root as filterPanelContent, looks up the top bar,
 * and builds the object only when all of these succeed. getRoot and filterPanelContent return the
 * same instance.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.FilterPanelContainer;
import com.telrerix.eventsential.layout.NestedScrollingListView;

public final class FilterPanelBinding implements ViewBinding {
  @NonNull
  private final FilterPanelContainer rootView;

  @NonNull
  public final AppCompatButton filterClearButton;

  @NonNull
  public final AppCompatButton filterCloseButton;

  @NonNull
  public final NestedScrollingListView filterListView;

  @NonNull
  public final FilterPanelContainer filterPanelContent;

  @NonNull
  public final FrameLayout filterTopBar;

  private FilterPanelBinding(@NonNull FilterPanelContainer rootView,
      @NonNull AppCompatButton filterClearButton, @NonNull AppCompatButton filterCloseButton,
      @NonNull NestedScrollingListView filterListView,
      @NonNull FilterPanelContainer filterPanelContent, @NonNull FrameLayout filterTopBar) {
    this.rootView = rootView;
    this.filterClearButton = filterClearButton;
    this.filterCloseButton = filterCloseButton;
    this.filterListView = filterListView;
    this.filterPanelContent = filterPanelContent;
    this.filterTopBar = filterTopBar;
  }

  @Override
  @NonNull
  public FilterPanelContainer getRoot() {
    return rootView;
  }

  @NonNull
  public static FilterPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FilterPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach set to false the inflater returns the layout root itself, not the parent, which
    // is the view bind must receive; the parent still supplies layout parameters. Attaching
    // happens afterwards and needs a non-null parent.
    View root = inflater.inflate(R.layout.filter_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FilterPanelBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block with id set to the view just sought;
    // reaching the end of the block returns the binding.
    missingId: {
      id = R.id.filterClearButton;
      AppCompatButton filterClearButton = ViewBindings.findChildViewById(rootView, id);
      if (filterClearButton == null) {
        break missingId;
      }

      id = R.id.filterCloseButton;
      AppCompatButton filterCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (filterCloseButton == null) {
        break missingId;
      }

      id = R.id.filterListView;
      NestedScrollingListView filterListView = ViewBindings.findChildViewById(rootView, id);
      if (filterListView == null) {
        break missingId;
      }

      // filterPanelContent is the root itself, cast rather than looked up, so it has no missing-id
      // case. A root of another type throws ClassCastException here, before filterTopBar is
      // checked.
      FilterPanelContainer filterPanelContent = (FilterPanelContainer) rootView;

      id = R.id.filterTopBar;
      FrameLayout filterTopBar = ViewBindings.findChildViewById(rootView, id);
      if (filterTopBar == null) {
        break missingId;
      }

      return new FilterPanelBinding((FilterPanelContainer) rootView, filterClearButton,
          filterCloseButton, filterListView, filterPanelContent, filterTopBar);
    }
    // Builds the message from the resource name of the id that failed; for example, a missing top
    // bar yields a name ending in id/filterTopBar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
