/*
 * Binds the fragment_alerts layout, exposing a NestedScrollingListView and a TextView alongside
 * the RelativeLayout root. bind finds both children by id and, on failure, throws a
 * NullPointerException naming the first one it cannot find.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.NestedScrollingListView;

public final class FragmentAlertsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final NestedScrollingListView listView;

  @NonNull
  public final TextView noItems;

  private FragmentAlertsBinding(@NonNull RelativeLayout rootView,
      @NonNull NestedScrollingListView listView, @NonNull TextView noItems) {
    this.rootView = rootView;
    this.listView = listView;
    this.noItems = noItems;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAlertsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAlertsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout root rather than the parent, while the
    // parent still supplies layout parameters. Attaching afterwards keeps bind working on that
    // root; a null parent with attachToParent true throws.
    View root = inflater.inflate(R.layout.fragment_alerts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAlertsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // listView is checked before noItems, so a layout missing both reports listView.
      id = R.id.listView;
      NestedScrollingListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.noItems;
      TextView noItems = ViewBindings.findChildViewById(rootView, id);
      if (noItems == null) {
        break missingId;
      }

      // Casting the root to RelativeLayout throws ClassCastException if the layout's root is
      // another type.
      return new FragmentAlertsBinding((RelativeLayout) rootView, listView, noItems);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
