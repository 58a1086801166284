/*
 * Binds the dashboard_card_tweet layout to one typed field per required child view. inflate builds
 * the view tree and always ends by handing its root to bind. bind looks up the title, container,
 * loading bar and tweet stub by ID, then either returns a binding holding all four or throws an
 * exception that names the missing ID. Callers change the views through the fields and place
 * getRoot() into their hierarchy.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

public final class DashboardCardTweetBinding implements ViewBinding {
  /**
   * bind casts the root to FrameLayout, so a layout whose root is another class fails there with
   * ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView cardTitle;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final FrameLayout tweetStub;

  private DashboardCardTweetBinding(@NonNull FrameLayout rootView, @NonNull TextView cardTitle,
      @NonNull LinearLayout container, @NonNull ProgressBar loading,
      @NonNull FrameLayout tweetStub) {
    this.rootView = rootView;
    this.cardTitle = cardTitle;
    this.container = container;
    this.loading = loading;
    this.tweetStub = tweetStub;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DashboardCardTweetBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and false, so the root gets no parent layout params and the caller must
    // attach getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DashboardCardTweetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that inflate returns the layout root, which bind needs;
    // parent only lends its layout params. When attachToParent is true, parent must be non-null or
    // addView throws.
    View root = inflater.inflate(R.layout.dashboard_card_tweet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DashboardCardTweetBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before searching, so a break leaves id on the first missing
    // view in this order; if container and loading are both absent, only container is reported.
    missingId: {
      id = R.id.cardTitle;
      TextView cardTitle = ViewBindings.findChildViewById(rootView, id);
      if (cardTitle == null) {
        break missingId;
      }

      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.tweetStub;
      FrameLayout tweetStub = ViewBindings.findChildViewById(rootView, id);
      if (tweetStub == null) {
        break missingId;
      }

      return new DashboardCardTweetBinding((FrameLayout) rootView, cardTitle, container, loading,
          tweetStub);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
