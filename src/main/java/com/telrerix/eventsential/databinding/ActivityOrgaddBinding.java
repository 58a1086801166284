/*
 * Gives typed references to the views of the activity_orgadd layout, so callers do not look each
 * one up themselves. Both inflate overloads inflate that layout and pass its root to bind. bind
 * can also take a root that is already inflated. bind finds seven ids under the root in a fixed
 * order and binds the included toolbar through ToolbarBinding. It calls the private constructor
 * only when every lookup has succeeded, so an instance never holds a partial set of references.
 * The fields are final and never change after construction.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.activity_orgadd. bind looks up every non-null field and throws if one is
 * missing.
 */
public final class ActivityOrgaddBinding implements ViewBinding {
  /**
   * This is the same view bind was given, narrowed to LinearLayout. getRoot returns it unchanged.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton cancel;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView noResults;

  @NonNull
  public final RecyclerView results;

  @NonNull
  public final EditText search;

  @NonNull
  public final LinearLayout searchPane;

  /**
   * Binding of the included toolbar layout; its views are reached through its own fields.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  /**
   * Private, so bind is the only caller, and it calls this only after all lookups pass. The
   * constructor stores the references and checks nothing itself.
   */
  private ActivityOrgaddBinding(@NonNull LinearLayout rootView, @NonNull AppCompatButton cancel,
      @NonNull LinearLayout container, @NonNull TextView noResults, @NonNull RecyclerView results,
      @NonNull EditText search, @NonNull LinearLayout searchPane, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.container = container;
    this.noResults = noResults;
    this.results = results;
    this.search = search;
    this.searchPane = searchPane;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOrgaddBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from a parent, so the caller must supply
    // suitable params when adding it somewhere.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static ActivityOrgaddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here, so inflate returns the layout's own LinearLayout root rather
    // than the parent. bind's cast depends on receiving that root.
    View root = inflater.inflate(R.layout.activity_orgadd, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so a missing view throws only after the root has already been added
    // to the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityOrgaddBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      id = R.id.cancel;
      // findChildViewById searches below rootView. Its generic result is cast to AppCompatButton
      // on assignment, so a view with this id but another class throws ClassCastException instead
      // of breaking out.
      AppCompatButton cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.noResults;
      TextView noResults = ViewBindings.findChildViewById(rootView, id);
      if (noResults == null) {
        break missingId;
      }

      id = R.id.results;
      RecyclerView results = ViewBindings.findChildViewById(rootView, id);
      if (results == null) {
        break missingId;
      }

      id = R.id.search;
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.searchPane;
      LinearLayout searchPane = ViewBindings.findChildViewById(rootView, id);
      if (searchPane == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The included layout is bound by its own class, which checks its own views.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // The cast requires the root passed to bind to be a LinearLayout. Any other root type throws
      // ClassCastException here, even after every id was found.
      return new ActivityOrgaddBinding((LinearLayout) rootView, cancel, container, noResults,
          results, search, searchPane, binding_toolbar);
    }
    // Only a break reaches this line, so id holds the first missing id in lookup order.
    // getResourceName gives the package:id/name form, so a missing search view yields a message
    // ending in id/search.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
