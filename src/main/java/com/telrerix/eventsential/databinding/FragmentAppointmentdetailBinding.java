/*
 * Binds the fragment_appointmentdetail layout, whose ScrollView root holds two buttons and three
 * text views. inflate builds the view tree and passes its root to bind. bind looks up five
 * children by id and exposes the root a second time as scrollView, so getRoot and scrollView are
 * the same object.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

public final class FragmentAppointmentdetailBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final AppCompatButton delete;

  @NonNull
  public final AppCompatButton edit;

  @NonNull
  public final TextView notes;

  /**
   * Set from the root itself in bind, not from a child lookup.
   */
  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private FragmentAppointmentdetailBinding(@NonNull ScrollView rootView,
      @NonNull AppCompatButton delete, @NonNull AppCompatButton edit, @NonNull TextView notes,
      @NonNull ScrollView scrollView, @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.delete = delete;
    this.edit = edit;
    this.notes = notes;
    this.scrollView = scrollView;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAppointmentdetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAppointmentdetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the layout's own root for bind, and the parent only
    // lends layout parameters. With attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.fragment_appointmentdetail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAppointmentdetailBinding bind(@NonNull View rootView) {
    int id;
    // A missed lookup jumps past the return to the error code, with id still naming the view that
    // was not found.
    missingId: {
      id = R.id.delete;
      AppCompatButton delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.edit;
      AppCompatButton edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      id = R.id.notes;
      TextView notes = ViewBindings.findChildViewById(rootView, id);
      if (notes == null) {
        break missingId;
      }

      // No lookup here: the root is cast directly, so this step can fail only with
      // ClassCastException, never with the missing-id error. It runs before subtitle and title are
      // checked.
      ScrollView scrollView = (ScrollView) rootView;

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new FragmentAppointmentdetailBinding((ScrollView) rootView, delete, edit, notes,
          scrollView, subtitle, title);
    }
    // Converts the failed id into its resource name; for example, a missing notes view produces a
    // message ending in id/notes.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
