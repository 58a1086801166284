/*
 * Binds the fragment_maps view tree, a FrameLayout root holding a NestedScrollingListView and a
 * TextView, into an object of typed final fields. Both inflate overloads pass the new root to
 * bind. bind finds the two children by id and alone constructs instances, so none exists with a
 * view missing.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.NestedScrollingListView;

/**
 * Typed views of R.layout.fragment_maps. bind looks up every non-null field and throws if one is
 * missing.
 */
public final class FragmentMapsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final NestedScrollingListView listView;

  @NonNull
  public final TextView noItems;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private FragmentMapsBinding(@NonNull FrameLayout rootView,
      @NonNull NestedScrollingListView listView, @NonNull TextView noItems) {
    this.rootView = rootView;
    this.listView = listView;
    this.noItems = noItems;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Supplies no parent, so the root's layout attributes yield no LayoutParams until the caller
   * adds the view to a container.
   */
  @NonNull
  public static FragmentMapsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static FragmentMapsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_maps, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMapsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // Children are searched below rootView, not on rootView itself. A root that is not a
      // ViewGroup makes this first lookup return null, and the error then names listView.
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

      return new FragmentMapsBinding((FrameLayout) rootView, listView, noItems);
    }
    // Example: with listView present but noItems missing, id ends at R.id.noItems, and the message
    // reads "Missing required view with ID: " followed by a name of the form package:id/noItems.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
