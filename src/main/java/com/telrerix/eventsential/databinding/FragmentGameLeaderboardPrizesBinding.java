/*
 * Binds the fragment_game_leaderboard_prizes view tree, a LinearLayout root with a heading
 * TextView and a WebView, into an object of typed final fields. Both inflate overloads end in
 * bind, which looks up the two children by id and alone calls the private constructor.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.fragment_game_leaderboard_prizes. bind looks up every non-null field and
 * throws if one is missing.
 */
public final class FragmentGameLeaderboardPrizesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView prizesHeading;

  @NonNull
  public final WebView rulesWebView;

  private FragmentGameLeaderboardPrizesBinding(@NonNull LinearLayout rootView,
      @NonNull TextView prizesHeading, @NonNull WebView rulesWebView) {
    this.rootView = rootView;
    this.prizesHeading = prizesHeading;
    this.rulesWebView = rulesWebView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Uses a null parent and no attach, so the returned root gets no LayoutParams from a parent
   * until the caller adds it.
   */
  @NonNull
  public static FragmentGameLeaderboardPrizesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static FragmentGameLeaderboardPrizesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_game_leaderboard_prizes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGameLeaderboardPrizesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // If rootView is not a ViewGroup, findChildViewById has no children to search and returns
      // null. The first lookup then fails and the error names prizesHeading.
      id = R.id.prizesHeading;
      TextView prizesHeading = ViewBindings.findChildViewById(rootView, id);
      if (prizesHeading == null) {
        break missingId;
      }

      id = R.id.rulesWebView;
      WebView rulesWebView = ViewBindings.findChildViewById(rootView, id);
      if (rulesWebView == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here, after both children were found.
      return new FragmentGameLeaderboardPrizesBinding((LinearLayout) rootView, prizesHeading,
          rulesWebView);
    }
    // getResourceName turns the int id into a readable name of the form package:id/rulesWebView
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
