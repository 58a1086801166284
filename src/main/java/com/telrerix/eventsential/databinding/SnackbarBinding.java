/*
 * Binds the snackbar layout, whose LinearLayout root holds a button and a label. Both inflate
 * methods end in bind. bind looks up the two children by ID and throws a NullPointerException
 * naming the first one it cannot find.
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

import com.telrerix.eventsential.R;

public final class SnackbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton button;

  @NonNull
  public final TextView label;

  /**
   * The same object as rootView, exposed under the layout's own ID so callers can style the
   * container directly.
   */
  @NonNull
  public final LinearLayout snackbar;

  private SnackbarBinding(@NonNull LinearLayout rootView, @NonNull AppCompatButton button,
      @NonNull TextView label, @NonNull LinearLayout snackbar) {
    this.rootView = rootView;
    this.button = button;
    this.label = label;
    this.snackbar = snackbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SnackbarBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the view comes back detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SnackbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the returned view is the snackbar root. It is added by
    // hand when requested, which needs a non-null parent.
    View root = inflater.inflate(R.layout.snackbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SnackbarBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.button;
      AppCompatButton button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      // Not looked up, because the root itself carries this ID, so this step cannot fail. The cast
      // throws ClassCastException if the root is not a LinearLayout.
      LinearLayout snackbar = (LinearLayout) rootView;

      return new SnackbarBinding((LinearLayout) rootView, button, label, snackbar);
    }
    // Only button or label can reach this point; id holds whichever of them was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
