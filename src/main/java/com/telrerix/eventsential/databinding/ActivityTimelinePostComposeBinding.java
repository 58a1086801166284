/*
 * Holds typed references to the views of the timeline post compose screen, so callers need no
 * per-view lookups. Both inflate paths create the view tree and hand its root to bind. bind looks
 * up each id in a fixed order and binds the avatar and toolbar includes through their own binding
 * classes. Only then does it call the private constructor. A successful bind therefore yields an
 * object whose fields are all non-null; any missing id ends in a NullPointerException naming that
 * id, and nothing is returned.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.activity_timeline_post_compose. bind looks up every non-null field and
 * throws if one is missing.
 */
public final class ActivityTimelinePostComposeBinding implements ViewBinding {
  /**
   * This is the same object bind received, narrowed to LinearLayout by the cast at the end of
   * bind; getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Binding of the included avatar layout; its views are reached through its own fields.
   */
  @NonNull
  public final AvatarBinding avatar;

  /**
   * Like every view field here, it is filled once by bind and is final, so it stays tied to the
   * tree that was bound; a new inflation needs a new binding.
   */
  @NonNull
  public final RelativeLayout cameraRow;

  @NonNull
  public final View cameraSeparator;

  @NonNull
  public final EditText content;

  @NonNull
  public final RelativeLayout galleryRow;

  @NonNull
  public final ImageView photo;

  @NonNull
  public final FrameLayout photoContainer;

  @NonNull
  public final ImageView photoDelete;

  @NonNull
  public final ProgressBar photoUploadProgressBar;

  @NonNull
  public final LinearLayout photoUploadProgressContainer;

  @NonNull
  public final ImageView sessionClear;

  @NonNull
  public final TextView sessionLabel;

  @NonNull
  public final RelativeLayout sessionRow;

  @NonNull
  public final View sessionSeparator;

  /**
   * Binding of the included toolbar layout; its views are reached through its own fields.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  /**
   * Private, so bind is the only way to build an instance; it stores its arguments without checks
   * and relies on bind having rejected every null first.
   */
  private ActivityTimelinePostComposeBinding(@NonNull LinearLayout rootView,
      @NonNull AvatarBinding avatar, @NonNull RelativeLayout cameraRow,
      @NonNull View cameraSeparator, @NonNull EditText content, @NonNull RelativeLayout galleryRow,
      @NonNull ImageView photo, @NonNull FrameLayout photoContainer, @NonNull ImageView photoDelete,
      @NonNull ProgressBar photoUploadProgressBar,
      @NonNull LinearLayout photoUploadProgressContainer, @NonNull ImageView sessionClear,
      @NonNull TextView sessionLabel, @NonNull RelativeLayout sessionRow,
      @NonNull View sessionSeparator, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.cameraRow = cameraRow;
    this.cameraSeparator = cameraSeparator;
    this.content = content;
    this.galleryRow = galleryRow;
    this.photo = photo;
    this.photoContainer = photoContainer;
    this.photoDelete = photoDelete;
    this.photoUploadProgressBar = photoUploadProgressBar;
    this.photoUploadProgressContainer = photoUploadProgressContainer;
    this.sessionClear = sessionClear;
    this.sessionLabel = sessionLabel;
    this.sessionRow = sessionRow;
    this.sessionSeparator = sessionSeparator;
    this.toolbar = toolbar;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout, so callers get LinearLayout methods
   * without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout attributes are not turned into LayoutParams
   * until the view is added to some container.
   */
  @NonNull
  public static ActivityTimelinePostComposeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static ActivityTimelinePostComposeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so it always returns the layout root that
    // bind needs; with true it would return the parent instead.
    View root = inflater.inflate(R.layout.activity_timeline_post_compose, parent, false);
    if (attachToParent) {
      // The view joins the parent before bind runs, so if bind then throws, the incomplete view is
      // still left in the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks ids in the order below and stops at the first miss, so when several views are missing
   * only the earliest is reported; with both cameraRow and content absent, the message names
   * cameraRow.
   */
  @NonNull
  public static ActivityTimelinePostComposeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      id = R.id.avatar;
      // Found as a plain View because only AvatarBinding.bind needs its type.
      View avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }
      // The included layout is bound by its own class, which checks its own views.
      AvatarBinding binding_avatar = AvatarBinding.bind(avatar);

      // Reached only after the avatar include bound completely; a view missing inside it, such as
      // avatar_layout_photo, throws from AvatarBinding.bind before cameraRow is checked.
      id = R.id.cameraRow;
      // The found view is cast to the local's type, so a view with the right id but the wrong
      // class fails with ClassCastException instead of the missing-id error.
      RelativeLayout cameraRow = ViewBindings.findChildViewById(rootView, id);
      if (cameraRow == null) {
        break missingId;
      }

      id = R.id.cameraSeparator;
      View cameraSeparator = ViewBindings.findChildViewById(rootView, id);
      if (cameraSeparator == null) {
        break missingId;
      }

      id = R.id.content;
      EditText content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.galleryRow;
      RelativeLayout galleryRow = ViewBindings.findChildViewById(rootView, id);
      if (galleryRow == null) {
        break missingId;
      }

      id = R.id.photo;
      ImageView photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.photoContainer;
      FrameLayout photoContainer = ViewBindings.findChildViewById(rootView, id);
      if (photoContainer == null) {
        break missingId;
      }

      id = R.id.photoDelete;
      ImageView photoDelete = ViewBindings.findChildViewById(rootView, id);
      if (photoDelete == null) {
        break missingId;
      }

      id = R.id.photoUploadProgressBar;
      ProgressBar photoUploadProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (photoUploadProgressBar == null) {
        break missingId;
      }

      id = R.id.photoUploadProgressContainer;
      LinearLayout photoUploadProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (photoUploadProgressContainer == null) {
        break missingId;
      }

      id = R.id.sessionClear;
      ImageView sessionClear = ViewBindings.findChildViewById(rootView, id);
      if (sessionClear == null) {
        break missingId;
      }

      id = R.id.sessionLabel;
      TextView sessionLabel = ViewBindings.findChildViewById(rootView, id);
      if (sessionLabel == null) {
        break missingId;
      }

      id = R.id.sessionRow;
      RelativeLayout sessionRow = ViewBindings.findChildViewById(rootView, id);
      if (sessionRow == null) {
        break missingId;
      }

      id = R.id.sessionSeparator;
      View sessionSeparator = ViewBindings.findChildViewById(rootView, id);
      if (sessionSeparator == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // As with avatar, a miss here is reported before ToolbarBinding.bind ever runs.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The included layout is bound by its own class, which checks its own views.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // The root is cast only at this point, so a root that is not a LinearLayout passes every
      // lookup and then fails here with ClassCastException.
      return new ActivityTimelinePostComposeBinding((LinearLayout) rootView, binding_avatar,
          cameraRow, cameraSeparator, content, galleryRow, photo, photoContainer, photoDelete,
          photoUploadProgressBar, photoUploadProgressContainer, sessionClear, sessionLabel,
          sessionRow, sessionSeparator, binding_toolbar);
    }
    // getResourceName returns the package:type/entry form, so a missing cameraRow yields a message
    // ending in :id/cameraRow.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
