/*
 * Gives the business-cards screen typed access to its RecyclerView and included toolbar. Both
 * inflate overloads end in bind, the only caller of the private constructor. bind checks the two
 * ids in turn and throws on the first one absent, so both fields are always set.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.activity_eventbag_businesscards. bind looks up every non-null field and
 * throws if one is missing.
 */
public final class ActivityEventbagBusinesscardsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * An androidx RecyclerView; a view of another class under this id makes bind throw
   * ClassCastException.
   */
  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Binding of the included toolbar layout; its views are reached through its own fields.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  private ActivityEventbagBusinesscardsBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView recyclerView, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEventbagBusinesscardsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached: no parent, nothing attached, no parent layout params.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static ActivityEventbagBusinesscardsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_eventbag_businesscards, parent, false);
    if (attachToParent) {
      // Attached before bind, so if bind throws the view remains in parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEventbagBusinesscardsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // Checked first, so when both ids are missing the message names recyclerView.
      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // A plain View, since ToolbarBinding.bind takes the included layout's root.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The included layout is bound by its own class, which checks its own views.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // The root cast comes last and throws ClassCastException if the bound view is not a
      // LinearLayout.
      return new ActivityEventbagBusinesscardsBinding((LinearLayout) rootView, recyclerView,
          binding_toolbar);
    }
    // Gives names such as com.telrerix.eventsential:id/toolbar for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
