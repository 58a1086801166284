/*
 * Holds typed references to the views of the activity_events layout: the event list, past and
 * upcoming toggle tabs, the header, the login area, the empty-state icon and text, and a nested
 * avatar binding. inflate builds the layout and hands its root to bind, or bind can be called on
 * an existing tree. bind finds each child by id in field order and throws on the first absent one,
 * so every field of a returned instance is set. One field, container, is not looked up at all; it
 * is the root view itself.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.ESRecyclerView;

public final class ActivityEventsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatButton accessCode;

  /**
   * A nested binding wrapped around the view found under R.id.avatar, so that layout's own
   * children are reached through this field.
   */
  @NonNull
  public final AvatarBinding avatar;

  @NonNull
  public final View backgroundColor;

  /**
   * Not looked up by id: bind stores the root view here, so container and getRoot() refer to the
   * same RelativeLayout.
   */
  @NonNull
  public final RelativeLayout container;

  /**
   * Typed as ESRecyclerView, so the view under R.id.events must be that class or a subclass; any
   * other class makes the assignment in bind fail with a ClassCastException.
   */
  @NonNull
  public final ESRecyclerView events;

  @NonNull
  public final RelativeLayout header;

  @NonNull
  public final TextView login;

  @NonNull
  public final FrameLayout loginContainer;

  @NonNull
  public final TextView myOrganizations;

  @NonNull
  public final ImageView noItemsIcon;

  @NonNull
  public final TextView noItemsText;

  @NonNull
  public final ImageView orgLogo;

  @NonNull
  public final ImageButton previewButton;

  @NonNull
  public final LinearLayout tabContainer;

  @NonNull
  public final ToggleButton tabPast;

  @NonNull
  public final ToggleButton tabUpcoming;

  private ActivityEventsBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatButton accessCode, @NonNull AvatarBinding avatar,
      @NonNull View backgroundColor, @NonNull RelativeLayout container,
      @NonNull ESRecyclerView events, @NonNull RelativeLayout header, @NonNull TextView login,
      @NonNull FrameLayout loginContainer, @NonNull TextView myOrganizations,
      @NonNull ImageView noItemsIcon, @NonNull TextView noItemsText, @NonNull ImageView orgLogo,
      @NonNull ImageButton previewButton, @NonNull LinearLayout tabContainer,
      @NonNull ToggleButton tabPast, @NonNull ToggleButton tabUpcoming) {
    this.rootView = rootView;
    this.accessCode = accessCode;
    this.avatar = avatar;
    this.backgroundColor = backgroundColor;
    this.container = container;
    this.events = events;
    this.header = header;
    this.login = login;
    this.loginContainer = loginContainer;
    this.myOrganizations = myOrganizations;
    this.noItemsIcon = noItemsIcon;
    this.noItemsText = noItemsText;
    this.orgLogo = orgLogo;
    this.previewButton = previewButton;
    this.tabContainer = tabContainer;
    this.tabPast = tabPast;
    this.tabUpcoming = tabUpcoming;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEventsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEventsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the inflated root rather than the parent.
    // attachToParent then adds the root by hand, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_events, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEventsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order, and id always holds the one being tried, so the first absent
    // view ends the block and is the one named in the exception.
    missingId: {
      id = R.id.accessCode;
      AppCompatButton accessCode = ViewBindings.findChildViewById(rootView, id);
      if (accessCode == null) {
        break missingId;
      }

      id = R.id.avatar;
      View avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }
      // AvatarBinding.bind is applied only to the avatar subtree and only after the null check, so
      // it never receives null.
      AvatarBinding binding_avatar = AvatarBinding.bind(avatar);

      id = R.id.backgroundColor;
      View backgroundColor = ViewBindings.findChildViewById(rootView, id);
      if (backgroundColor == null) {
        break missingId;
      }

      // container is taken from the root with no id lookup and no null check; the constructor's
      // first argument applies this same cast again.
      RelativeLayout container = (RelativeLayout) rootView;

      id = R.id.events;
      ESRecyclerView events = ViewBindings.findChildViewById(rootView, id);
      if (events == null) {
        break missingId;
      }

      id = R.id.header;
      RelativeLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.login;
      TextView login = ViewBindings.findChildViewById(rootView, id);
      if (login == null) {
        break missingId;
      }

      id = R.id.loginContainer;
      FrameLayout loginContainer = ViewBindings.findChildViewById(rootView, id);
      if (loginContainer == null) {
        break missingId;
      }

      id = R.id.myOrganizations;
      TextView myOrganizations = ViewBindings.findChildViewById(rootView, id);
      if (myOrganizations == null) {
        break missingId;
      }

      id = R.id.noItemsIcon;
      ImageView noItemsIcon = ViewBindings.findChildViewById(rootView, id);
      if (noItemsIcon == null) {
        break missingId;
      }

      id = R.id.noItemsText;
      TextView noItemsText = ViewBindings.findChildViewById(rootView, id);
      if (noItemsText == null) {
        break missingId;
      }

      id = R.id.orgLogo;
      ImageView orgLogo = ViewBindings.findChildViewById(rootView, id);
      if (orgLogo == null) {
        break missingId;
      }

      id = R.id.previewButton;
      ImageButton previewButton = ViewBindings.findChildViewById(rootView, id);
      if (previewButton == null) {
        break missingId;
      }

      id = R.id.tabContainer;
      LinearLayout tabContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabContainer == null) {
        break missingId;
      }

      id = R.id.tabPast;
      ToggleButton tabPast = ViewBindings.findChildViewById(rootView, id);
      if (tabPast == null) {
        break missingId;
      }

      id = R.id.tabUpcoming;
      ToggleButton tabUpcoming = ViewBindings.findChildViewById(rootView, id);
      if (tabUpcoming == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; rootView and container are passed in as the same
      // object.
      return new ActivityEventsBinding((RelativeLayout) rootView, accessCode, binding_avatar,
          backgroundColor, container, events, header, login, loginContainer, myOrganizations,
          noItemsIcon, noItemsText, orgLogo, previewButton, tabContainer, tabPast, tabUpcoming);
    }
    // For example, a layout without tabPast leaves the block at that check with id still equal to
    // R.id.tabPast, and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
