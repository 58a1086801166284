/*
 * Gives typed access to the four views of the activity_photoviewer layout, whose root is a
 * FrameLayout. The inflate overloads inflate that layout and hand its root to bind. bind finds
 * close, photo, progress and share under the root, in that order, and builds the object only when
 * all four exist. Otherwise it throws, naming the first absent id.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.activity_photoviewer. bind looks up every non-null field and throws if
 * one is missing.
 */
public final class ActivityPhotoviewerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView close;

  @NonNull
  public final ImageView photo;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final ImageView share;

  /**
   * Reached only from bind, once all four views have been found. The constructor checks nothing
   * itself.
   */
  private ActivityPhotoviewerBinding(@NonNull FrameLayout rootView, @NonNull ImageView close,
      @NonNull ImageView photo, @NonNull ProgressBar progress, @NonNull ImageView share) {
    this.rootView = rootView;
    this.close = close;
    this.photo = photo;
    this.progress = progress;
    this.share = share;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoviewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static ActivityPhotoviewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so inflate returns the FrameLayout itself rather than the parent.
    // bind and its cast rely on that.
    View root = inflater.inflate(R.layout.activity_photoviewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoviewerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      id = R.id.close;
      // The lookup result is cast to ImageView on assignment, so a view with this id but another
      // class throws ClassCastException instead of breaking out.
      ImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.photo;
      ImageView photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.share;
      ImageView share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      // The FrameLayout cast means bind works only on this layout's root. A different root type
      // fails here even though all ids were found.
      return new ActivityPhotoviewerBinding((FrameLayout) rootView, close, photo, progress, share);
    }
    // id still holds the lookup that failed. If close is present but photo is not, the message
    // names the photo id in package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
