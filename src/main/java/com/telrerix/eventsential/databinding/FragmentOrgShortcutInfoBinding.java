/*
 * Gives callers the org shortcut info layout's ScrollView root and its body text, image and
 * createShortcut button as typed final fields. inflate builds the tree and hands it to bind, which
 * resolves the three views in order and constructs an instance only when all are found. bind alone
 * can wrap a tree inflated by other means.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.fragment_org_shortcut_info. bind looks up every non-null field and throws
 * if one is missing.
 */
public final class FragmentOrgShortcutInfoBinding implements ViewBinding {
  /**
   * Returned by getRoot. The cast to ScrollView happens only in the constructor call, after all
   * three lookups succeed.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView body;

  /**
   * An element under this id that is not an AppCompatButton or a subclass is found but fails the
   * assignment in bind with ClassCastException, not with the NullPointerException used for missing
   * views.
   */
  @NonNull
  public final AppCompatButton createShortcut;

  @NonNull
  public final ImageView image;

  private FragmentOrgShortcutInfoBinding(@NonNull ScrollView rootView, @NonNull TextView body,
      @NonNull AppCompatButton createShortcut, @NonNull ImageView image) {
    this.rootView = rootView;
    this.body = body;
    this.createShortcut = createShortcut;
    this.image = image;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOrgShortcutInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root detached and drops its layout_ attributes, which need a parent
    // to become LayoutParams.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static FragmentOrgShortcutInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_org_shortcut_info, parent, false);
    // The root is added before bind runs, so if bind throws for a missing view the root stays in
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOrgShortcutInfoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      id = R.id.body;
      TextView body = ViewBindings.findChildViewById(rootView, id);
      if (body == null) {
        // A failed lookup skips all later ones: with body missing, createShortcut and image are
        // never searched.
        break missingId;
      }

      id = R.id.createShortcut;
      AppCompatButton createShortcut = ViewBindings.findChildViewById(rootView, id);
      if (createShortcut == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      return new FragmentOrgShortcutInfoBinding((ScrollView) rootView, body, createShortcut, image);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
