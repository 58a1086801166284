/*
 * Binds the dialog_share_format layout: two buttons, a divider, two example texts and a message,
 * all inside a FrameLayout root. inflate turns the layout into views and calls bind on the root.
 * bind finds the six children by ID in a fixed order, returning a binding only when all are
 * present and throwing with the first missing ID otherwise. The fields are final, so a binding
 * always refers to the same view objects it was built with.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

public final class DialogShareFormatBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatButton buttonFormatted;

  @NonNull
  public final AppCompatButton buttonPlaintext;

  /**
   * Typed as plain View, so the layout may use any view class with this ID.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final TextView exampleFormatted;

  @NonNull
  public final TextView examplePlaintext;

  @NonNull
  public final TextView message;

  private DialogShareFormatBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatButton buttonFormatted, @NonNull AppCompatButton buttonPlaintext,
      @NonNull View divider, @NonNull TextView exampleFormatted, @NonNull TextView examplePlaintext,
      @NonNull TextView message) {
    this.rootView = rootView;
    this.buttonFormatted = buttonFormatted;
    this.buttonPlaintext = buttonPlaintext;
    this.divider = divider;
    this.exampleFormatted = exampleFormatted;
    this.examplePlaintext = examplePlaintext;
    this.message = message;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogShareFormatBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching; the result is detached until the caller
    // adds getRoot().
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogShareFormatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so inflate yields the layout root for bind; parent, if
    // given, only supplies layout params, and attachToParent with a null parent makes addView
    // throw.
    View root = inflater.inflate(R.layout.dialog_share_format, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogShareFormatBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order is buttonFormatted, buttonPlaintext, divider, exampleFormatted,
    // examplePlaintext, message; the block is left at the first null with id still set to that
    // view's ID.
    missingId: {
      id = R.id.buttonFormatted;
      AppCompatButton buttonFormatted = ViewBindings.findChildViewById(rootView, id);
      if (buttonFormatted == null) {
        break missingId;
      }

      id = R.id.buttonPlaintext;
      AppCompatButton buttonPlaintext = ViewBindings.findChildViewById(rootView, id);
      if (buttonPlaintext == null) {
        break missingId;
      }

      id = R.id.divider;
      // Because the target type is View, this lookup fails only when the ID is absent, never on
      // the child's class.
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.exampleFormatted;
      // The result is assigned to TextView, so a child with this ID but another class throws
      // ClassCastException here rather than producing null.
      TextView exampleFormatted = ViewBindings.findChildViewById(rootView, id);
      if (exampleFormatted == null) {
        break missingId;
      }

      id = R.id.examplePlaintext;
      TextView examplePlaintext = ViewBindings.findChildViewById(rootView, id);
      if (examplePlaintext == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      // All six children were found, so the binding is complete; the cast still requires the root
      // to be a FrameLayout.
      return new DialogShareFormatBinding((FrameLayout) rootView, buttonFormatted, buttonPlaintext,
          divider, exampleFormatted, examplePlaintext, message);
    }
    // Converts the failing ID to its package:type/entry name, e.g.
    // com.telrerix.eventsential:id/message, for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
