/*
 * Gives the troubleshooting screen typed access to its access-code and email-retry rows, their
 * text views and the branded header. Both inflate overloads end in bind, the only caller of the
 * private constructor. bind fills every field or throws, so no field of a built instance is null.
 * The header is a nested HeaderBrandedBinding made from the included view.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.activity_account_login_troubleshooting. bind looks up every non-null
 * field and throws if one is missing.
 */
public final class ActivityAccountLoginTroubleshootingBinding implements ViewBinding {
  /**
   * bind casts the root to LinearLayout only after all lookups succeed.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Taken as a RelativeLayout, so a view of another class under this id makes bind throw
   * ClassCastException at the assignment.
   */
  @NonNull
  public final RelativeLayout accessCode;

  @NonNull
  public final TextView accessCodeInstructions;

  @NonNull
  public final TextView accessCodeLabel;

  @NonNull
  public final RelativeLayout emailRetry;

  @NonNull
  public final TextView emailRetryLabel;

  /**
   * Binding of the included header_branded layout; its views are reached through its own fields.
   */
  @NonNull
  public final HeaderBrandedBinding header;

  private ActivityAccountLoginTroubleshootingBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout accessCode, @NonNull TextView accessCodeInstructions,
      @NonNull TextView accessCodeLabel, @NonNull RelativeLayout emailRetry,
      @NonNull TextView emailRetryLabel, @NonNull HeaderBrandedBinding header) {
    this.rootView = rootView;
    this.accessCode = accessCode;
    this.accessCodeInstructions = accessCodeInstructions;
    this.accessCodeLabel = accessCodeLabel;
    this.emailRetry = emailRetry;
    this.emailRetryLabel = emailRetryLabel;
    this.header = header;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccountLoginTroubleshootingBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Without a parent the root is inflated on its own, with no parent layout params.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static ActivityAccountLoginTroubleshootingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_account_login_troubleshooting, parent, false);
    if (attachToParent) {
      // Runs after inflation but before bind, so the view stays in parent even if bind throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountLoginTroubleshootingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // Lookups run in field order and stop at the first miss: if accessCodeLabel and emailRetry
      // were both absent, only accessCodeLabel would be reported.
      id = R.id.accessCode;
      RelativeLayout accessCode = ViewBindings.findChildViewById(rootView, id);
      if (accessCode == null) {
        break missingId;
      }

      id = R.id.accessCodeInstructions;
      TextView accessCodeInstructions = ViewBindings.findChildViewById(rootView, id);
      if (accessCodeInstructions == null) {
        break missingId;
      }

      id = R.id.accessCodeLabel;
      TextView accessCodeLabel = ViewBindings.findChildViewById(rootView, id);
      if (accessCodeLabel == null) {
        break missingId;
      }

      id = R.id.emailRetry;
      RelativeLayout emailRetry = ViewBindings.findChildViewById(rootView, id);
      if (emailRetry == null) {
        break missingId;
      }

      id = R.id.emailRetryLabel;
      TextView emailRetryLabel = ViewBindings.findChildViewById(rootView, id);
      if (emailRetryLabel == null) {
        break missingId;
      }

      id = R.id.header;
      // Fetched as a plain View, since HeaderBrandedBinding.bind takes the included layout's root
      // rather than a typed widget.
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // The included layout is bound by its own class, which checks its own views.
      HeaderBrandedBinding binding_header = HeaderBrandedBinding.bind(header);

      // Reached only when all six lookups found a view. An exception thrown inside
      // HeaderBrandedBinding.bind leaves this method directly, without the message built below.
      return new ActivityAccountLoginTroubleshootingBinding((LinearLayout) rootView, accessCode,
          accessCodeInstructions, accessCodeLabel, emailRetry, emailRetryLabel, binding_header);
    }
    // For a missing emailRetryLabel the message ends in
    // com.telrerix.eventsential:id/emailRetryLabel.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
