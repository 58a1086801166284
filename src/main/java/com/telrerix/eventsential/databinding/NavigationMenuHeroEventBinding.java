/*
 * Holds typed references to the views of the navigation_menu_hero_event layout, whose root is a
 * LinearLayout. Both inflate methods end in bind, and callers may also call bind directly on a
 * root they inflated themselves. bind finds each required child by ID and wraps the avatar and
 * menuDynamicHeaderContainer subtrees in their own binding classes. It constructs an instance only
 * after every lookup succeeds. If a child is missing it throws a NullPointerException naming that
 * ID, so the view fields of a constructed instance are never null.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

public final class NavigationMenuHeroEventBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which is what the ViewBinding interface asks for.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A nested binding for the included avatar subtree rather than a raw view, so the avatar's own
   * children are reached through this object.
   */
  @NonNull
  public final AvatarBinding avatar;

  @NonNull
  public final TextView eventName;

  @NonNull
  public final TextView heroSubtitle;

  @NonNull
  public final TextView heroTitle;

  @NonNull
  public final FrameLayout leaveContainer;

  @NonNull
  public final AppCompatButton leaveEvent;

  @NonNull
  public final DynamicHeaderContentBinding menuDynamicHeaderContainer;

  @NonNull
  public final RelativeLayout nameContainer;

  @NonNull
  public final ImageView warning;

  /**
   * Only bind calls this, and only after every lookup has returned a non-null view.
   */
  private NavigationMenuHeroEventBinding(@NonNull LinearLayout rootView,
      @NonNull AvatarBinding avatar, @NonNull TextView eventName, @NonNull TextView heroSubtitle,
      @NonNull TextView heroTitle, @NonNull FrameLayout leaveContainer,
      @NonNull AppCompatButton leaveEvent,
      @NonNull DynamicHeaderContentBinding menuDynamicHeaderContainer,
      @NonNull RelativeLayout nameContainer, @NonNull ImageView warning) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.eventName = eventName;
    this.heroSubtitle = heroSubtitle;
    this.heroTitle = heroTitle;
    this.leaveContainer = leaveContainer;
    this.leaveEvent = leaveEvent;
    this.menuDynamicHeaderContainer = menuDynamicHeaderContainer;
    this.nameContainer = nameContainer;
    this.warning = warning;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavigationMenuHeroEventBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavigationMenuHeroEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater build layout params from it without
    // attaching, which keeps the returned view the layout root that bind expects. A true
    // attachToParent needs a non-null parent, or addView throws.
    View root = inflater.inflate(R.layout.navigation_menu_hero_event, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavigationMenuHeroEventBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned before each lookup, so after a break it still holds the ID that failed.
    // Lookups run in a fixed order, and only the first missing view is reported.
    missingId: {
      id = R.id.avatar;
      View avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }
      // Wrapped only after the null check, so the nested binding is never handed a null view.
      AvatarBinding binding_avatar = AvatarBinding.bind(avatar);

      id = R.id.eventName;
      TextView eventName = ViewBindings.findChildViewById(rootView, id);
      if (eventName == null) {
        break missingId;
      }

      id = R.id.heroSubtitle;
      TextView heroSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (heroSubtitle == null) {
        break missingId;
      }

      id = R.id.heroTitle;
      TextView heroTitle = ViewBindings.findChildViewById(rootView, id);
      if (heroTitle == null) {
        break missingId;
      }

      id = R.id.leaveContainer;
      FrameLayout leaveContainer = ViewBindings.findChildViewById(rootView, id);
      if (leaveContainer == null) {
        break missingId;
      }

      id = R.id.leaveEvent;
      AppCompatButton leaveEvent = ViewBindings.findChildViewById(rootView, id);
      if (leaveEvent == null) {
        break missingId;
      }

      id = R.id.menuDynamicHeaderContainer;
      View menuDynamicHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (menuDynamicHeaderContainer == null) {
        break missingId;
      }
      DynamicHeaderContentBinding binding_menuDynamicHeaderContainer = DynamicHeaderContentBinding.bind(menuDynamicHeaderContainer);

      id = R.id.nameContainer;
      RelativeLayout nameContainer = ViewBindings.findChildViewById(rootView, id);
      if (nameContainer == null) {
        break missingId;
      }

      id = R.id.warning;
      ImageView warning = ViewBindings.findChildViewById(rootView, id);
      if (warning == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout, for example when
      // bind is given the root of a different layout.
      return new NavigationMenuHeroEventBinding((LinearLayout) rootView, binding_avatar, eventName,
          heroSubtitle, heroTitle, leaveContainer, leaveEvent, binding_menuDynamicHeaderContainer,
          nameContainer, warning);
    }
    // Reached only through a break. For example, if heroTitle is absent, id is still
    // R.id.heroTitle and the message ends with that ID's full resource name, entry id/heroTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
