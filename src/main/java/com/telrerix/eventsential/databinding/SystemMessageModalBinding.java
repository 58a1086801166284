/*
 * Binds the system_message_modal layout, whose RelativeLayout root holds a title, a body text
 * inside a container, a rider text, a footer with an OK button, and a branded header. The header
 * is itself wrapped in a HeaderBrandedBinding so its own children are typed too. Both inflate
 * methods end in bind. bind constructs the object only when every required child exists, and
 * otherwise throws a NullPointerException naming the first missing ID.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

public final class SystemMessageModalBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView body;

  @NonNull
  public final LinearLayout bodyTextContainer;

  @NonNull
  public final RelativeLayout footer;

  /**
   * A nested binding rather than a view, so header children are accessed as header's fields.
   */
  @NonNull
  public final HeaderBrandedBinding header;

  @NonNull
  public final AppCompatButton okButton;

  @NonNull
  public final TextView rider;

  @NonNull
  public final TextView title;

  private SystemMessageModalBinding(@NonNull RelativeLayout rootView, @NonNull TextView body,
      @NonNull LinearLayout bodyTextContainer, @NonNull RelativeLayout footer,
      @NonNull HeaderBrandedBinding header, @NonNull AppCompatButton okButton,
      @NonNull TextView rider, @NonNull TextView title) {
    this.rootView = rootView;
    this.body = body;
    this.bodyTextContainer = bodyTextContainer;
    this.footer = footer;
    this.header = header;
    this.okButton = okButton;
    this.rider = rider;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SystemMessageModalBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the modal root stays detached and gets no container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SystemMessageModalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view the modal root needed by bind. Attaching happens
    // afterwards, and it fails in addView if parent is null.
    View root = inflater.inflate(R.layout.system_message_modal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SystemMessageModalBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Before each lookup, id is set to the ID being searched, so on a break it still names the
    // view that was not found.
    missingId: {
      id = R.id.body;
      TextView body = ViewBindings.findChildViewById(rootView, id);
      if (body == null) {
        break missingId;
      }

      id = R.id.bodyTextContainer;
      LinearLayout bodyTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (bodyTextContainer == null) {
        break missingId;
      }

      id = R.id.footer;
      RelativeLayout footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // Done only after the null check, so HeaderBrandedBinding.bind always receives the found
      // header view.
      HeaderBrandedBinding binding_header = HeaderBrandedBinding.bind(header);

      id = R.id.okButton;
      AppCompatButton okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.rider;
      TextView rider = ViewBindings.findChildViewById(rootView, id);
      if (rider == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless rootView is a RelativeLayout.
      return new SystemMessageModalBinding((RelativeLayout) rootView, body, bodyTextContainer,
          footer, binding_header, okButton, rider, title);
    }
    // Example: if the layout lacks rider, the first five lookups pass, id is R.id.rider, and the
    // message ends with its resource name, entry id/rider.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
