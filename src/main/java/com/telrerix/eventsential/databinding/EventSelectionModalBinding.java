/*
 * Wraps the event_selection_modal layout so callers reach its nine named child views through typed
 * final fields instead of repeated lookups. Either inflate overload inflates the layout and hands
 * the root to bind. bind resolves each child by id in a fixed order and builds the object only
 * when every lookup succeeds, and the fields never change after that. getRoot returns the
 * RelativeLayout root, which the layout must have or the cast in bind fails.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

public final class EventSelectionModalBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton close;

  @NonNull
  public final TextView dateAndLocation;

  @NonNull
  public final TextView description;

  @NonNull
  public final LinearLayout footer;

  @NonNull
  public final FrameLayout header;

  @NonNull
  public final ImageView lock;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final AppCompatButton select;

  @NonNull
  public final TextView title;

  private EventSelectionModalBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton close,
      @NonNull TextView dateAndLocation, @NonNull TextView description,
      @NonNull LinearLayout footer, @NonNull FrameLayout header, @NonNull ImageView lock,
      @NonNull ImageView logo, @NonNull AppCompatButton select, @NonNull TextView title) {
    this.rootView = rootView;
    this.close = close;
    this.dateAndLocation = dateAndLocation;
    this.description = description;
    this.footer = footer;
    this.header = header;
    this.lock = lock;
    this.logo = logo;
    this.select = select;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EventSelectionModalBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent container and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EventSelectionModalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the parent supply the root's layout parameters,
    // and the inflater then returns the layout's own root rather than the parent. When
    // attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.event_selection_modal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EventSelectionModalBinding bind(@NonNull View rootView) {
    // id always holds the last id tried, so a failed lookup breaks out with id still pointing at
    // the missing view for the error message.
    int id;
    missingId: {
      // Lookups run in this order and stop at the first miss: if both lock and logo were absent,
      // only lock would be reported.
      id = R.id.close;
      ImageButton close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.dateAndLocation;
      TextView dateAndLocation = ViewBindings.findChildViewById(rootView, id);
      if (dateAndLocation == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.footer;
      LinearLayout footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.header;
      FrameLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.lock;
      ImageView lock = ViewBindings.findChildViewById(rootView, id);
      if (lock == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.select;
      AppCompatButton select = ViewBindings.findChildViewById(rootView, id);
      if (select == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a RelativeLayout, even when
      // every child was found.
      return new EventSelectionModalBinding((RelativeLayout) rootView, close, dateAndLocation,
          description, footer, header, lock, logo, select, title);
    }
    // getResourceName turns the numeric id into a readable name of the form package:id/entry,
    // which the exception message carries.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
