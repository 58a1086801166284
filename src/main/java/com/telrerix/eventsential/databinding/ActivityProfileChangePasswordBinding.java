/*
 * Gives typed access to the views of the activity_profile_change_password layout. These are three
 * groups of input, input layout and note views for the old, new and confirmed password, two
 * buttons, and an included toolbar bound by ToolbarBinding. inflate produces the layout and hands
 * its root to bind. bind checks twelve ids under that root in a fixed order and constructs the
 * object only when all are present, so a caller never sees a partly filled binding. The first
 * absent id ends the search and is named in a NullPointerException.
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

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.activity_profile_change_password. bind looks up every non-null field and
 * throws if one is missing.
 */
public final class ActivityProfileChangePasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton changePasswordButton;

  /**
   * The edit field and its TextInputLayout are separate fields, each found by its own id. Neither
   * is reached through the other.
   */
  @NonNull
  public final TextInputEditText newPassConfirmInput;

  @NonNull
  public final TextInputLayout newPassConfirmLayout;

  @NonNull
  public final TextView newPassConfirmNote;

  @NonNull
  public final TextInputEditText newPassInput;

  @NonNull
  public final TextInputLayout newPassLayout;

  @NonNull
  public final TextView newPassNote;

  @NonNull
  public final TextInputEditText oldPassInput;

  @NonNull
  public final TextInputLayout oldPassLayout;

  @NonNull
  public final TextView oldPassNote;

  @NonNull
  public final AppCompatButton resetPasswordButton;

  /**
   * Binding of the included toolbar layout; its views are reached through its own fields.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  /**
   * Only bind calls this, after all twelve lookups have passed. It stores the references without
   * checking them.
   */
  private ActivityProfileChangePasswordBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton changePasswordButton, @NonNull TextInputEditText newPassConfirmInput,
      @NonNull TextInputLayout newPassConfirmLayout, @NonNull TextView newPassConfirmNote,
      @NonNull TextInputEditText newPassInput, @NonNull TextInputLayout newPassLayout,
      @NonNull TextView newPassNote, @NonNull TextInputEditText oldPassInput,
      @NonNull TextInputLayout oldPassLayout, @NonNull TextView oldPassNote,
      @NonNull AppCompatButton resetPasswordButton, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.changePasswordButton = changePasswordButton;
    this.newPassConfirmInput = newPassConfirmInput;
    this.newPassConfirmLayout = newPassConfirmLayout;
    this.newPassConfirmNote = newPassConfirmNote;
    this.newPassInput = newPassInput;
    this.newPassLayout = newPassLayout;
    this.newPassNote = newPassNote;
    this.oldPassInput = oldPassInput;
    this.oldPassLayout = oldPassLayout;
    this.oldPassNote = oldPassNote;
    this.resetPasswordButton = resetPasswordButton;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileChangePasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attach, the root comes back detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static ActivityProfileChangePasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's own LinearLayout root instead of the parent.
    // The attach is done separately below so that bind always gets that root.
    View root = inflater.inflate(R.layout.activity_profile_change_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so a missing view throws with the root already added
    // to the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityProfileChangePasswordBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      id = R.id.changePasswordButton;
      AppCompatButton changePasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (changePasswordButton == null) {
        break missingId;
      }

      id = R.id.newPassConfirmInput;
      // The assignment casts the lookup result to TextInputEditText. A plain EditText under this
      // id throws ClassCastException instead of breaking out.
      TextInputEditText newPassConfirmInput = ViewBindings.findChildViewById(rootView, id);
      if (newPassConfirmInput == null) {
        break missingId;
      }

      id = R.id.newPassConfirmLayout;
      TextInputLayout newPassConfirmLayout = ViewBindings.findChildViewById(rootView, id);
      if (newPassConfirmLayout == null) {
        break missingId;
      }

      id = R.id.newPassConfirmNote;
      TextView newPassConfirmNote = ViewBindings.findChildViewById(rootView, id);
      if (newPassConfirmNote == null) {
        break missingId;
      }

      id = R.id.newPassInput;
      TextInputEditText newPassInput = ViewBindings.findChildViewById(rootView, id);
      if (newPassInput == null) {
        break missingId;
      }

      id = R.id.newPassLayout;
      TextInputLayout newPassLayout = ViewBindings.findChildViewById(rootView, id);
      if (newPassLayout == null) {
        break missingId;
      }

      id = R.id.newPassNote;
      TextView newPassNote = ViewBindings.findChildViewById(rootView, id);
      if (newPassNote == null) {
        break missingId;
      }

      id = R.id.oldPassInput;
      TextInputEditText oldPassInput = ViewBindings.findChildViewById(rootView, id);
      if (oldPassInput == null) {
        break missingId;
      }

      id = R.id.oldPassLayout;
      TextInputLayout oldPassLayout = ViewBindings.findChildViewById(rootView, id);
      if (oldPassLayout == null) {
        break missingId;
      }

      id = R.id.oldPassNote;
      TextView oldPassNote = ViewBindings.findChildViewById(rootView, id);
      if (oldPassNote == null) {
        break missingId;
      }

      id = R.id.resetPasswordButton;
      AppCompatButton resetPasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (resetPasswordButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The included layout is bound by its own class, which checks its own views.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // Reached only when no break fired. The cast still requires the root passed to bind to be a
      // LinearLayout and throws ClassCastException otherwise.
      return new ActivityProfileChangePasswordBinding((LinearLayout) rootView, changePasswordButton,
          newPassConfirmInput, newPassConfirmLayout, newPassConfirmNote, newPassInput,
          newPassLayout, newPassNote, oldPassInput, oldPassLayout, oldPassNote, resetPasswordButton,
          binding_toolbar);
    }
    // Lookups run in the order written, so with both oldPassInput and resetPasswordButton absent
    // the message names only oldPassInput. getResourceName gives it in package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
