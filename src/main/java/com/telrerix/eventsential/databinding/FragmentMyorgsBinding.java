/*
 * Binds the myorgs fragment layout, a RelativeLayout root with a floating action button, an
 * empty-list text and an ESRecyclerView. An instance comes from either inflate overload or a
 * direct bind call. bind checks the three children in the order add, noItems, orgs and throws with
 * the first missing id's resource name.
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.ESRecyclerView;

public final class FragmentMyorgsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Declared as FloatingActionButton, so a view under this id of another class makes bind throw
   * ClassCastException rather than the missing-view error.
   */
  @NonNull
  public final FloatingActionButton add;

  @NonNull
  public final TextView noItems;

  @NonNull
  public final ESRecyclerView orgs;

  private FragmentMyorgsBinding(@NonNull RelativeLayout rootView,
      @NonNull FloatingActionButton add, @NonNull TextView noItems, @NonNull ESRecyclerView orgs) {
    this.rootView = rootView;
    this.add = add;
    this.noItems = noItems;
    this.orgs = orgs;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMyorgsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMyorgsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout params; attachment, when asked for, is done by addView
    // below and requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_myorgs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMyorgsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.add;
      FloatingActionButton add = ViewBindings.findChildViewById(rootView, id);
      if (add == null) {
        break missingId;
      }

      id = R.id.noItems;
      TextView noItems = ViewBindings.findChildViewById(rootView, id);
      if (noItems == null) {
        break missingId;
      }

      id = R.id.orgs;
      ESRecyclerView orgs = ViewBindings.findChildViewById(rootView, id);
      if (orgs == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout only after all three lookups succeed.
      return new FragmentMyorgsBinding((RelativeLayout) rootView, add, noItems, orgs);
    }
    // Reached only after a break; if orgs is absent, add and noItems were already found and the
    // message names the orgs id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
