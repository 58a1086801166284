/*
 * Wraps the inflated activity_account_login_magiclink layout so callers reach its widgets through
 * typed final fields instead of repeated ID lookups. Either inflate overload builds the view tree
 * and passes it to bind, or a caller can call bind directly on an existing tree. bind looks up
 * every required child by ID in a fixed order and binds the nested header through
 * HeaderBrandedBinding. Only after all of that does it run the private constructor, so an instance
 * never exists with a missing widget. A missing child ends the lookups and is reported by its
 * resource name in a NullPointerException.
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

public final class ActivityAccountLoginMagiclinkBinding implements ViewBinding {
  /**
   * Root of the tree, kept private and exposed through getRoot; bind casts the supplied view to
   * ScrollView, so the layout's top element must be one.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final AppCompatButton changeEmailAddress;

  @NonNull
  public final LinearLayout createAccountContainer;

  @NonNull
  public final TextInputEditText emailInput;

  @NonNull
  public final LinearLayout emailInputContainer;

  @NonNull
  public final TextView emailInputInstructions;

  @NonNull
  public final TextInputLayout emailLayout;

  @NonNull
  public final TextView emailReadOnly;

  @NonNull
  public final TextInputEditText familyNameInput;

  @NonNull
  public final TextInputLayout familyNameLayout;

  @NonNull
  public final RelativeLayout flowAccessCode;

  @NonNull
  public final ImageView flowAccessCodeIcon;

  @NonNull
  public final TextView flowAccessCodeLabel;

  @NonNull
  public final RelativeLayout flowPassword;

  @NonNull
  public final ImageView flowPasswordIcon;

  @NonNull
  public final TextView flowPasswordLabel;

  @NonNull
  public final TextInputEditText givenNameInput;

  @NonNull
  public final TextInputLayout givenNameLayout;

  /**
   * Holds a nested binding rather than a plain view, so the header's own widgets are reached
   * through this object; bind builds it from the view whose ID is header.
   */
  @NonNull
  public final HeaderBrandedBinding header;

  @NonNull
  public final AppCompatButton logout;

  @NonNull
  public final TextView magicLinkNameInstructions;

  @NonNull
  public final TextView privacyPolicy;

  @NonNull
  public final AppCompatButton sendLink;

  @NonNull
  public final TextView title;

  private ActivityAccountLoginMagiclinkBinding(@NonNull ScrollView rootView,
      @NonNull AppCompatButton changeEmailAddress, @NonNull LinearLayout createAccountContainer,
      @NonNull TextInputEditText emailInput, @NonNull LinearLayout emailInputContainer,
      @NonNull TextView emailInputInstructions, @NonNull TextInputLayout emailLayout,
      @NonNull TextView emailReadOnly, @NonNull TextInputEditText familyNameInput,
      @NonNull TextInputLayout familyNameLayout, @NonNull RelativeLayout flowAccessCode,
      @NonNull ImageView flowAccessCodeIcon, @NonNull TextView flowAccessCodeLabel,
      @NonNull RelativeLayout flowPassword, @NonNull ImageView flowPasswordIcon,
      @NonNull TextView flowPasswordLabel, @NonNull TextInputEditText givenNameInput,
      @NonNull TextInputLayout givenNameLayout, @NonNull HeaderBrandedBinding header,
      @NonNull AppCompatButton logout, @NonNull TextView magicLinkNameInstructions,
      @NonNull TextView privacyPolicy, @NonNull AppCompatButton sendLink, @NonNull TextView title) {
    this.rootView = rootView;
    this.changeEmailAddress = changeEmailAddress;
    this.createAccountContainer = createAccountContainer;
    this.emailInput = emailInput;
    this.emailInputContainer = emailInputContainer;
    this.emailInputInstructions = emailInputInstructions;
    this.emailLayout = emailLayout;
    this.emailReadOnly = emailReadOnly;
    this.familyNameInput = familyNameInput;
    this.familyNameLayout = familyNameLayout;
    this.flowAccessCode = flowAccessCode;
    this.flowAccessCodeIcon = flowAccessCodeIcon;
    this.flowAccessCodeLabel = flowAccessCodeLabel;
    this.flowPassword = flowPassword;
    this.flowPasswordIcon = flowPasswordIcon;
    this.flowPasswordLabel = flowPasswordLabel;
    this.givenNameInput = givenNameInput;
    this.givenNameLayout = givenNameLayout;
    this.header = header;
    this.logout = logout;
    this.magicLinkNameInstructions = magicLinkNameInstructions;
    this.privacyPolicy = privacyPolicy;
    this.sendLink = sendLink;
    this.title = title;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccountLoginMagiclinkBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountLoginMagiclinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout params can be generated for it, and attach is
    // always false. With attach true, inflate would return the parent instead of the layout's own
    // root, and bind would search the wrong view.
    View root = inflater.inflate(R.layout.activity_account_login_magiclink, parent, false);
    if (attachToParent) {
      // A non-null parent is required whenever attachToParent is true; with a null parent this
      // call throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountLoginMagiclinkBinding bind(@NonNull View rootView) {
    // Set before each lookup, so when a lookup fails and the block is left, id still holds the ID
    // of the view that was not found.
    int id;
    // Labeled block: every failed lookup breaks out of it to the error path below, while full
    // success returns from inside, so the code after the block runs only on failure.
    missingId: {
      id = R.id.changeEmailAddress;
      // findChildViewById returns null when no view beneath rootView carries the ID. The checks
      // run in this fixed order, so if several views are missing only the first one in this order
      // is reported.
      AppCompatButton changeEmailAddress = ViewBindings.findChildViewById(rootView, id);
      if (changeEmailAddress == null) {
        break missingId;
      }

      id = R.id.createAccountContainer;
      LinearLayout createAccountContainer = ViewBindings.findChildViewById(rootView, id);
      if (createAccountContainer == null) {
        break missingId;
      }

      id = R.id.emailInput;
      TextInputEditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.emailInputContainer;
      LinearLayout emailInputContainer = ViewBindings.findChildViewById(rootView, id);
      if (emailInputContainer == null) {
        break missingId;
      }

      id = R.id.emailInputInstructions;
      TextView emailInputInstructions = ViewBindings.findChildViewById(rootView, id);
      if (emailInputInstructions == null) {
        break missingId;
      }

      id = R.id.emailLayout;
      TextInputLayout emailLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailLayout == null) {
        break missingId;
      }

      id = R.id.emailReadOnly;
      TextView emailReadOnly = ViewBindings.findChildViewById(rootView, id);
      if (emailReadOnly == null) {
        break missingId;
      }

      id = R.id.familyNameInput;
      TextInputEditText familyNameInput = ViewBindings.findChildViewById(rootView, id);
      if (familyNameInput == null) {
        break missingId;
      }

      id = R.id.familyNameLayout;
      TextInputLayout familyNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (familyNameLayout == null) {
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

      id = R.id.flowPassword;
      RelativeLayout flowPassword = ViewBindings.findChildViewById(rootView, id);
      if (flowPassword == null) {
        break missingId;
      }

      id = R.id.flowPasswordIcon;
      ImageView flowPasswordIcon = ViewBindings.findChildViewById(rootView, id);
      if (flowPasswordIcon == null) {
        break missingId;
      }

      id = R.id.flowPasswordLabel;
      TextView flowPasswordLabel = ViewBindings.findChildViewById(rootView, id);
      if (flowPasswordLabel == null) {
        break missingId;
      }

      id = R.id.givenNameInput;
      TextInputEditText givenNameInput = ViewBindings.findChildViewById(rootView, id);
      if (givenNameInput == null) {
        break missingId;
      }

      id = R.id.givenNameLayout;
      TextInputLayout givenNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (givenNameLayout == null) {
        break missingId;
      }

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // Here the header view is checked only for presence; any handling of its inner widgets
      // belongs to HeaderBrandedBinding.bind, which runs before the remaining lookups below.
      HeaderBrandedBinding binding_header = HeaderBrandedBinding.bind(header);

      id = R.id.logout;
      AppCompatButton logout = ViewBindings.findChildViewById(rootView, id);
      if (logout == null) {
        break missingId;
      }

      id = R.id.magicLinkNameInstructions;
      TextView magicLinkNameInstructions = ViewBindings.findChildViewById(rootView, id);
      if (magicLinkNameInstructions == null) {
        break missingId;
      }

      id = R.id.privacyPolicy;
      TextView privacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicy == null) {
        break missingId;
      }

      id = R.id.sendLink;
      AppCompatButton sendLink = ViewBindings.findChildViewById(rootView, id);
      if (sendLink == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all twenty-three lookups succeeded; the cast throws ClassCastException
      // if the layout's root is not a ScrollView.
      return new ActivityAccountLoginMagiclinkBinding((ScrollView) rootView, changeEmailAddress,
          createAccountContainer, emailInput, emailInputContainer, emailInputInstructions,
          emailLayout, emailReadOnly, familyNameInput, familyNameLayout, flowAccessCode,
          flowAccessCodeIcon, flowAccessCodeLabel, flowPassword, flowPasswordIcon,
          flowPasswordLabel, givenNameInput, givenNameLayout, binding_header, logout,
          magicLinkNameInstructions, privacyPolicy, sendLink, title);
    }
    // Turns the numeric ID into a name in package:type/entry form, for example
    // com.telrerix.eventsential:id/sendLink when sendLink was absent. This String may share the
    // label's name because Java keeps labels and variables in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here makes a layout that lacks a required widget fail at bind time rather than at
    // the first later use of that field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
