/*
 * Wraps an inflated activity_hl_login tree in an object holding its root RelativeLayout and seven
 * required views: two images, a container, two text inputs, a label and a button. The inflate
 * methods build the tree and call bind. bind resolves every id in alphabetical order and
 * constructs the binding only if all are present, otherwise throwing with the first missing id.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

/**
 * Typed views of R.layout.activity_hl_login. bind looks up every non-null field and throws if one
 * is missing.
 */
public final class ActivityHlLoginBinding implements ViewBinding {
  /**
   * The object bind received, narrowed to RelativeLayout; getRoot returns it as is.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView close;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final LinearLayout outerContainer;

  @NonNull
  public final EditText passwordInput;

  @NonNull
  public final TextView rider;

  @NonNull
  public final AppCompatButton submitButton;

  @NonNull
  public final EditText usernameInput;

  /**
   * Parameter order matches the argument list in bind. passwordInput and usernameInput are both
   * EditText, so transposing them would compile yet wire each field to the other input.
   */
  private ActivityHlLoginBinding(@NonNull RelativeLayout rootView, @NonNull ImageView close,
      @NonNull ImageView logo, @NonNull LinearLayout outerContainer,
      @NonNull EditText passwordInput, @NonNull TextView rider,
      @NonNull AppCompatButton submitButton, @NonNull EditText usernameInput) {
    this.rootView = rootView;
    this.close = close;
    this.logo = logo;
    this.outerContainer = outerContainer;
    this.passwordInput = passwordInput;
    this.rider = rider;
    this.submitButton = submitButton;
    this.usernameInput = usernameInput;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHlLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root without parent LayoutParams until a container adds it.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static ActivityHlLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_hl_login, parent, false);
    if (attachToParent) {
      // Attached before bind; a failed bind leaves the view added to parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHlLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // The first absent id in the order close, logo, outerContainer, passwordInput, rider,
      // submitButton, usernameInput is the one reported. If only rider and usernameInput are
      // missing, the message names rider.
      id = R.id.close;
      ImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.outerContainer;
      LinearLayout outerContainer = ViewBindings.findChildViewById(rootView, id);
      if (outerContainer == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      // The assignment casts to EditText, so a view with this id but a different class throws
      // ClassCastException instead of being reported as missing.
      EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.rider;
      TextView rider = ViewBindings.findChildViewById(rootView, id);
      if (rider == null) {
        break missingId;
      }

      id = R.id.submitButton;
      // Typed AppCompatButton, so the layout element must be that class or a subclass of it for
      // the cast to succeed.
      AppCompatButton submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.usernameInput;
      EditText usernameInput = ViewBindings.findChildViewById(rootView, id);
      if (usernameInput == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, or this cast throws ClassCastException after all
      // lookups have already succeeded.
      return new ActivityHlLoginBinding((RelativeLayout) rootView, close, logo, outerContainer,
          passwordInput, rider, submitButton, usernameInput);
    }
    // getResourceName yields the package:type/entry name of the id left in the variable, which
    // keeps the message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
