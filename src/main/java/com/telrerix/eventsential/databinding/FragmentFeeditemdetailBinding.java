/*
 * Gives typed access to the views of the feed item detail layout, whose LinearLayout root also
 * serves as the container field. Both inflate overloads delegate to bind, which can also be called
 * on an existing view. bind looks up nine children by id in field order. It either returns an
 * instance with all of them set or throws a NullPointerException carrying the resource name of the
 * first one absent.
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
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

public final class FragmentFeeditemdetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final AppCompatButton detailsButton;

  /**
   * Typed only as View, so bind accepts a view of any class under this id.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final AppCompatButton linkButton;

  @NonNull
  public final TextView preview;

  @NonNull
  public final LinearLayout previewContainer;

  @NonNull
  public final TextView previewHeader;

  @NonNull
  public final TextView timestamp;

  @NonNull
  public final TextView title;

  /**
   * Checked last in bind, so when several views are missing an earlier one is the id that gets
   * reported.
   */
  @NonNull
  public final WebView webview;

  private FragmentFeeditemdetailBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout container, @NonNull AppCompatButton detailsButton,
      @NonNull View divider, @NonNull AppCompatButton linkButton, @NonNull TextView preview,
      @NonNull LinearLayout previewContainer, @NonNull TextView previewHeader,
      @NonNull TextView timestamp, @NonNull TextView title, @NonNull WebView webview) {
    this.rootView = rootView;
    this.container = container;
    this.detailsButton = detailsButton;
    this.divider = divider;
    this.linkButton = linkButton;
    this.preview = preview;
    this.previewContainer = previewContainer;
    this.previewHeader = previewHeader;
    this.timestamp = timestamp;
    this.title = title;
    this.webview = webview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFeeditemdetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFeeditemdetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never left to the inflater; parent only informs layout params, and addView
    // below attaches the root when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_feeditemdetail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFeeditemdetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Taken from the root by cast before any id is assigned, so a root that is not a
      // LinearLayout throws ClassCastException here and no child lookup runs.
      LinearLayout container = (LinearLayout) rootView;

      // From here on every lookup sets id first, which is why the block may break only after an
      // assignment and the error path always has a valid id.
      id = R.id.detailsButton;
      AppCompatButton detailsButton = ViewBindings.findChildViewById(rootView, id);
      if (detailsButton == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.linkButton;
      AppCompatButton linkButton = ViewBindings.findChildViewById(rootView, id);
      if (linkButton == null) {
        break missingId;
      }

      id = R.id.preview;
      TextView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.previewContainer;
      LinearLayout previewContainer = ViewBindings.findChildViewById(rootView, id);
      if (previewContainer == null) {
        break missingId;
      }

      id = R.id.previewHeader;
      TextView previewHeader = ViewBindings.findChildViewById(rootView, id);
      if (previewHeader == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // The root is cast a second time for the rootView argument, giving the same object that was
      // stored as container.
      return new FragmentFeeditemdetailBinding((LinearLayout) rootView, container, detailsButton,
          divider, linkButton, preview, previewContainer, previewHeader, timestamp, title, webview);
    }
    // Reached only through a break, while id still holds the failed lookup; for example, with no
    // webview child all eight earlier checks pass and the message names the webview id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
