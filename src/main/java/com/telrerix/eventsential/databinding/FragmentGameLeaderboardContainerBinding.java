/*
 * Binds the fragment_game_leaderboard_container view tree into one object of typed final fields: a
 * LinearLayout root holding a header LinearLayout, a ViewPager2, a TabLayout and a sponsor
 * ImageView and TextView. inflate builds the tree and passes its root to bind, which finds each
 * child by id. bind is the only path to the private constructor, so a constructed instance always
 * holds all five views.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.fragment_game_leaderboard_container. bind looks up every non-null field
 * and throws if one is missing.
 */
public final class FragmentGameLeaderboardContainerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final ViewPager2 pager;

  @NonNull
  public final ImageView sponsorImage;

  @NonNull
  public final TextView sponsorText;

  @NonNull
  public final TabLayout tabs;

  private FragmentGameLeaderboardContainerBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout header, @NonNull ViewPager2 pager, @NonNull ImageView sponsorImage,
      @NonNull TextView sponsorText, @NonNull TabLayout tabs) {
    this.rootView = rootView;
    this.header = header;
    this.pager = pager;
    this.sponsorImage = sponsorImage;
    this.sponsorText = sponsorText;
    this.tabs = tabs;
  }

  /**
   * Returns the LinearLayout that bind cast and stored; narrowing the return type spares callers a
   * cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGameLeaderboardContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static FragmentGameLeaderboardContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_game_leaderboard_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so when attachToParent is true and a lookup fails, the exception
    // leaves the root already added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentGameLeaderboardContainerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // Lookups run in field order and stop at the first miss. With both pager and tabs absent,
      // only pager is reported, because tabs is never looked up.
      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.sponsorImage;
      ImageView sponsorImage = ViewBindings.findChildViewById(rootView, id);
      if (sponsorImage == null) {
        break missingId;
      }

      id = R.id.sponsorText;
      TextView sponsorText = ViewBindings.findChildViewById(rootView, id);
      if (sponsorText == null) {
        break missingId;
      }

      id = R.id.tabs;
      // findChildViewById is generic, so a view under R.id.tabs that is not a TabLayout fails with
      // ClassCastException at this assignment rather than reaching the missing-id path.
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      return new FragmentGameLeaderboardContainerBinding((LinearLayout) rootView, header, pager,
          sponsorImage, sponsorText, tabs);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
