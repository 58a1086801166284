/*
 * Gives typed access to the widgets of the activity_account_login_password layout, which has a
 * ScrollView root. Both inflate overloads create the tree and delegate to bind, and bind is the
 * only route to the private constructor. bind resolves each required child by ID in declaration
 * order and turns the header view into a HeaderBrandedBinding. It throws NullPointerException
 * naming the first ID it cannot find, so every field of a returned instance is set.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telrerix.eventsential.R;

public final class ActivityAccountLoginPasswordBinding implements ViewBinding {
  /**
   * Private root returned by getRoot; bind casts the view it receives to ScrollView, so a layout
   * with a different root type fails with ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextInputEditText emailInput;

  @NonNull
  public final TextInputLayout emailLayout;

  @NonNull
  public final RelativeLayout flowAccessCode;

  @NonNull
  public final ImageView flowAccessCodeIcon;

  @NonNull
  public final TextView flowAccessCodeLabel;

  @NonNull
  public final RelativeLayout flowEmailLink;

  @NonNull
  public final ImageView flowEmailLinkIcon;

  @NonNull
  public final TextView flowEmailLinkLabel;

  /**
   * A nested binding for the header view, giving access to that sub-layout's widgets rather than
   * exposing the view alone.
   */
  @NonNull
  public final HeaderBrandedBinding header;

  @NonNull
  public final TextView instructions;

  @NonNull
  public final AppCompatButton logoutButton;

  @NonNull
  public final TextInputEditText passwordInput;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final TextView privacyPolicy;

  @NonNull
  public final AppCompatButton submitButton;

  @NonNull
  public final TextView title;

  /**
   * Only bind calls this, once every widget has been found, so no field is ever null.
   */
  private ActivityAccountLoginPasswordBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout container, @NonNull TextInputEditText emailInput,
      @NonNull TextInputLayout emailLayout, @NonNull RelativeLayout flowAccessCode,
      @NonNull ImageView flowAccessCodeIcon, @NonNull TextView flowAccessCodeLabel,
      @NonNull RelativeLayout flowEmailLink, @NonNull ImageView flowEmailLinkIcon,
      @NonNull TextView flowEmailLinkLabel, @NonNull HeaderBrandedBinding header,
      @NonNull TextView instructions, @NonNull AppCompatButton logoutButton,
      @NonNull TextInputEditText passwordInput, @NonNull TextInputLayout passwordLayout,
      @NonNull TextView privacyPolicy, @NonNull AppCompatButton submitButton,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.container = container;
    this.emailInput = emailInput;
    this.emailLayout = emailLayout;
    this.flowAccessCode = flowAccessCode;
    this.flowAccessCodeIcon = flowAccessCodeIcon;
    this.flowAccessCodeLabel = flowAccessCodeLabel;
    this.flowEmailLink = flowEmailLink;
    this.flowEmailLinkIcon = flowEmailLinkIcon;
    this.flowEmailLinkLabel = flowEmailLinkLabel;
    this.header = header;
    this.instructions = instructions;
    this.logoutButton = logoutButton;
    this.passwordInput = passwordInput;
    this.passwordLayout = passwordLayout;
    this.privacyPolicy = privacyPolicy;
    this.submitButton = submitButton;
    this.title = title;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccountLoginPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attaching, so the returned root
    // has no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountLoginPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, because with true inflate would hand back the parent, not the
    // layout's root that bind expects; attaching happens explicitly below instead.
    View root = inflater.inflate(R.layout.activity_account_login_password, parent, false);
    if (attachToParent) {
      // parent must not be null when attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountLoginPasswordBinding bind(@NonNull View rootView) {
    // Always holds the ID being looked up, so the failure path after the block can name the
    // missing view.
    int id;
    // Any null lookup breaks out of this block; only the return inside it avoids the exception
    // that follows.
    missingId: {
      id = R.id.container;
      // Returns null when no descendant of rootView has the ID. Lookups stop at the first miss, so
      // only that one view is reported.
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.emailInput;
      TextInputEditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.emailLayout;
      TextInputLayout emailLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailLayout == null) {
        break missingId;
      }

      id = R.id.flowAccessCode;
      RelativeLayout flowAccessCode = ViewBindings.findChildViewById(rootView, id);
      if (flowAccessCode == null) {
        break missingId;
      }

      id = R.id.flowAccessCodeIcon;
      ImageView flowAccessCodeIcon = ViewBindings.findChildViewById(rootView, id);
      if (flowAccessCodeIcon == null) {
        break missingId;
      }

      id = R.id.flowAccessCodeLabel;
      TextView flowAccessCodeLabel = ViewBindings.findChildViewById(rootView, id);
      if (flowAccessCodeLabel == null) {
        break missingId;
      }

      id = R.id.flowEmailLink;
      RelativeLayout flowEmailLink = ViewBindings.findChildViewById(rootView, id);
      if (flowEmailLink == null) {
        break missingId;
      }

      id = R.id.flowEmailLinkIcon;
      ImageView flowEmailLinkIcon = ViewBindings.findChildViewById(rootView, id);
      if (flowEmailLinkIcon == null) {
        break missingId;
      }

      id = R.id.flowEmailLinkLabel;
      TextView flowEmailLinkLabel = ViewBindings.findChildViewById(rootView, id);
      if (flowEmailLinkLabel == null) {
        break missingId;
      }

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // Only the header view's presence is tested here; its inner widgets are left to
      // HeaderBrandedBinding.bind, which runs before the lookups that follow.
      HeaderBrandedBinding binding_header = HeaderBrandedBinding.bind(header);

      id = R.id.instructions;
      TextView instructions = ViewBindings.findChildViewById(rootView, id);
      if (instructions == null) {
        break missingId;
      }

      id = R.id.logoutButton;
      AppCompatButton logoutButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutButton == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      TextInputEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.passwordLayout;
      TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.privacyPolicy;
      TextView privacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicy == null) {
        break missingId;
      }

      id = R.id.submitButton;
      AppCompatButton submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Runs only after all seventeen lookups succeeded.
      return new ActivityAccountLoginPasswordBinding((ScrollView) rootView, container, emailInput,
          emailLayout, flowAccessCode, flowAccessCodeIcon, flowAccessCodeLabel, flowEmailLink,
          flowEmailLinkIcon, flowEmailLinkLabel, binding_header, instructions, logoutButton,
          passwordInput, passwordLayout, privacyPolicy, submitButton, title);
    }
    // Example: if passwordLayout were absent, every earlier lookup succeeds, id holds
    // R.id.passwordLayout, and the name comes back as com.telrerix.eventsential:id/passwordLayout.
    // The local String reuses the label's name, which Java allows because labels form their own
    // namespace.
    String missingId = rootView.getResources().getResourceName(id);
    // The error surfaces when bind is called, instead of as a null field later.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
