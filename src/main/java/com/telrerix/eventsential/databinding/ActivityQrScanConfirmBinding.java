/*
 * Wraps the inflated QR-scan confirm layout in one object whose final fields hand out its views
 * and two included layouts by type. The inflate overloads build the layout and pass its root to
 * bind, which can also be called on an existing root. bind looks up each required id in
 * alphabetical order of id name and delegates the avatar and toolbar includes to AvatarBinding and
 * ToolbarBinding. It builds the object only after every lookup has passed.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

/**
 * Typed views of R.layout.activity_qr_scan_confirm. bind looks up every non-null field and throws
 * if one is missing.
 */
public final class ActivityQrScanConfirmBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Binding of the included avatar layout; its views are reached through its own fields.
   */
  @NonNull
  public final AvatarBinding avatar;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView itemSubtitle1;

  @NonNull
  public final TextView itemSubtitle2;

  @NonNull
  public final TextView itemTitle;

  /**
   * Bound separately from notesLayout, and bind requires both ids, so the layout must keep the two
   * views with their own ids.
   */
  @NonNull
  public final TextInputEditText notes;

  @NonNull
  public final TextView notesHelp;

  @NonNull
  public final TextInputLayout notesLayout;

  @NonNull
  public final AppCompatButton submit;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  /**
   * Binding of the included toolbar layout; its views are reached through its own fields.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  /**
   * Only bind calls this, passing the two include bindings rather than their root views. Five
   * parameters are TextViews, so a swap in bind's argument order still compiles.
   */
  private ActivityQrScanConfirmBinding(@NonNull LinearLayout rootView,
      @NonNull AvatarBinding avatar, @NonNull ImageView icon, @NonNull TextView itemSubtitle1,
      @NonNull TextView itemSubtitle2, @NonNull TextView itemTitle,
      @NonNull TextInputEditText notes, @NonNull TextView notesHelp,
      @NonNull TextInputLayout notesLayout, @NonNull AppCompatButton submit,
      @NonNull TextView subtitle, @NonNull TextView title, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.icon = icon;
    this.itemSubtitle1 = itemSubtitle1;
    this.itemSubtitle2 = itemSubtitle2;
    this.itemTitle = itemTitle;
    this.notes = notes;
    this.notesHelp = notesHelp;
    this.notesLayout = notesLayout;
    this.submit = submit;
    this.subtitle = subtitle;
    this.title = title;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // The covariant override returns LinearLayout instead of View, so callers can treat the root
    // as a LinearLayout without a cast.
    return rootView;
  }

  @NonNull
  public static ActivityQrScanConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attachToParent false gives a root that takes no layout params from any
    // parent and is not added anywhere; the caller must add it to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static ActivityQrScanConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the view, so the addView below is the only
    // attach path and the returned view is the layout's own root.
    View root = inflater.inflate(R.layout.activity_qr_scan_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQrScanConfirmBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // The avatar include comes first, so AvatarBinding.bind runs before any other view is looked
      // up. A failure inside it is thrown from there, which leaves a missing title, for instance,
      // unreported.
      id = R.id.avatar;
      View avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }
      // The included layout is bound by its own class, which checks its own views.
      AvatarBinding binding_avatar = AvatarBinding.bind(avatar);

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.itemSubtitle1;
      TextView itemSubtitle1 = ViewBindings.findChildViewById(rootView, id);
      if (itemSubtitle1 == null) {
        break missingId;
      }

      id = R.id.itemSubtitle2;
      TextView itemSubtitle2 = ViewBindings.findChildViewById(rootView, id);
      if (itemSubtitle2 == null) {
        break missingId;
      }

      id = R.id.itemTitle;
      TextView itemTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemTitle == null) {
        break missingId;
      }

      id = R.id.notes;
      // The inferred type is TextInputEditText, so a plain EditText under this id fails the cast
      // on this line.
      TextInputEditText notes = ViewBindings.findChildViewById(rootView, id);
      if (notes == null) {
        break missingId;
      }

      id = R.id.notesHelp;
      TextView notesHelp = ViewBindings.findChildViewById(rootView, id);
      if (notesHelp == null) {
        break missingId;
      }

      id = R.id.notesLayout;
      TextInputLayout notesLayout = ViewBindings.findChildViewById(rootView, id);
      if (notesLayout == null) {
        break missingId;
      }

      id = R.id.submit;
      AppCompatButton submit = ViewBindings.findChildViewById(rootView, id);
      if (submit == null) {
        break missingId;
      }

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

      id = R.id.toolbar;
      // The toolbar is checked last, so a failure inside ToolbarBinding.bind is reported only when
      // every other required view is present.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The included layout is bound by its own class, which checks its own views.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // Reached only when every lookup succeeded. The cast throws ClassCastException if the given
      // root is not a LinearLayout.
      return new ActivityQrScanConfirmBinding((LinearLayout) rootView, binding_avatar, icon,
          itemSubtitle1, itemSubtitle2, itemTitle, notes, notesHelp, notesLayout, submit, subtitle,
          title, binding_toolbar);
    }
    // The String reuses the label's name, which Java allows because labels have their own
    // namespace. The message carries the full package:type/entry name of the id that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
