/*
 * Exposes the widgets of the activity_appointmentedit layout as typed fields under a LinearLayout
 * root. inflate creates the tree and calls bind, and bind is the only way to reach the private
 * constructor. bind checks each required child in turn, turns the toolbar view into a
 * ToolbarBinding and builds the instance only when all are present. Otherwise it throws
 * NullPointerException naming the first ID it could not find.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telrerix.eventsential.R;

public final class ActivityAppointmenteditBinding implements ViewBinding {
  /**
   * The root is a LinearLayout, and bind casts the view it receives to that type; the scrollable
   * part is the separate scrollView child below.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton endButton;

  @NonNull
  public final TextView endLabel;

  @NonNull
  public final TextInputEditText location;

  @NonNull
  public final TextInputLayout locationLayout;

  @NonNull
  public final TextInputEditText notes;

  @NonNull
  public final TextInputLayout notesLayout;

  /**
   * A child of the root rather than the root itself, so it is found by ID like the other widgets.
   */
  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final AppCompatButton startButton;

  @NonNull
  public final TextView startLabel;

  @NonNull
  public final TextInputEditText title;

  @NonNull
  public final TextInputLayout titleLayout;

  /**
   * A nested binding built from the view with ID toolbar, giving access to that sub-layout's
   * widgets.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  /**
   * Private so that only bind builds instances, once all twelve children exist.
   */
  private ActivityAppointmenteditBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton endButton, @NonNull TextView endLabel,
      @NonNull TextInputEditText location, @NonNull TextInputLayout locationLayout,
      @NonNull TextInputEditText notes, @NonNull TextInputLayout notesLayout,
      @NonNull ScrollView scrollView, @NonNull AppCompatButton startButton,
      @NonNull TextView startLabel, @NonNull TextInputEditText title,
      @NonNull TextInputLayout titleLayout, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.endButton = endButton;
    this.endLabel = endLabel;
    this.location = location;
    this.locationLayout = locationLayout;
    this.notes = notes;
    this.notesLayout = notesLayout;
    this.scrollView = scrollView;
    this.startButton = startButton;
    this.startLabel = startLabel;
    this.title = title;
    this.titleLayout = titleLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAppointmenteditBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAppointmenteditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is left false so that inflate returns this layout's root, not the parent; a true
    // attachToParent then adds the root explicitly, which needs a non-null parent or throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_appointmentedit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAppointmenteditBinding bind(@NonNull View rootView) {
    // Assigned before every lookup so the failure path can report exactly which ID was missing.
    int id;
    // A failed lookup breaks out of this block to the exception below; success returns from inside
    // it.
    missingId: {
      id = R.id.endButton;
      // findChildViewById yields null when no descendant has the ID. With several widgets missing,
      // only the first in this order is reported.
      AppCompatButton endButton = ViewBindings.findChildViewById(rootView, id);
      if (endButton == null) {
        break missingId;
      }

      id = R.id.endLabel;
      TextView endLabel = ViewBindings.findChildViewById(rootView, id);
      if (endLabel == null) {
        break missingId;
      }

      id = R.id.location;
      TextInputEditText location = ViewBindings.findChildViewById(rootView, id);
      if (location == null) {
        break missingId;
      }

      id = R.id.locationLayout;
      TextInputLayout locationLayout = ViewBindings.findChildViewById(rootView, id);
      if (locationLayout == null) {
        break missingId;
      }

      id = R.id.notes;
      TextInputEditText notes = ViewBindings.findChildViewById(rootView, id);
      if (notes == null) {
        break missingId;
      }

      id = R.id.notesLayout;
      TextInputLayout notesLayout = ViewBindings.findChildViewById(rootView, id);
      if (notesLayout == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.startButton;
      AppCompatButton startButton = ViewBindings.findChildViewById(rootView, id);
      if (startButton == null) {
        break missingId;
      }

      id = R.id.startLabel;
      TextView startLabel = ViewBindings.findChildViewById(rootView, id);
      if (startLabel == null) {
        break missingId;
      }

      id = R.id.title;
      TextInputEditText title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.titleLayout;
      TextInputLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // Any checks on the toolbar's inner widgets belong to ToolbarBinding.bind; here only the
      // toolbar view's presence is tested.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // The cast to LinearLayout throws ClassCastException if the layout's root has another type.
      return new ActivityAppointmenteditBinding((LinearLayout) rootView, endButton, endLabel,
          location, locationLayout, notes, notesLayout, scrollView, startButton, startLabel, title,
          titleLayout, binding_toolbar);
    }
    // For example, a layout lacking notesLayout leaves id at R.id.notesLayout, which resolves to
    // com.telrerix.eventsential:id/notesLayout; this local can share the label's name because
    // labels and variables do not clash.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
