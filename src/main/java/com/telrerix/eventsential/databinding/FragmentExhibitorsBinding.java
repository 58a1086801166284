/*
 * Binds the exhibitors fragment layout: a RelativeLayout root holding a list, a main content
 * frame, an empty-list text and a control panel that gets its own nested binding object. Both
 * inflate overloads hand the inflated root to bind. bind checks the required views in field order
 * and throws with the resource name of the first missing id.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.NestedScrollingListView;

public final class FragmentExhibitorsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ListControlPanelBinding controlPanel;

  @NonNull
  public final NestedScrollingListView listView;

  @NonNull
  public final FrameLayout mainContent;

  @NonNull
  public final TextView noItems;

  private FragmentExhibitorsBinding(@NonNull RelativeLayout rootView,
      @NonNull ListControlPanelBinding controlPanel, @NonNull NestedScrollingListView listView,
      @NonNull FrameLayout mainContent, @NonNull TextView noItems) {
    this.rootView = rootView;
    this.controlPanel = controlPanel;
    this.listView = listView;
    this.mainContent = mainContent;
    this.noItems = noItems;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentExhibitorsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentExhibitorsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; when attachment is requested it is done by addView
    // below, so bind always receives the inflated root.
    View root = inflater.inflate(R.layout.fragment_exhibitors, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentExhibitorsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.controlPanel;
      // Found as a plain View because it is only handed to ListControlPanelBinding.bind on the
      // next step; that call runs before listView is checked, so anything it throws comes ahead of
      // a missing listView.
      View controlPanel = ViewBindings.findChildViewById(rootView, id);
      if (controlPanel == null) {
        break missingId;
      }
      ListControlPanelBinding binding_controlPanel = ListControlPanelBinding.bind(controlPanel);

      id = R.id.listView;
      NestedScrollingListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.mainContent;
      FrameLayout mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.noItems;
      TextView noItems = ViewBindings.findChildViewById(rootView, id);
      if (noItems == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout only here, so a root of another type fails with
      // ClassCastException after all four ids have been found.
      return new FragmentExhibitorsBinding((RelativeLayout) rootView, binding_controlPanel, listView,
          mainContent, noItems);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
