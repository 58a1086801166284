/*
 * Holds typed references to the views of the events fragment layout so callers reach them without
 * repeated lookups. Both inflate overloads end in bind, and a caller with an already inflated root
 * can call bind directly. bind resolves each required child by id in a fixed order. It either
 * returns an instance whose view fields are all non-null or throws naming the first id it could
 * not find.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.ESRecyclerView;

public final class FragmentEventsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatButton accessCode;

  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final ImageView noItemsIcon;

  @NonNull
  public final TextView noItemsText;

  @NonNull
  public final ESRecyclerView recyclerView;

  @NonNull
  public final LinearLayout tabContainer;

  @NonNull
  public final ToggleButton tabPast;

  @NonNull
  public final ToggleButton tabUpcoming;

  private FragmentEventsBinding(@NonNull RelativeLayout rootView, @NonNull AppCompatButton accessCode,
      @NonNull RelativeLayout container, @NonNull ImageView noItemsIcon,
      @NonNull TextView noItemsText, @NonNull ESRecyclerView recyclerView,
      @NonNull LinearLayout tabContainer, @NonNull ToggleButton tabPast,
      @NonNull ToggleButton tabUpcoming) {
    this.rootView = rootView;
    this.accessCode = accessCode;
    this.container = container;
    this.noItemsIcon = noItemsIcon;
    this.noItemsText = noItemsText;
    this.recyclerView = recyclerView;
    this.tabContainer = tabContainer;
    this.tabPast = tabPast;
    this.tabUpcoming = tabUpcoming;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEventsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no layout params from a parent and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEventsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so it returns the inflated root rather than the
    // parent; parent is still passed so the root's layout params can be built for it.
    // attachToParent true needs a non-null parent, because addView is then called on it.
    View root = inflater.inflate(R.layout.fragment_events, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEventsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id before searching, so after a break out of this block id names the
    // view that was missing, and later views are never looked up.
    missingId: {
      id = R.id.accessCode;
      AppCompatButton accessCode = ViewBindings.findChildViewById(rootView, id);
      if (accessCode == null) {
        break missingId;
      }

      // The root itself serves as container, and this cast runs before tabs and the list are
      // checked, so a root that is not a RelativeLayout throws ClassCastException here instead of
      // the missing-view error.
      RelativeLayout container = (RelativeLayout) rootView;

      id = R.id.noItemsIcon;
      ImageView noItemsIcon = ViewBindings.findChildViewById(rootView, id);
      if (noItemsIcon == null) {
        break missingId;
      }

      id = R.id.noItemsText;
      TextView noItemsText = ViewBindings.findChildViewById(rootView, id);
      if (noItemsText == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      ESRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.tabContainer;
      LinearLayout tabContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabContainer == null) {
        break missingId;
      }

      id = R.id.tabPast;
      ToggleButton tabPast = ViewBindings.findChildViewById(rootView, id);
      if (tabPast == null) {
        break missingId;
      }

      id = R.id.tabUpcoming;
      ToggleButton tabUpcoming = ViewBindings.findChildViewById(rootView, id);
      if (tabUpcoming == null) {
        break missingId;
      }

      return new FragmentEventsBinding((RelativeLayout) rootView, accessCode, container,
          noItemsIcon, noItemsText, recyclerView, tabContainer, tabPast, tabUpcoming);
    }
    // Converts the numeric id into its package:type/name resource name for the message; for
    // example, a layout lacking tabUpcoming passes the six earlier checks and reports that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
