/*
 * Binds the fragment_community layout: two images, a button and a text view inside a ScrollView
 * root. Either inflate overload ends in bind, which checks the four ids in the order the fields
 * are declared. bind then returns a fully populated object or throws a NullPointerException naming
 * the first missing id.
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

public final class FragmentCommunityBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView googlePlayBadge;

  @NonNull
  public final AppCompatButton launchIt;

  @NonNull
  public final ImageView memberCentricLogo;

  @NonNull
  public final TextView promoText;

  private FragmentCommunityBinding(@NonNull ScrollView rootView,
      @NonNull ImageView googlePlayBadge, @NonNull AppCompatButton launchIt,
      @NonNull ImageView memberCentricLogo, @NonNull TextView promoText) {
    this.rootView = rootView;
    this.googlePlayBadge = googlePlayBadge;
    this.launchIt = launchIt;
    this.memberCentricLogo = memberCentricLogo;
    this.promoText = promoText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCommunityBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCommunityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false so the inflater returns the layout root rather than the parent; the parent,
    // which must be non-null when attachToParent is true, is joined afterwards.
    View root = inflater.inflate(R.layout.fragment_community, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCommunityBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Checks run in field order; if googlePlayBadge and promoText were both absent, only
      // googlePlayBadge would be named.
      id = R.id.googlePlayBadge;
      ImageView googlePlayBadge = ViewBindings.findChildViewById(rootView, id);
      if (googlePlayBadge == null) {
        break missingId;
      }

      id = R.id.launchIt;
      AppCompatButton launchIt = ViewBindings.findChildViewById(rootView, id);
      if (launchIt == null) {
        break missingId;
      }

      id = R.id.memberCentricLogo;
      ImageView memberCentricLogo = ViewBindings.findChildViewById(rootView, id);
      if (memberCentricLogo == null) {
        break missingId;
      }

      id = R.id.promoText;
      TextView promoText = ViewBindings.findChildViewById(rootView, id);
      if (promoText == null) {
        break missingId;
      }

      // The root must be a ScrollView; any other root type throws ClassCastException after all
      // four lookups succeed.
      return new FragmentCommunityBinding((ScrollView) rootView, googlePlayBadge, launchIt,
          memberCentricLogo, promoText);
    }
    // Looks up the readable name of the id left in id by the failed check and puts it in the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
