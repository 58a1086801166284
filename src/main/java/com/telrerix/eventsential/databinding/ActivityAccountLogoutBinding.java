/*
 * Gives the log-out screen typed access to its views: the button1 row with its icon and label, the
 * cancel and export buttons, the deleteAccount check box, the message and title texts, and the
 * branded header. Both inflate overloads end in bind, the only caller of the private constructor.
 * bind either fills all nine fields or throws, so a built instance never holds a null.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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
 * Typed views of R.layout.activity_account_logout. bind looks up every non-null field and throws if
 * one is missing.
 */
public final class ActivityAccountLogoutBinding implements ViewBinding {
  /**
   * Cast from the bound view only once all nine lookups have passed.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout button1;

  @NonNull
  public final ImageView button1Icon;

  @NonNull
  public final TextView button1Label;

  /**
   * Typed as AppCompatButton, so the view under R.id.cancel must be that class or a subclass, or
   * bind throws ClassCastException.
   */
  @NonNull
  public final AppCompatButton cancel;

  /**
   * Typed as CheckBox; bind throws ClassCastException if the view under this id is another class.
   */
  @NonNull
  public final CheckBox deleteAccount;

  @NonNull
  public final AppCompatButton export;

  /**
   * Binding of the included header_branded layout; its views are reached through its own fields.
   */
  @NonNull
  public final HeaderBrandedBinding header;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView title;

  private ActivityAccountLogoutBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout button1, @NonNull ImageView button1Icon,
      @NonNull TextView button1Label, @NonNull AppCompatButton cancel,
      @NonNull CheckBox deleteAccount, @NonNull AppCompatButton export,
      @NonNull HeaderBrandedBinding header, @NonNull TextView message, @NonNull TextView title) {
    this.rootView = rootView;
    this.button1 = button1;
    this.button1Icon = button1Icon;
    this.button1Label = button1Label;
    this.cancel = cancel;
    this.deleteAccount = deleteAccount;
    this.export = export;
    this.header = header;
    this.message = message;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccountLogoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and false, so the root is not attached anywhere.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static ActivityAccountLogoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_account_logout, parent, false);
    if (attachToParent) {
      // Added before bind runs, so a bind failure still leaves the view in parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountLogoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // Lookups follow field order and stop at the first miss; only that id reaches the message
      // below.
      id = R.id.button1;
      RelativeLayout button1 = ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      id = R.id.button1Icon;
      ImageView button1Icon = ViewBindings.findChildViewById(rootView, id);
      if (button1Icon == null) {
        break missingId;
      }

      id = R.id.button1Label;
      TextView button1Label = ViewBindings.findChildViewById(rootView, id);
      if (button1Label == null) {
        break missingId;
      }

      id = R.id.cancel;
      AppCompatButton cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.deleteAccount;
      CheckBox deleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (deleteAccount == null) {
        break missingId;
      }

      id = R.id.export;
      AppCompatButton export = ViewBindings.findChildViewById(rootView, id);
      if (export == null) {
        break missingId;
      }

      id = R.id.header;
      // Fetched as a plain View because the included layout's own binding class takes its root.
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // The included layout is bound by its own class, which checks its own views.
      HeaderBrandedBinding binding_header = HeaderBrandedBinding.bind(header);

      // Reached only after the header binding is built; if message is missing, that binding is
      // dropped along with the failed bind.
      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // binding_header goes in, not the raw header view, so callers reach the header's widgets
      // through the header field.
      return new ActivityAccountLogoutBinding((LinearLayout) rootView, button1, button1Icon,
          button1Label, cancel, deleteAccount, export, binding_header, message, title);
    }
    // For a missing title this yields com.telrerix.eventsential:id/title, giving "Missing required
    // view with ID: com.telrerix.eventsential:id/title".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
