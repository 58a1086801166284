/*
 * Holds typed references to the views of the activity_profile layout, including two included
 * layouts bound through AvatarBinding and ToolbarBinding. Both inflate overloads end in bind. bind
 * looks up seventeen ids beneath the root in a fixed order and binds each included layout right
 * after its root is found. It calls the private constructor only when every lookup has succeeded.
 * A failed lookup stops at the first missing id, so later ids are never checked, and all fields
 * are set once.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.activity_profile. bind looks up every non-null field and throws if one is
 * missing.
 */
public final class ActivityProfileBinding implements ViewBinding {
  /**
   * This is the exact view bind was passed, cast to LinearLayout and exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout accountLinkCardsContainer;

  /**
   * Binding of the included avatar layout; its views are reached through its own fields.
   */
  @NonNull
  public final AvatarBinding avatar;

  @NonNull
  public final RelativeLayout changePassword;

  @NonNull
  public final RelativeLayout editProfile;

  @NonNull
  public final ImageView editProfileDisclosure;

  @NonNull
  public final ImageView editProfileWarning;

  @NonNull
  public final TextView email;

  @NonNull
  public final AppCompatButton invalidateSession;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView preferencesBody;

  @NonNull
  public final CardView preferencesCard;

  @NonNull
  public final ImageView preferencesLogo;

  @NonNull
  public final AppCompatButton preferencesManage;

  @NonNull
  public final TextView preferencesTitle;

  @NonNull
  public final RelativeLayout socialNetworks;

  @NonNull
  public final ImageView socialNetworksDisclosure;

  /**
   * Binding of the included toolbar layout; its views are reached through its own fields.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  /**
   * Takes the already bound AvatarBinding and ToolbarBinding, not their raw root views. Only bind
   * calls this, after every lookup has passed, and it stores the references without checking them.
   */
  private ActivityProfileBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout accountLinkCardsContainer, @NonNull AvatarBinding avatar,
      @NonNull RelativeLayout changePassword, @NonNull RelativeLayout editProfile,
      @NonNull ImageView editProfileDisclosure, @NonNull ImageView editProfileWarning,
      @NonNull TextView email, @NonNull AppCompatButton invalidateSession, @NonNull TextView name,
      @NonNull TextView preferencesBody, @NonNull CardView preferencesCard,
      @NonNull ImageView preferencesLogo, @NonNull AppCompatButton preferencesManage,
      @NonNull TextView preferencesTitle, @NonNull RelativeLayout socialNetworks,
      @NonNull ImageView socialNetworksDisclosure, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.accountLinkCardsContainer = accountLinkCardsContainer;
    this.avatar = avatar;
    this.changePassword = changePassword;
    this.editProfile = editProfile;
    this.editProfileDisclosure = editProfileDisclosure;
    this.editProfileWarning = editProfileWarning;
    this.email = email;
    this.invalidateSession = invalidateSession;
    this.name = name;
    this.preferencesBody = preferencesBody;
    this.preferencesCard = preferencesCard;
    this.preferencesLogo = preferencesLogo;
    this.preferencesManage = preferencesManage;
    this.preferencesTitle = preferencesTitle;
    this.socialNetworks = socialNetworks;
    this.socialNetworksDisclosure = socialNetworksDisclosure;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no parent layout params, so attach it yourself with params
    // suited to its container.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so inflate returns the layout's LinearLayout root rather than the
    // parent. Adding the root to the parent is done separately below.
    View root = inflater.inflate(R.layout.activity_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so a missing view is reported only after the root is already inside
    // the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityProfileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      id = R.id.accountLinkCardsContainer;
      LinearLayout accountLinkCardsContainer = ViewBindings.findChildViewById(rootView, id);
      if (accountLinkCardsContainer == null) {
        break missingId;
      }

      id = R.id.avatar;
      // Kept as a plain View because only AvatarBinding needs to know the included layout's
      // concrete views.
      View avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }
      // The included layout is bound by its own class, which checks its own views.
      AvatarBinding binding_avatar = AvatarBinding.bind(avatar);

      // AvatarBinding.bind has already run at this point. Whatever it does with the avatar's views
      // happens before changePassword or any later id is checked.
      id = R.id.changePassword;
      RelativeLayout changePassword = ViewBindings.findChildViewById(rootView, id);
      if (changePassword == null) {
        break missingId;
      }

      id = R.id.editProfile;
      RelativeLayout editProfile = ViewBindings.findChildViewById(rootView, id);
      if (editProfile == null) {
        break missingId;
      }

      id = R.id.editProfileDisclosure;
      ImageView editProfileDisclosure = ViewBindings.findChildViewById(rootView, id);
      if (editProfileDisclosure == null) {
        break missingId;
      }

      id = R.id.editProfileWarning;
      ImageView editProfileWarning = ViewBindings.findChildViewById(rootView, id);
      if (editProfileWarning == null) {
        break missingId;
      }

      id = R.id.email;
      // Each lookup result is cast to its declared type on assignment. A view with the right id
      // but another class throws ClassCastException instead of reaching the missing-id message.
      TextView email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.invalidateSession;
      AppCompatButton invalidateSession = ViewBindings.findChildViewById(rootView, id);
      if (invalidateSession == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.preferencesBody;
      TextView preferencesBody = ViewBindings.findChildViewById(rootView, id);
      if (preferencesBody == null) {
        break missingId;
      }

      id = R.id.preferencesCard;
      CardView preferencesCard = ViewBindings.findChildViewById(rootView, id);
      if (preferencesCard == null) {
        break missingId;
      }

      id = R.id.preferencesLogo;
      ImageView preferencesLogo = ViewBindings.findChildViewById(rootView, id);
      if (preferencesLogo == null) {
        break missingId;
      }

      id = R.id.preferencesManage;
      AppCompatButton preferencesManage = ViewBindings.findChildViewById(rootView, id);
      if (preferencesManage == null) {
        break missingId;
      }

      id = R.id.preferencesTitle;
      TextView preferencesTitle = ViewBindings.findChildViewById(rootView, id);
      if (preferencesTitle == null) {
        break missingId;
      }

      id = R.id.socialNetworks;
      RelativeLayout socialNetworks = ViewBindings.findChildViewById(rootView, id);
      if (socialNetworks == null) {
        break missingId;
      }

      id = R.id.socialNetworksDisclosure;
      ImageView socialNetworksDisclosure = ViewBindings.findChildViewById(rootView, id);
      if (socialNetworksDisclosure == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The included layout is bound by its own class, which checks its own views.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // All seventeen lookups have passed here. The LinearLayout cast is the last check and throws
      // ClassCastException for a root of another type.
      return new ActivityProfileBinding((LinearLayout) rootView, accountLinkCardsContainer,
          binding_avatar, changePassword, editProfile, editProfileDisclosure, editProfileWarning,
          email, invalidateSession, name, preferencesBody, preferencesCard, preferencesLogo,
          preferencesManage, preferencesTitle, socialNetworks, socialNetworksDisclosure,
          binding_toolbar);
    }
    // id names the first lookup that failed. A layout lacking both email and name reports only
    // email, because email is checked first. getResourceName renders it in package:id/email form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
