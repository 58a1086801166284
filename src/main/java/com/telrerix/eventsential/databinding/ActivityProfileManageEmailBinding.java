/*
 * Wraps the inflated manage-email layout in one object whose final fields hand out its views by
 * type, so callers skip their own lookups and casts. Both inflate overloads inflate the layout and
 * pass its root to bind, which can also be called directly on a root that already exists. bind
 * finds each required view by id in alphabetical order of id name and binds the toolbar include
 * through ToolbarBinding. It builds the object only after every lookup has succeeded, so a
 * returned binding never holds a missing view.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.activity_profile_manage_email. bind looks up every non-null field and
 * throws if one is missing.
 */
public final class ActivityProfileManageEmailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView email;

  @NonNull
  public final TextView instructions;

  @NonNull
  public final AppCompatButton pendingDeleteButton;

  @NonNull
  public final LinearLayout pendingEmailOptionsContainer;

  @NonNull
  public final AppCompatButton pendingResendConfirmationButton;

  @NonNull
  public final TextView status;

  /**
   * Binding of the included toolbar layout; its views are reached through its own fields.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  public final AppCompatButton verifiedDeleteButton;

  @NonNull
  public final LinearLayout verifiedEmailOptionsContainer;

  @NonNull
  public final AppCompatButton verifiedMakePrimaryButton;

  private ActivityProfileManageEmailBinding(@NonNull LinearLayout rootView, @NonNull TextView email,
      @NonNull TextView instructions, @NonNull AppCompatButton pendingDeleteButton,
      @NonNull LinearLayout pendingEmailOptionsContainer,
      @NonNull AppCompatButton pendingResendConfirmationButton, @NonNull TextView status,
      @NonNull ToolbarBinding toolbar, @NonNull AppCompatButton verifiedDeleteButton,
      @NonNull LinearLayout verifiedEmailOptionsContainer,
      @NonNull AppCompatButton verifiedMakePrimaryButton) {
    this.rootView = rootView;
    this.email = email;
    this.instructions = instructions;
    this.pendingDeleteButton = pendingDeleteButton;
    this.pendingEmailOptionsContainer = pendingEmailOptionsContainer;
    this.pendingResendConfirmationButton = pendingResendConfirmationButton;
    this.status = status;
    this.toolbar = toolbar;
    this.verifiedDeleteButton = verifiedDeleteButton;
    this.verifiedEmailOptionsContainer = verifiedEmailOptionsContainer;
    this.verifiedMakePrimaryButton = verifiedMakePrimaryButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // The covariant override returns LinearLayout instead of View, so callers can treat the root
    // as a LinearLayout without a cast.
    return rootView;
  }

  @NonNull
  public static ActivityProfileManageEmailBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attachToParent false gives a root that takes no layout params from any
    // parent and is not added anywhere; the caller must add it to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static ActivityProfileManageEmailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the view, so the addView below is the only
    // attach path. The returned view is then always the layout's own root and never the parent.
    View root = inflater.inflate(R.layout.activity_profile_manage_email, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileManageEmailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      id = R.id.email;
      // findChildViewById is generic, so a view found under this id but of another class fails
      // with ClassCastException on this assignment instead of coming back null.
      TextView email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      // id is reassigned before each lookup, so when several views are missing the message names
      // the first one in this order. For example, with both instructions and status absent, it
      // reports instructions.
      id = R.id.instructions;
      TextView instructions = ViewBindings.findChildViewById(rootView, id);
      if (instructions == null) {
        break missingId;
      }

      id = R.id.pendingDeleteButton;
      AppCompatButton pendingDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (pendingDeleteButton == null) {
        break missingId;
      }

      id = R.id.pendingEmailOptionsContainer;
      LinearLayout pendingEmailOptionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (pendingEmailOptionsContainer == null) {
        break missingId;
      }

      id = R.id.pendingResendConfirmationButton;
      AppCompatButton pendingResendConfirmationButton = ViewBindings.findChildViewById(rootView, id);
      if (pendingResendConfirmationButton == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // The include is looked up as a plain View. Any failure inside ToolbarBinding.bind is thrown
      // from there, before verifiedDeleteButton and the views after it are checked.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The included layout is bound by its own class, which checks its own views.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      id = R.id.verifiedDeleteButton;
      AppCompatButton verifiedDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (verifiedDeleteButton == null) {
        break missingId;
      }

      id = R.id.verifiedEmailOptionsContainer;
      LinearLayout verifiedEmailOptionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (verifiedEmailOptionsContainer == null) {
        break missingId;
      }

      id = R.id.verifiedMakePrimaryButton;
      AppCompatButton verifiedMakePrimaryButton = ViewBindings.findChildViewById(rootView, id);
      if (verifiedMakePrimaryButton == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast throws ClassCastException if the given
      // root is not a LinearLayout, and that is checked only after all child lookups.
      return new ActivityProfileManageEmailBinding((LinearLayout) rootView, email, instructions,
          pendingDeleteButton, pendingEmailOptionsContainer, pendingResendConfirmationButton,
          status, binding_toolbar, verifiedDeleteButton, verifiedEmailOptionsContainer,
          verifiedMakePrimaryButton);
    }
    // The String reuses the label's name, which Java allows because labels have their own
    // namespace. getResourceName returns the full name in package:type/entry form, so the message
    // names the id that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
