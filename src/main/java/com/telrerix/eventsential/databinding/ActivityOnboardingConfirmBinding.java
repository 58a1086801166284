/*
 * Wraps an inflated activity_onboarding_confirm tree in an object with its root LinearLayout, two
 * buttons, an image and two text views. The inflate methods build the tree and delegate to bind.
 * bind checks each id in alphabetical order, so the first absent one is reported, and only a
 * complete set reaches the private constructor.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * Typed views of R.layout.activity_onboarding_confirm. bind looks up every non-null field and
 * throws if one is missing.
 */
public final class ActivityOnboardingConfirmBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * changeOrg and okButton are both AppCompatButton. Their order in the constructor and the bind
   * call must stay aligned, because a swap would not be caught by the compiler.
   */
  @NonNull
  public final AppCompatButton changeOrg;

  @NonNull
  public final AppCompatButton okButton;

  @NonNull
  public final ImageView orgLogo;

  @NonNull
  public final TextView orgName;

  @NonNull
  public final TextView subtext;

  private ActivityOnboardingConfirmBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton changeOrg, @NonNull AppCompatButton okButton,
      @NonNull ImageView orgLogo, @NonNull TextView orgName, @NonNull TextView subtext) {
    this.rootView = rootView;
    this.changeOrg = changeOrg;
    this.okButton = okButton;
    this.orgLogo = orgLogo;
    this.orgName = orgName;
    this.subtext = subtext;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOnboardingConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes are not turned into LayoutParams at inflate
    // time.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static ActivityOnboardingConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_onboarding_confirm, parent, false);
    if (attachToParent) {
      // The view joins parent before bind; if bind throws, it remains attached.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOnboardingConfirmBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // Order decides the report: with changeOrg and subtext both missing, id still holds
      // R.id.changeOrg at the break, so that is the one named.
      id = R.id.changeOrg;
      AppCompatButton changeOrg = ViewBindings.findChildViewById(rootView, id);
      if (changeOrg == null) {
        break missingId;
      }

      id = R.id.okButton;
      AppCompatButton okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.orgLogo;
      ImageView orgLogo = ViewBindings.findChildViewById(rootView, id);
      if (orgLogo == null) {
        break missingId;
      }

      id = R.id.orgName;
      TextView orgName = ViewBindings.findChildViewById(rootView, id);
      if (orgName == null) {
        break missingId;
      }

      id = R.id.subtext;
      TextView subtext = ViewBindings.findChildViewById(rootView, id);
      if (subtext == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root and throws ClassCastException otherwise, even though
      // every child lookup succeeded.
      return new ActivityOnboardingConfirmBinding((LinearLayout) rootView, changeOrg, okButton,
          orgLogo, orgName, subtext);
    }
    // The thrown message is built from the full resource name of the failing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
