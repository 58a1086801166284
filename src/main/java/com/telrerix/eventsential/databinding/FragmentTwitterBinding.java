/*
 * Wraps the fragment_twitter layout so callers reach its seven child views through typed, non-null
 * fields instead of repeated lookups. Either inflate overload builds the view tree and hands it to
 * bind. bind resolves every child id under the root and creates the instance only when all of them
 * are found; otherwise it throws a NullPointerException naming the first id it could not find.
 * bind can also be called directly on a view tree that is already inflated, as long as its root is
 * a RelativeLayout.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telrerix.eventsential.R;

public final class FragmentTwitterBinding implements ViewBinding {
  /**
   * The view given to bind, returned by getRoot; every public field below refers to a view inside
   * this tree.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FloatingActionButton fabCompose;

  @NonNull
  public final SwipeRefreshLayout listViewRefresh;

  @NonNull
  public final LinearLayout statusContainer;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final ListView twitterListView;

  @NonNull
  public final WebView twitterWebView;

  /**
   * Private, so bind is the only way to get an instance, and bind passes a view for every
   * argument.
   */
  private FragmentTwitterBinding(@NonNull RelativeLayout rootView,
      @NonNull FloatingActionButton fabCompose, @NonNull SwipeRefreshLayout listViewRefresh,
      @NonNull LinearLayout statusContainer, @NonNull ImageView statusIcon,
      @NonNull TextView statusText, @NonNull ListView twitterListView,
      @NonNull WebView twitterWebView) {
    this.rootView = rootView;
    this.fabCompose = fabCompose;
    this.listViewRefresh = listViewRefresh;
    this.statusContainer = statusContainer;
    this.statusIcon = statusIcon;
    this.statusText = statusText;
    this.twitterListView = twitterListView;
    this.twitterWebView = twitterWebView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTwitterBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTwitterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the new root itself rather than the parent, which
    // bind needs; the parent, when present, only supplies layout params.
    View root = inflater.inflate(R.layout.fragment_twitter, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTwitterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this labeled block with id still set to the id that was not
    // found, skipping the return and reaching the throw. Lookups stop at the first miss, so if
    // fabCompose and statusText are both absent, only fabCompose is reported.
    missingId: {
      id = R.id.fabCompose;
      FloatingActionButton fabCompose = ViewBindings.findChildViewById(rootView, id);
      if (fabCompose == null) {
        break missingId;
      }

      id = R.id.listViewRefresh;
      SwipeRefreshLayout listViewRefresh = ViewBindings.findChildViewById(rootView, id);
      if (listViewRefresh == null) {
        break missingId;
      }

      id = R.id.statusContainer;
      LinearLayout statusContainer = ViewBindings.findChildViewById(rootView, id);
      if (statusContainer == null) {
        break missingId;
      }

      id = R.id.statusIcon;
      ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.twitterListView;
      ListView twitterListView = ViewBindings.findChildViewById(rootView, id);
      if (twitterListView == null) {
        break missingId;
      }

      id = R.id.twitterWebView;
      WebView twitterWebView = ViewBindings.findChildViewById(rootView, id);
      if (twitterWebView == null) {
        break missingId;
      }

      // The cast fails with a ClassCastException if the layout's root is not a RelativeLayout.
      return new FragmentTwitterBinding((RelativeLayout) rootView, fabCompose, listViewRefresh,
          statusContainer, statusIcon, statusText, twitterListView, twitterWebView);
    }
    // Turns the numeric id into its package:type/entry resource name so the message shows a
    // readable id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
