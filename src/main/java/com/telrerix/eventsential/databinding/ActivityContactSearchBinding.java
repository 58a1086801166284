/*
 * Gives the contact search screen typed access to its instructions text, search box and button,
 * ListView, noItems text and included toolbar. Both inflate overloads end in bind, the only caller
 * of the private constructor. bind fills every field or throws, and the toolbar arrives as a
 * nested ToolbarBinding.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.activity_contact_search. bind looks up every non-null field and throws if
 * one is missing.
 */
public final class ActivityContactSearchBinding implements ViewBinding {
  /**
   * Cast in bind only after every child lookup succeeds.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView instructions;

  /**
   * A plain ListView, so bind needs the view under R.id.listView to be a ListView or a subclass.
   */
  @NonNull
  public final ListView listView;

  @NonNull
  public final TextView noItems;

  @NonNull
  public final AppCompatButton search;

  /**
   * An EditText; a view of another class under R.id.searchBox makes bind throw ClassCastException.
   */
  @NonNull
  public final EditText searchBox;

  /**
   * Binding of the included toolbar layout; its views are reached through its own fields.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  private ActivityContactSearchBinding(@NonNull LinearLayout rootView,
      @NonNull TextView instructions, @NonNull ListView listView, @NonNull TextView noItems,
      @NonNull AppCompatButton search, @NonNull EditText searchBox,
      @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.instructions = instructions;
    this.listView = listView;
    this.noItems = noItems;
    this.search = search;
    this.searchBox = searchBox;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityContactSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root is inflated alone, without layout params from any parent.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static ActivityContactSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_contact_search, parent, false);
    if (attachToParent) {
      // Attached before bind, so the parent keeps the view even when bind throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContactSearchBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // Six lookups run in field order; the first that finds nothing stops the rest and decides
      // the id in the message.
      id = R.id.instructions;
      TextView instructions = ViewBindings.findChildViewById(rootView, id);
      if (instructions == null) {
        break missingId;
      }

      id = R.id.listView;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.noItems;
      TextView noItems = ViewBindings.findChildViewById(rootView, id);
      if (noItems == null) {
        break missingId;
      }

      id = R.id.search;
      AppCompatButton search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.searchBox;
      EditText searchBox = ViewBindings.findChildViewById(rootView, id);
      if (searchBox == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Kept as a View, because ToolbarBinding.bind expects the toolbar layout's root.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The included layout is bound by its own class, which checks its own views.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // By now every child is found, but the LinearLayout cast can still throw for a root of
      // another type.
      return new ActivityContactSearchBinding((LinearLayout) rootView, instructions, listView,
          noItems, search, searchBox, binding_toolbar);
    }
    // A missing searchBox, for example, is reported as com.telrerix.eventsential:id/searchBox.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
