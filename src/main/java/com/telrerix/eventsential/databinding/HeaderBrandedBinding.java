/*
 * Holds typed references to a header layout with a close image and a logo image under a
 * RelativeLayout root. inflate inflates R.layout.header_branded and passes the root to bind. bind
 * looks up both images among the root's children and throws naming the first id it cannot find.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.header_branded. bind looks up every non-null field and throws if one is
 * missing.
 */
public final class HeaderBrandedBinding implements ViewBinding {
  /**
   * Same object as header, since bind passes the cast root for both.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView close;

  /**
   * The root view itself.
   */
  @NonNull
  public final RelativeLayout header;

  @NonNull
  public final ImageView logo;

  private HeaderBrandedBinding(@NonNull RelativeLayout rootView, @NonNull ImageView close,
      @NonNull RelativeLayout header, @NonNull ImageView logo) {
    this.rootView = rootView;
    this.close = close;
    this.header = header;
    this.logo = logo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HeaderBrandedBinding inflate(@NonNull LayoutInflater inflater) {
    // false keeps the null parent from reaching addView.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static HeaderBrandedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.header_branded, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HeaderBrandedBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // If close is missing, logo is never checked, and only close is reported.
      id = R.id.close;
      ImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      // header is the root itself, so it is not looked up.
      RelativeLayout header = (RelativeLayout) rootView;

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout here as well as in the header step above, so a wrong
      // root class fails at that earlier cast, after close has already been checked.
      return new HeaderBrandedBinding((RelativeLayout) rootView, close, header, logo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
