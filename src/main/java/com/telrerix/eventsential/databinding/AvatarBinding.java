/*
 * Binds the avatar layout, whose root is an AvatarLayout, to typed fields for its favorite image,
 * the favorite container, the initials text and the photo. bind casts the root first, then looks
 * up the four child ids in order and passes everything to the private constructor. Screens that
 * include this layout, such as the timeline compose binding, call bind on the included view.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.AvatarLayout;

/**
 * Typed views of R.layout.avatar. bind looks up every non-null field and throws if one is missing.
 */
public final class AvatarBinding implements ViewBinding {
  /**
   * Holds the same object as avatarLayout, because both come from the one rootView passed to bind.
   */
  @NonNull
  private final AvatarLayout rootView;

  /**
   * The root view itself.
   */
  @NonNull
  public final AvatarLayout avatarLayout;

  @NonNull
  public final ImageView avatarLayoutFavorite;

  @NonNull
  public final FrameLayout avatarLayoutFavoriteContainer;

  @NonNull
  public final TextView avatarLayoutInitials;

  @NonNull
  public final ImageView avatarLayoutPhoto;

  /**
   * Private, so only bind creates instances, and the non-null promise on every field rests on its
   * checks.
   */
  private AvatarBinding(@NonNull AvatarLayout rootView, @NonNull AvatarLayout avatarLayout,
      @NonNull ImageView avatarLayoutFavorite, @NonNull FrameLayout avatarLayoutFavoriteContainer,
      @NonNull TextView avatarLayoutInitials, @NonNull ImageView avatarLayoutPhoto) {
    this.rootView = rootView;
    this.avatarLayout = avatarLayout;
    this.avatarLayoutFavorite = avatarLayoutFavorite;
    this.avatarLayoutFavoriteContainer = avatarLayoutFavoriteContainer;
    this.avatarLayoutInitials = avatarLayoutInitials;
    this.avatarLayoutPhoto = avatarLayoutPhoto;
  }

  @Override
  @NonNull
  public AvatarLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AvatarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static AvatarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the AvatarLayout root itself, which the first
    // cast in bind depends on.
    View root = inflater.inflate(R.layout.avatar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root is cast before any lookup, so a root that is not an AvatarLayout fails with
   * ClassCastException even when every child id exists. Otherwise the first missing id of the
   * four, in the order below, is the one reported.
   */
  @NonNull
  public static AvatarBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // avatarLayout is the root itself, so it is not looked up.
      AvatarLayout avatarLayout = (AvatarLayout) rootView;

      id = R.id.avatar_layout_favorite;
      // The typed local casts the found view, so a view carrying this id that is not an ImageView
      // throws ClassCastException here.
      ImageView avatarLayoutFavorite = ViewBindings.findChildViewById(rootView, id);
      if (avatarLayoutFavorite == null) {
        break missingId;
      }

      id = R.id.avatar_layout_favorite_container;
      FrameLayout avatarLayoutFavoriteContainer = ViewBindings.findChildViewById(rootView, id);
      if (avatarLayoutFavoriteContainer == null) {
        break missingId;
      }

      id = R.id.avatar_layout_initials;
      TextView avatarLayoutInitials = ViewBindings.findChildViewById(rootView, id);
      if (avatarLayoutInitials == null) {
        break missingId;
      }

      id = R.id.avatar_layout_photo;
      ImageView avatarLayoutPhoto = ViewBindings.findChildViewById(rootView, id);
      if (avatarLayoutPhoto == null) {
        break missingId;
      }

      // This cast repeats the earlier one on the same object, so it cannot fail once that one has
      // passed.
      return new AvatarBinding((AvatarLayout) rootView, avatarLayout, avatarLayoutFavorite,
          avatarLayoutFavoriteContainer, avatarLayoutInitials, avatarLayoutPhoto);
    }
    // For a missing photo, the message ends in :id/avatar_layout_photo.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
