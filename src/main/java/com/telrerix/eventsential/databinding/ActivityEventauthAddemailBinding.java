/*
 * Binds the views of the activity_eventauth_addemail layout to typed final fields, so a screen can
 * use them without its own lookups. A caller gets an instance from inflate, which builds the view
 * tree and hands its root to bind, or by calling bind on a tree that already exists. bind looks up
 * each child by id in a fixed order and stops at the first one that is absent. It throws rather
 * than return a partial object, so every field of a returned instance is non-null. The nested
 * toolbar is wrapped in its own ToolbarBinding.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

public final class ActivityEventauthAddemailBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and reached only through getRoot, which returns it
   * typed as a RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatButton addEmailButton;

  @NonNull
  public final ProgressBar addEmailSpinner;

  @NonNull
  public final EditText emailInput;

  @NonNull
  public final LinearLayout inputForm;

  @NonNull
  public final TextView inputHeader;

  @NonNull
  public final TextView instructionsHeader;

  @NonNull
  public final TextView instructionsText;

  @NonNull
  public final AppCompatButton resendButton;

  @NonNull
  public final ProgressBar resendSpinner;

  /**
   * Held as a nested binding built from the view found under R.id.toolbar, so that layout's own
   * children are reached through this field rather than directly.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  public final AppCompatButton verifyButton;

  @NonNull
  public final RelativeLayout verifyForm;

  @NonNull
  public final TextView verifyHeader;

  @NonNull
  public final ProgressBar verifySpinner;

  /**
   * Private so bind is the only way to create an instance, which means each argument has already
   * passed bind's null check.
   */
  private ActivityEventauthAddemailBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatButton addEmailButton, @NonNull ProgressBar addEmailSpinner,
      @NonNull EditText emailInput, @NonNull LinearLayout inputForm,
      @NonNull TextView inputHeader, @NonNull TextView instructionsHeader,
      @NonNull TextView instructionsText, @NonNull AppCompatButton resendButton,
      @NonNull ProgressBar resendSpinner, @NonNull ToolbarBinding toolbar,
      @NonNull AppCompatButton verifyButton, @NonNull RelativeLayout verifyForm,
      @NonNull TextView verifyHeader, @NonNull ProgressBar verifySpinner) {
    this.rootView = rootView;
    this.addEmailButton = addEmailButton;
    this.addEmailSpinner = addEmailSpinner;
    this.emailInput = emailInput;
    this.inputForm = inputForm;
    this.inputHeader = inputHeader;
    this.instructionsHeader = instructionsHeader;
    this.instructionsText = instructionsText;
    this.resendButton = resendButton;
    this.resendSpinner = resendSpinner;
    this.toolbar = toolbar;
    this.verifyButton = verifyButton;
    this.verifyForm = verifyForm;
    this.verifyHeader = verifyHeader;
    this.verifySpinner = verifySpinner;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEventauthAddemailBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // unattached; the caller must add getRoot() to a window or view itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEventauthAddemailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attachToParent is true, because with true
    // LayoutInflater would return the parent instead of the inflated layout and bind would search
    // the wrong view. A non-null parent is still passed so the root gets layout params suited to
    // it.
    View root = inflater.inflate(R.layout.activity_eventauth_addemail, parent, false);
    // parent is dereferenced only here, so attachToParent set to true with a null parent ends in a
    // NullPointerException; pass a parent whenever attaching.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEventauthAddemailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step assigns id before searching, so when a break leaves the block, id still names the
    // view that was not found. Views are checked in field order, and the first missing one stops
    // the search, so the later ones are never looked up.
    missingId: {
      id = R.id.addEmailButton;
      AppCompatButton addEmailButton = ViewBindings.findChildViewById(rootView, id);
      if (addEmailButton == null) {
        break missingId;
      }

      id = R.id.addEmailSpinner;
      ProgressBar addEmailSpinner = ViewBindings.findChildViewById(rootView, id);
      if (addEmailSpinner == null) {
        break missingId;
      }

      id = R.id.emailInput;
      EditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.inputForm;
      LinearLayout inputForm = ViewBindings.findChildViewById(rootView, id);
      if (inputForm == null) {
        break missingId;
      }

      id = R.id.inputHeader;
      TextView inputHeader = ViewBindings.findChildViewById(rootView, id);
      if (inputHeader == null) {
        break missingId;
      }

      id = R.id.instructionsHeader;
      TextView instructionsHeader = ViewBindings.findChildViewById(rootView, id);
      if (instructionsHeader == null) {
        break missingId;
      }

      id = R.id.instructionsText;
      TextView instructionsText = ViewBindings.findChildViewById(rootView, id);
      if (instructionsText == null) {
        break missingId;
      }

      id = R.id.resendButton;
      AppCompatButton resendButton = ViewBindings.findChildViewById(rootView, id);
      if (resendButton == null) {
        break missingId;
      }

      id = R.id.resendSpinner;
      ProgressBar resendSpinner = ViewBindings.findChildViewById(rootView, id);
      if (resendSpinner == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Found as a plain View and only then wrapped by ToolbarBinding.bind, which is given just
      // that subtree rather than the whole layout.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      id = R.id.verifyButton;
      AppCompatButton verifyButton = ViewBindings.findChildViewById(rootView, id);
      if (verifyButton == null) {
        break missingId;
      }

      id = R.id.verifyForm;
      RelativeLayout verifyForm = ViewBindings.findChildViewById(rootView, id);
      if (verifyForm == null) {
        break missingId;
      }

      id = R.id.verifyHeader;
      TextView verifyHeader = ViewBindings.findChildViewById(rootView, id);
      if (verifyHeader == null) {
        break missingId;
      }

      id = R.id.verifySpinner;
      ProgressBar verifySpinner = ViewBindings.findChildViewById(rootView, id);
      if (verifySpinner == null) {
        break missingId;
      }

      // The cast requires the layout root to be a RelativeLayout; any other root type fails here
      // with a ClassCastException after all the lookups have passed.
      return new ActivityEventauthAddemailBinding((RelativeLayout) rootView, addEmailButton,
          addEmailSpinner, emailInput, inputForm, inputHeader, instructionsHeader,
          instructionsText, resendButton, resendSpinner, binding_toolbar, verifyButton, verifyForm,
          verifyHeader, verifySpinner);
    }
    // Reached only by a break. getResourceName turns the last assigned id into its full name, of
    // the form package:id/verifyButton when verifyButton is the one missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
