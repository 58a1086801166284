/*
 * Wraps the listitem_events layout used for a single event entry, exposing its badge, caption,
 * card, logo and status views as non-null fields. The inflate overloads build the item and call
 * bind. bind looks up each child under the root in a fixed order and fails on the first one that
 * is missing. The root FrameLayout is exposed twice, as getRoot and as the root field, because it
 * is cast rather than looked up.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.AspectRatioImageView;

public final class ListitemEventsBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same instance as the public root field.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView badge;

  @NonNull
  public final TextView caption;

  @NonNull
  public final CardView card;

  @NonNull
  public final LinearLayout cardContainer;

  @NonNull
  public final AspectRatioImageView logo;

  /**
   * Filled in bind by casting rootView, not by a lookup, so it is the same view as getRoot.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final ImageView status;

  /**
   * Private; bind calls it only after every child has been found.
   */
  private ListitemEventsBinding(@NonNull FrameLayout rootView, @NonNull TextView badge,
      @NonNull TextView caption, @NonNull CardView card, @NonNull LinearLayout cardContainer,
      @NonNull AspectRatioImageView logo, @NonNull FrameLayout root, @NonNull ImageView status) {
    this.rootView = rootView;
    this.badge = badge;
    this.caption = caption;
    this.card = card;
    this.cardContainer = cardContainer;
    this.logo = logo;
    this.root = root;
    this.status = status;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemEventsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemEventsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When a parent is given, it only supplies the layout params for the item's root. Attaching
    // here would make inflate return the parent, so bind would receive the wrong view.
    View root = inflater.inflate(R.layout.listitem_events, parent, false);
    // If attachToParent is true, parent must be non-null, or addView is called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemEventsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups stop at the first null, leaving id set to that view's id for the exception below.
    // For example, a missing caption is reported even if status is also absent.
    missingId: {
      id = R.id.badge;
      TextView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.caption;
      TextView caption = ViewBindings.findChildViewById(rootView, id);
      if (caption == null) {
        break missingId;
      }

      id = R.id.card;
      CardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.cardContainer;
      LinearLayout cardContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardContainer == null) {
        break missingId;
      }

      id = R.id.logo;
      AspectRatioImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      // The root's own id cannot be matched by findChildViewById, which searches only below the
      // root. A root that is not a FrameLayout throws ClassCastException here.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.status;
      ImageView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // rootView and root refer to the same FrameLayout.
      return new ListitemEventsBinding((FrameLayout) rootView, badge, caption, card, cardContainer,
          logo, root, status);
    }
    // Names the missing id through its resource name instead of its raw integer value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
