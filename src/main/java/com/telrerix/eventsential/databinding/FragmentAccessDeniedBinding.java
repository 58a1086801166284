/*
 * Binds the fragment_access_denied layout: two text views, the lock image and a ScrollView, all
 * under a LinearLayout root. inflate creates the view tree, and bind checks each id in turn. As a
 * result, a returned object always has all four children set.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

public final class FragmentAccessDeniedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView largeText;

  @NonNull
  public final ImageView lock;

  @NonNull
  public final TextView smallText;

  @NonNull
  public final ScrollView smallTextScrollView;

  private FragmentAccessDeniedBinding(@NonNull LinearLayout rootView,
      @NonNull TextView largeText, @NonNull ImageView lock, @NonNull TextView smallText,
      @NonNull ScrollView smallTextScrollView) {
    this.rootView = rootView;
    this.largeText = largeText;
    this.lock = lock;
    this.smallText = smallText;
    this.smallTextScrollView = smallTextScrollView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAccessDeniedBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAccessDeniedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_access_denied, parent, false);
    // Attachment is done here rather than by the inflater so that root is the layout's own root
    // view, which is what bind expects. parent must be non-null when this flag is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAccessDeniedBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The order of checks decides which id is reported when several are missing; largeText is
      // tried first.
      id = R.id.largeText;
      TextView largeText = ViewBindings.findChildViewById(rootView, id);
      if (largeText == null) {
        break missingId;
      }

      id = R.id.lock;
      ImageView lock = ViewBindings.findChildViewById(rootView, id);
      if (lock == null) {
        break missingId;
      }

      id = R.id.smallText;
      TextView smallText = ViewBindings.findChildViewById(rootView, id);
      if (smallText == null) {
        break missingId;
      }

      id = R.id.smallTextScrollView;
      ScrollView smallTextScrollView = ViewBindings.findChildViewById(rootView, id);
      if (smallTextScrollView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout whose root has another type fails here with
      // ClassCastException.
      return new FragmentAccessDeniedBinding((LinearLayout) rootView, largeText, lock, smallText,
          smallTextScrollView);
    }
    // Reports the failed id by name; for example, when only the smallText lookup returns null, the
    // message names id/smallText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
