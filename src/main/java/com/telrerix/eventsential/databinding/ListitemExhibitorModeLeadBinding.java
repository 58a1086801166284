/*
 * Holds typed references to the views of one lead list item under a LinearLayout root, such as
 * texts for name, title, company and timestamp, a pending label, an upload-status image, and
 * several plain spacer and background views. inflate inflates
 * R.layout.listitem_exhibitor_mode_lead, optionally adds it to a parent, and passes the root to
 * bind. bind looks up all twelve ids in a fixed order and either builds an instance with every
 * field set or throws naming the first id it could not find. Fields are final and are never looked
 * up again after bind.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.listitem_exhibitor_mode_lead. bind looks up every non-null field and
 * throws if one is missing.
 */
public final class ListitemExhibitorModeLeadBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the given root to LinearLayout, so another root class throws
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as plain View, so any view class under this id passes bind; the same holds for
   * backgroundTop, divider and topPadding.
   */
  @NonNull
  public final View backgroundBottom;

  @NonNull
  public final View backgroundTop;

  @NonNull
  public final TextView company;

  /**
   * Must be a RelativeLayout or a subclass, or the lookup in bind throws ClassCastException.
   */
  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final ImageView disclosure;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView pendingLabel;

  @NonNull
  public final TextView timestamp;

  @NonNull
  public final TextView title;

  @NonNull
  public final View topPadding;

  @NonNull
  public final ImageView uploadStatus;

  /**
   * Only bind calls this. Several parameters share a type, the four Views and five TextViews, so a
   * reordered call still compiles but swaps views; the order must match the call in bind.
   */
  private ListitemExhibitorModeLeadBinding(@NonNull LinearLayout rootView,
      @NonNull View backgroundBottom, @NonNull View backgroundTop, @NonNull TextView company,
      @NonNull RelativeLayout container, @NonNull ImageView disclosure, @NonNull View divider,
      @NonNull TextView name, @NonNull TextView pendingLabel, @NonNull TextView timestamp,
      @NonNull TextView title, @NonNull View topPadding, @NonNull ImageView uploadStatus) {
    this.rootView = rootView;
    this.backgroundBottom = backgroundBottom;
    this.backgroundTop = backgroundTop;
    this.company = company;
    this.container = container;
    this.disclosure = disclosure;
    this.divider = divider;
    this.name = name;
    this.pendingLabel = pendingLabel;
    this.timestamp = timestamp;
    this.title = title;
    this.topPadding = topPadding;
    this.uploadStatus = uploadStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemExhibitorModeLeadBinding inflate(@NonNull LayoutInflater inflater) {
    // false keeps the null parent from reaching addView.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static ListitemExhibitorModeLeadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed so the parent only supplies LayoutParams; adding, if any, happens
    // once through addView below.
    View root = inflater.inflate(R.layout.listitem_exhibitor_mode_lead, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true. The view is added before bind runs,
      // so a failed lookup leaves it already attached.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemExhibitorModeLeadBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // A View lookup never fails on type, only on absence, so for this id only a missing view
      // stops bind.
      id = R.id.backgroundBottom;
      View backgroundBottom = ViewBindings.findChildViewById(rootView, id);
      if (backgroundBottom == null) {
        break missingId;
      }

      id = R.id.backgroundTop;
      View backgroundTop = ViewBindings.findChildViewById(rootView, id);
      if (backgroundTop == null) {
        break missingId;
      }

      id = R.id.company;
      TextView company = ViewBindings.findChildViewById(rootView, id);
      if (company == null) {
        break missingId;
      }

      id = R.id.container;
      RelativeLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.disclosure;
      ImageView disclosure = ViewBindings.findChildViewById(rootView, id);
      if (disclosure == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // Worked case: if name is absent, the break leaves id equal to R.id.name, and the message
      // ends with the resource name in package:type/entry form, ending in id/name.
      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.pendingLabel;
      TextView pendingLabel = ViewBindings.findChildViewById(rootView, id);
      if (pendingLabel == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.topPadding;
      View topPadding = ViewBindings.findChildViewById(rootView, id);
      if (topPadding == null) {
        break missingId;
      }

      // Last lookup; passing it means every field can be filled.
      id = R.id.uploadStatus;
      ImageView uploadStatus = ViewBindings.findChildViewById(rootView, id);
      if (uploadStatus == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded, so every argument is non-null.
      return new ListitemExhibitorModeLeadBinding((LinearLayout) rootView, backgroundBottom,
          backgroundTop, company, container, disclosure, divider, name, pendingLabel, timestamp,
          title, topPadding, uploadStatus);
    }
    // id still holds the value set just before the failed lookup, so the name reported is the
    // missing view's.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
