/*
 * Binds the dialog_logout_with_notes_confirm layout, exposing its cancel and logOutAndDelete
 * buttons. inflate creates the tree from the layout and passes the root to bind, which finds both
 * buttons by ID and builds the binding, or throws NullPointerException naming the absent ID.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

public final class DialogLogoutWithNotesConfirmBinding implements ViewBinding {
  /**
   * The dialog's FrameLayout root, returned unchanged by getRoot().
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatButton cancel;

  @NonNull
  public final AppCompatButton logOutAndDelete;

  private DialogLogoutWithNotesConfirmBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatButton cancel, @NonNull AppCompatButton logOutAndDelete) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.logOutAndDelete = logOutAndDelete;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLogoutWithNotesConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLogoutWithNotesConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root; with attachToParent true,
    // parent must not be null.
    View root = inflater.inflate(R.layout.dialog_logout_with_notes_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLogoutWithNotesConfirmBinding bind(@NonNull View rootView) {
    int id;
    // Looks up cancel first, then logOutAndDelete; id keeps the last ID tried so the failure path
    // can report it.
    missingId: {
      id = R.id.cancel;
      AppCompatButton cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.logOutAndDelete;
      AppCompatButton logOutAndDelete = ViewBindings.findChildViewById(rootView, id);
      if (logOutAndDelete == null) {
        break missingId;
      }

      // Reached only when both lookups succeeded, so the constructor never receives null.
      return new DialogLogoutWithNotesConfirmBinding((FrameLayout) rootView, cancel,
          logOutAndDelete);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
