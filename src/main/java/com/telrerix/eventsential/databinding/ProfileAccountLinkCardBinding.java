/*
 * Gives typed access to the views of the profile_account_link_card layout, whose root is a
 * RelativeLayout. The layout holds three text views, three buttons, a progress bar and a warning
 * image. Inflation goes through inflate, which always ends in bind; bind can also be called on a
 * root that was inflated elsewhere. bind checks each child in turn and builds the object only when
 * all eight are present. Otherwise it throws a NullPointerException that carries the resource name
 * of the first missing ID.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

public final class ProfileAccountLinkCardBinding implements ViewBinding {
  /**
   * The card's outer RelativeLayout, returned by getRoot so callers can add the card to a
   * container or show and hide it as a whole.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView accountLinkBody;

  @NonNull
  public final AppCompatButton accountLinkDismiss;

  @NonNull
  public final TextView accountLinkProfiles;

  @NonNull
  public final AppCompatButton accountLinkSetUp;

  @NonNull
  public final ProgressBar accountLinkSpinner;

  @NonNull
  public final TextView accountLinkTitle;

  @NonNull
  public final AppCompatButton accountLinkUnlink;

  @NonNull
  public final ImageView accountLinkWarning;

  /**
   * Private, so bind is the only path to an instance and every field arrives already checked for
   * null.
   */
  private ProfileAccountLinkCardBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView accountLinkBody, @NonNull AppCompatButton accountLinkDismiss,
      @NonNull TextView accountLinkProfiles, @NonNull AppCompatButton accountLinkSetUp,
      @NonNull ProgressBar accountLinkSpinner, @NonNull TextView accountLinkTitle,
      @NonNull AppCompatButton accountLinkUnlink, @NonNull ImageView accountLinkWarning) {
    this.rootView = rootView;
    this.accountLinkBody = accountLinkBody;
    this.accountLinkDismiss = accountLinkDismiss;
    this.accountLinkProfiles = accountLinkProfiles;
    this.accountLinkSetUp = accountLinkSetUp;
    this.accountLinkSpinner = accountLinkSpinner;
    this.accountLinkTitle = accountLinkTitle;
    this.accountLinkUnlink = accountLinkUnlink;
    this.accountLinkWarning = accountLinkWarning;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfileAccountLinkCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the card detached and without parent layout params; the caller decides where it goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProfileAccountLinkCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here so the inflater returns the card's own root rather than the
    // parent. Attaching is then done by hand, and a null parent with attachToParent true fails in
    // addView.
    View root = inflater.inflate(R.layout.profile_account_link_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfileAccountLinkCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its ID in id first, so a break leaves behind exactly the ID that was not
    // found. Reordering these blocks changes which ID is reported when several are missing.
    missingId: {
      id = R.id.accountLinkBody;
      TextView accountLinkBody = ViewBindings.findChildViewById(rootView, id);
      if (accountLinkBody == null) {
        break missingId;
      }

      id = R.id.accountLinkDismiss;
      AppCompatButton accountLinkDismiss = ViewBindings.findChildViewById(rootView, id);
      if (accountLinkDismiss == null) {
        break missingId;
      }

      id = R.id.accountLinkProfiles;
      TextView accountLinkProfiles = ViewBindings.findChildViewById(rootView, id);
      if (accountLinkProfiles == null) {
        break missingId;
      }

      id = R.id.accountLinkSetUp;
      AppCompatButton accountLinkSetUp = ViewBindings.findChildViewById(rootView, id);
      if (accountLinkSetUp == null) {
        break missingId;
      }

      id = R.id.accountLinkSpinner;
      ProgressBar accountLinkSpinner = ViewBindings.findChildViewById(rootView, id);
      if (accountLinkSpinner == null) {
        break missingId;
      }

      id = R.id.accountLinkTitle;
      TextView accountLinkTitle = ViewBindings.findChildViewById(rootView, id);
      if (accountLinkTitle == null) {
        break missingId;
      }

      id = R.id.accountLinkUnlink;
      AppCompatButton accountLinkUnlink = ViewBindings.findChildViewById(rootView, id);
      if (accountLinkUnlink == null) {
        break missingId;
      }

      id = R.id.accountLinkWarning;
      ImageView accountLinkWarning = ViewBindings.findChildViewById(rootView, id);
      if (accountLinkWarning == null) {
        break missingId;
      }

      // Throws ClassCastException if the root passed to bind is not a RelativeLayout.
      return new ProfileAccountLinkCardBinding((RelativeLayout) rootView, accountLinkBody,
          accountLinkDismiss, accountLinkProfiles, accountLinkSetUp, accountLinkSpinner,
          accountLinkTitle, accountLinkUnlink, accountLinkWarning);
    }
    // Example: if accountLinkSpinner is missing, the earlier lookups succeed, id holds
    // R.id.accountLinkSpinner, and the exception message ends with its resource name, entry
    // id/accountLinkSpinner.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
