/*
 * Gives typed access to the promoted dashboard card's views: a card container, its title, an inner
 * container, and image and text content. inflate creates the tree with a FrameLayout root and
 * passes it to bind. bind resolves the five ids in a fixed order and builds the instance only when
 * all of them are present. The root cast happens last.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.dashboard_card_promoted. bind looks up every non-null field and throws if
 * one is missing.
 */
public final class DashboardCardPromotedBinding implements ViewBinding {
  /**
   * getRoot returns this as a FrameLayout; it is the same view bind received.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout card;

  @NonNull
  public final TextView cardTitle;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final ImageView imageContent;

  @NonNull
  public final TextView textContent;

  /**
   * Reached only from bind, after every argument has been checked against null.
   */
  private DashboardCardPromotedBinding(@NonNull FrameLayout rootView, @NonNull RelativeLayout card,
      @NonNull TextView cardTitle, @NonNull LinearLayout container, @NonNull ImageView imageContent,
      @NonNull TextView textContent) {
    this.rootView = rootView;
    this.card = card;
    this.cardTitle = cardTitle;
    this.container = container;
    this.imageContent = imageContent;
    this.textContent = textContent;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no LayoutParams from its XML attributes; adding it later without
   * params gives it the container's default params.
   */
  @NonNull
  public static DashboardCardPromotedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static DashboardCardPromotedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to the branch below, so the inflater always returns the FrameLayout root
    // that bind casts.
    View root = inflater.inflate(R.layout.dashboard_card_promoted, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks card, cardTitle, container, imageContent and textContent in that order; if both
   * cardTitle and textContent were absent, the exception would name only cardTitle.
   */
  @NonNull
  public static DashboardCardPromotedBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      id = R.id.card;
      RelativeLayout card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.cardTitle;
      TextView cardTitle = ViewBindings.findChildViewById(rootView, id);
      if (cardTitle == null) {
        break missingId;
      }

      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.imageContent;
      // If a view with this id is not an ImageView, the typed assignment throws
      // ClassCastException, not the missing-id error.
      ImageView imageContent = ViewBindings.findChildViewById(rootView, id);
      if (imageContent == null) {
        break missingId;
      }

      id = R.id.textContent;
      TextView textContent = ViewBindings.findChildViewById(rootView, id);
      if (textContent == null) {
        break missingId;
      }

      // A root that is not a FrameLayout is caught only here, after all five lookups pass.
      return new DashboardCardPromotedBinding((FrameLayout) rootView, card, cardTitle, container,
          imageContent, textContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
