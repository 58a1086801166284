/*
 * Wraps the magic-link verify screen's RelativeLayout root so it can be used as a ViewBinding.
 * Both inflate overloads end in bind, which looks up no children and only casts the root.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telrerix.eventsential.R;

/**
 * Binding for R.layout.activity_account_login_magiclink_verify. The layout has no views with ids,
 * so only the root is held.
 */
public final class ActivityAccountLoginMagiclinkVerifyBinding implements ViewBinding {
  /**
   * Cast from the view given to bind; it is the only state the binding keeps.
   */
  @NonNull
  private final RelativeLayout rootView;

  private ActivityAccountLoginMagiclinkVerifyBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccountLoginMagiclinkVerifyBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Detached inflation: the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static ActivityAccountLoginMagiclinkVerifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_account_login_magiclink_verify, parent, false);
    if (attachToParent) {
      // The view is added before bind runs, so the parent still holds it if bind then throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountLoginMagiclinkVerifyBinding bind(@NonNull View rootView) {
    // No lookup would dereference rootView, so a null root is rejected here.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child is looked up, so any RelativeLayout or subclass binds, and any other view throws
    // ClassCastException.
    return new ActivityAccountLoginMagiclinkVerifyBinding((RelativeLayout) rootView);
  }
}
