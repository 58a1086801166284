/*
 * Binds the fatal error layout: a header with a product logo and title, body text in a container,
 * and a footer with an OK button. inflate creates the layout and passes it to bind. bind looks up
 * the seven child views in turn and throws, naming the first missing id, before any instance is
 * built.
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
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

public final class ActivityErrorFatalBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView body;

  @NonNull
  public final LinearLayout bodyTextContainer;

  /**
   * Typed as RelativeLayout, so bind's lookup must find a view of that type under this id.
   */
  @NonNull
  public final RelativeLayout footer;

  @NonNull
  public final RelativeLayout header;

  @NonNull
  public final AppCompatButton okButton;

  @NonNull
  public final ImageView productLogo;

  @NonNull
  public final TextView title;

  private ActivityErrorFatalBinding(@NonNull RelativeLayout rootView, @NonNull TextView body,
      @NonNull LinearLayout bodyTextContainer, @NonNull RelativeLayout footer,
      @NonNull RelativeLayout header, @NonNull AppCompatButton okButton,
      @NonNull ImageView productLogo, @NonNull TextView title) {
    this.rootView = rootView;
    this.body = body;
    this.bodyTextContainer = bodyTextContainer;
    this.footer = footer;
    this.header = header;
    this.okButton = okButton;
    this.productLogo = productLogo;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityErrorFatalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only shapes the root's layout params; attaching happens afterwards through addView,
   * which needs a non-null parent when attachToParent is true.
   */
  @NonNull
  public static ActivityErrorFatalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_error_fatal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityErrorFatalBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Setting id before each lookup leaves it holding the missing view's id after a break. If body
    // is present but bodyTextContainer is absent, the exception names bodyTextContainer and the
    // remaining five lookups never run.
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
      RelativeLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.okButton;
      AppCompatButton okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.productLogo;
      ImageView productLogo = ViewBindings.findChildViewById(rootView, id);
      if (productLogo == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, or this cast throws ClassCastException.
      return new ActivityErrorFatalBinding((RelativeLayout) rootView, body, bodyTextContainer,
          footer, header, okButton, productLogo, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
