/*
 * Gives typed access to the alert detail fragment's views: a container, a datestamp text, a title
 * text and a WebView. Both inflate paths produce a FrameLayout root and pass it to bind. bind
 * finds the four ids in order and builds the instance only when all of them exist, so callers can
 * use every field without null checks.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.fragment_alertdetail. bind looks up every non-null field and throws if
 * one is missing.
 */
public final class FragmentAlertdetailBinding implements ViewBinding {
  /**
   * getRoot returns this, the same view passed to bind, typed as FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView datestamp;

  @NonNull
  public final TextView title;

  @NonNull
  public final WebView webView;

  /**
   * Private; bind supplies the arguments after its checks.
   */
  private FragmentAlertdetailBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout container,
      @NonNull TextView datestamp, @NonNull TextView title, @NonNull WebView webView) {
    this.rootView = rootView;
    this.container = container;
    this.datestamp = datestamp;
    this.title = title;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAlertdetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static FragmentAlertdetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout root rather than the parent, which is the
    // view bind expects.
    View root = inflater.inflate(R.layout.fragment_alertdetail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The order is container, datestamp, title, webView; the first absent id is the only one named
   * in the exception.
   */
  @NonNull
  public static FragmentAlertdetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.datestamp;
      TextView datestamp = ViewBindings.findChildViewById(rootView, id);
      if (datestamp == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.webView;
      // The typed assignment casts to WebView, so any other view class under this id throws
      // ClassCastException.
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The FrameLayout cast on the root comes after all the lookups, so a wrong root type
      // surfaces only when every view was found.
      return new FragmentAlertdetailBinding((FrameLayout) rootView, container, datestamp, title,
          webView);
    }
    // A missing webView gives a message ending in :id/webView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
