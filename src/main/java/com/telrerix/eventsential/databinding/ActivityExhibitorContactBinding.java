/*
 * Exposes the views of the activity_exhibitor_contact layout as typed final fields: instructions
 * text, a message input with its TextInputLayout, send and cancel buttons, and a nested toolbar.
 * inflate builds the layout and passes its root to bind. bind finds each child by id, wraps the
 * toolbar in its own binding and throws on the first missing view, so no field of a returned
 * object is null.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telrerix.eventsential.R;

public final class ActivityExhibitorContactBinding implements ViewBinding {
  /**
   * The root is a LinearLayout; bind casts to that type, so the layout's top element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton cancel;

  @NonNull
  public final TextView instructions;

  /**
   * The text field and its TextInputLayout wrapper are held as two separate fields, each found by
   * its own id in bind.
   */
  @NonNull
  public final TextInputEditText message;

  @NonNull
  public final TextInputLayout messageLayout;

  @NonNull
  public final AppCompatButton send;

  @NonNull
  public final ToolbarBinding toolbar;

  private ActivityExhibitorContactBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton cancel, @NonNull TextView instructions,
      @NonNull TextInputEditText message, @NonNull TextInputLayout messageLayout,
      @NonNull AppCompatButton send, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.instructions = instructions;
    this.message = message;
    this.messageLayout = messageLayout;
    this.send = send;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityExhibitorContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExhibitorContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so the view it returns is always this layout's root. Attaching
    // is done just below and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_exhibitor_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExhibitorContactBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before each search so that, after a break, it identifies the view that was
    // missing.
    missingId: {
      id = R.id.cancel;
      AppCompatButton cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.instructions;
      TextView instructions = ViewBindings.findChildViewById(rootView, id);
      if (instructions == null) {
        break missingId;
      }

      id = R.id.message;
      TextInputEditText message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.messageLayout;
      TextInputLayout messageLayout = ViewBindings.findChildViewById(rootView, id);
      if (messageLayout == null) {
        break missingId;
      }

      id = R.id.send;
      AppCompatButton send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The toolbar binding is built only after its view has passed the null check, and it
      // receives just that subtree.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // A root of any type other than LinearLayout makes this cast throw ClassCastException.
      return new ActivityExhibitorContactBinding((LinearLayout) rootView, cancel, instructions,
          message, messageLayout, send, binding_toolbar);
    }
    // getResourceName gives the full name, such as package:id/send when the send button is absent,
    // and the failed lookup is reported as a NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
