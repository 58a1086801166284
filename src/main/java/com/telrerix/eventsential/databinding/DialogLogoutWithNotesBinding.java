/*
 * Binds the dialog_logout_with_notes layout, a FrameLayout holding three required buttons: cancel,
 * export and logOutAndDelete. Both inflate overloads end in bind, which is also the entry point
 * for a view tree built elsewhere. bind returns only a fully populated binding, so every button
 * field is non-null once construction succeeds.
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

public final class DialogLogoutWithNotesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatButton cancel;

  @NonNull
  public final AppCompatButton export;

  @NonNull
  public final AppCompatButton logOutAndDelete;

  private DialogLogoutWithNotesBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatButton cancel, @NonNull AppCompatButton export,
      @NonNull AppCompatButton logOutAndDelete) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.export = export;
    this.logOutAndDelete = logOutAndDelete;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLogoutWithNotesBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating with no parent and no attachment; the caller adds getRoot() to a
    // container later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLogoutWithNotesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached during inflation itself, so bind always receives the layout root;
    // adding to parent happens separately and needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_logout_with_notes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLogoutWithNotesBinding bind(@NonNull View rootView) {
    int id;
    // The search runs cancel, export, then logOutAndDelete, and stops at the first absent one, so
    // the error names at most one ID even when several are missing.
    missingId: {
      id = R.id.cancel;
      AppCompatButton cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.export;
      AppCompatButton export = ViewBindings.findChildViewById(rootView, id);
      if (export == null) {
        break missingId;
      }

      id = R.id.logOutAndDelete;
      AppCompatButton logOutAndDelete = ViewBindings.findChildViewById(rootView, id);
      if (logOutAndDelete == null) {
        break missingId;
      }

      // The cast needs a FrameLayout root; any other root class throws ClassCastException here,
      // after every button has already been found.
      return new DialogLogoutWithNotesBinding((FrameLayout) rootView, cancel, export,
          logOutAndDelete);
    }
    // id still holds the ID that failed, and getResourceName turns it into text such as
    // com.telrerix.eventsential:id/export for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
