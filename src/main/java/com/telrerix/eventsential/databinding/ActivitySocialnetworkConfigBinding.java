/*
 * Wraps the inflated social-network config layout in one object whose final fields hand out its
 * inputs, buttons and toolbar include by type. The inflate overloads build the layout and pass its
 * root to bind, which can also bind a root that already exists. bind looks up each required id in
 * alphabetical order of id name and delegates the toolbar include to ToolbarBinding partway
 * through. It builds the object only after all lookups pass.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.activity_socialnetwork_config. bind looks up every non-null field and
 * throws if one is missing.
 */
public final class ActivitySocialnetworkConfigBinding implements ViewBinding {
  /**
   * Root of the layout, held as the LinearLayout that bind casts the given View to; getRoot is the
   * only way to reach it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton cancelButton;

  @NonNull
  public final AppCompatButton deleteButton;

  /**
   * The typed lookup accepts EditText or any subclass of it, since the cast in bind checks only
   * that the view is assignable to this type.
   */
  @NonNull
  public final EditText displayNameInput;

  @NonNull
  public final TextView instructions;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final AppCompatButton submitButton;

  /**
   * Binding of the included toolbar layout; its views are reached through its own fields.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  public final TextView usernameHelp;

  @NonNull
  public final ImageView usernameHelpButton;

  @NonNull
  public final EditText usernameInput;

  /**
   * Only bind calls this. Three parameters are AppCompatButtons and two are EditTexts, so a swap
   * in bind's argument order still compiles and binds the wrong view.
   */
  private ActivitySocialnetworkConfigBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton cancelButton, @NonNull AppCompatButton deleteButton,
      @NonNull EditText displayNameInput, @NonNull TextView instructions, @NonNull ImageView logo,
      @NonNull AppCompatButton submitButton, @NonNull ToolbarBinding toolbar,
      @NonNull TextView usernameHelp, @NonNull ImageView usernameHelpButton,
      @NonNull EditText usernameInput) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.deleteButton = deleteButton;
    this.displayNameInput = displayNameInput;
    this.instructions = instructions;
    this.logo = logo;
    this.submitButton = submitButton;
    this.toolbar = toolbar;
    this.usernameHelp = usernameHelp;
    this.usernameHelpButton = usernameHelpButton;
    this.usernameInput = usernameInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // The covariant override returns LinearLayout instead of View, so callers can treat the root
    // as a LinearLayout without a cast.
    return rootView;
  }

  @NonNull
  public static ActivitySocialnetworkConfigBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attachToParent false gives a root that takes no layout params from any
    // parent and is not added anywhere; the caller must add it to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static ActivitySocialnetworkConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the view, so the addView below is the only
    // attach path and the returned view is the layout's own root.
    View root = inflater.inflate(R.layout.activity_socialnetwork_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySocialnetworkConfigBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // id is reassigned before each lookup, so the first missing view in this order is the one
      // reported. For example, with deleteButton and usernameInput both absent, the message names
      // deleteButton.
      id = R.id.cancelButton;
      AppCompatButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.deleteButton;
      AppCompatButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.displayNameInput;
      EditText displayNameInput = ViewBindings.findChildViewById(rootView, id);
      if (displayNameInput == null) {
        break missingId;
      }

      id = R.id.instructions;
      TextView instructions = ViewBindings.findChildViewById(rootView, id);
      if (instructions == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.submitButton;
      AppCompatButton submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // The toolbar is checked between submitButton and usernameHelp. A failure inside
      // ToolbarBinding.bind is thrown before the three username lookups run.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The included layout is bound by its own class, which checks its own views.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      id = R.id.usernameHelp;
      TextView usernameHelp = ViewBindings.findChildViewById(rootView, id);
      if (usernameHelp == null) {
        break missingId;
      }

      id = R.id.usernameHelpButton;
      ImageView usernameHelpButton = ViewBindings.findChildViewById(rootView, id);
      if (usernameHelpButton == null) {
        break missingId;
      }

      id = R.id.usernameInput;
      EditText usernameInput = ViewBindings.findChildViewById(rootView, id);
      if (usernameInput == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast throws ClassCastException if the given
      // root is not a LinearLayout.
      return new ActivitySocialnetworkConfigBinding((LinearLayout) rootView, cancelButton,
          deleteButton, displayNameInput, instructions, logo, submitButton, binding_toolbar,
          usernameHelp, usernameHelpButton, usernameInput);
    }
    // The String reuses the label's name, which Java allows because labels have their own
    // namespace. The message carries the full package:type/entry name of the id that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
