/*
 * Holds typed references to the views of the attendee QR scan layout so callers can skip repeated
 * id lookups. Both inflate overloads inflate the layout and pass its root to bind. bind looks up
 * every required child by id, wraps the included toolbar in its own ToolbarBinding, and hands all
 * of them to the private constructor. If any view is absent, bind stops at the first gap and
 * throws, so a returned binding never has a null field.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

public final class ActivityAttendeeQrScanBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; it is the exact view given to bind, cast to
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout cameraError;

  @NonNull
  public final AppCompatButton cameraErrorButton;

  @NonNull
  public final TextView cameraErrorLabel;

  @NonNull
  public final LinearLayout footer;

  @NonNull
  public final ImageView fullscreenQrCode;

  @NonNull
  public final RelativeLayout fullscreenQrCodeContainer;

  @NonNull
  public final TextView help;

  @NonNull
  public final TextView message;

  @NonNull
  public final RelativeLayout messageFrame;

  @NonNull
  public final LinearLayout noPermissions;

  @NonNull
  public final AppCompatButton noPermissionsButton;

  @NonNull
  public final TextView noPermissionsLabel;

  @NonNull
  public final ImageView qrCode;

  @NonNull
  public final LinearLayout qrCodeContainer;

  /**
   * A nested binding rather than a view, so the toolbar's own children are reached through it.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  public final PreviewView viewFinder;

  @NonNull
  public final ImageView viewFinderFrame;

  /**
   * Private, so instances come only from bind, which has already checked every argument; the
   * fields are set once here and never change.
   */
  private ActivityAttendeeQrScanBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout cameraError, @NonNull AppCompatButton cameraErrorButton,
      @NonNull TextView cameraErrorLabel, @NonNull LinearLayout footer,
      @NonNull ImageView fullscreenQrCode, @NonNull RelativeLayout fullscreenQrCodeContainer,
      @NonNull TextView help, @NonNull TextView message, @NonNull RelativeLayout messageFrame,
      @NonNull LinearLayout noPermissions, @NonNull AppCompatButton noPermissionsButton,
      @NonNull TextView noPermissionsLabel, @NonNull ImageView qrCode,
      @NonNull LinearLayout qrCodeContainer, @NonNull ToolbarBinding toolbar,
      @NonNull PreviewView viewFinder, @NonNull ImageView viewFinderFrame) {
    this.rootView = rootView;
    this.cameraError = cameraError;
    this.cameraErrorButton = cameraErrorButton;
    this.cameraErrorLabel = cameraErrorLabel;
    this.footer = footer;
    this.fullscreenQrCode = fullscreenQrCode;
    this.fullscreenQrCodeContainer = fullscreenQrCodeContainer;
    this.help = help;
    this.message = message;
    this.messageFrame = messageFrame;
    this.noPermissions = noPermissions;
    this.noPermissionsButton = noPermissionsButton;
    this.noPermissionsLabel = noPermissionsLabel;
    this.qrCode = qrCode;
    this.qrCodeContainer = qrCodeContainer;
    this.toolbar = toolbar;
    this.viewFinder = viewFinder;
    this.viewFinderFrame = viewFinderFrame;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no layout params from a container and is left unattached.
   */
  @NonNull
  public static ActivityAttendeeQrScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is passed to the inflater only so the root gets matching layout params; attaching
   * is done by hand with addView afterwards. When attachToParent is true, parent must not be null,
   * or addView throws a NullPointerException.
   */
  @NonNull
  public static ActivityAttendeeQrScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_attendee_qr_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view inflated from this layout, not only the result of inflate, but the root must
   * be a RelativeLayout or the final cast throws ClassCastException.
   */
  @NonNull
  public static ActivityAttendeeQrScanBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the id before its lookup, so when a break leaves this block, id still holds
    // the missing view's id. Checks run in a fixed order and stop at the first gap: with
    // cameraError and cameraErrorButton found but cameraErrorLabel absent, id ends as
    // R.id.cameraErrorLabel and nothing after it is searched.
    missingId: {
      id = R.id.cameraError;
      LinearLayout cameraError = ViewBindings.findChildViewById(rootView, id);
      if (cameraError == null) {
        break missingId;
      }

      id = R.id.cameraErrorButton;
      AppCompatButton cameraErrorButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraErrorButton == null) {
        break missingId;
      }

      id = R.id.cameraErrorLabel;
      TextView cameraErrorLabel = ViewBindings.findChildViewById(rootView, id);
      if (cameraErrorLabel == null) {
        break missingId;
      }

      id = R.id.footer;
      LinearLayout footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.fullscreenQrCode;
      ImageView fullscreenQrCode = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenQrCode == null) {
        break missingId;
      }

      id = R.id.fullscreenQrCodeContainer;
      RelativeLayout fullscreenQrCodeContainer = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenQrCodeContainer == null) {
        break missingId;
      }

      id = R.id.help;
      TextView help = ViewBindings.findChildViewById(rootView, id);
      if (help == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.messageFrame;
      RelativeLayout messageFrame = ViewBindings.findChildViewById(rootView, id);
      if (messageFrame == null) {
        break missingId;
      }

      id = R.id.noPermissions;
      LinearLayout noPermissions = ViewBindings.findChildViewById(rootView, id);
      if (noPermissions == null) {
        break missingId;
      }

      id = R.id.noPermissionsButton;
      AppCompatButton noPermissionsButton = ViewBindings.findChildViewById(rootView, id);
      if (noPermissionsButton == null) {
        break missingId;
      }

      id = R.id.noPermissionsLabel;
      TextView noPermissionsLabel = ViewBindings.findChildViewById(rootView, id);
      if (noPermissionsLabel == null) {
        break missingId;
      }

      id = R.id.qrCode;
      ImageView qrCode = ViewBindings.findChildViewById(rootView, id);
      if (qrCode == null) {
        break missingId;
      }

      id = R.id.qrCodeContainer;
      LinearLayout qrCodeContainer = ViewBindings.findChildViewById(rootView, id);
      if (qrCodeContainer == null) {
        break missingId;
      }

      // Fetched as a plain View because only its nested binding is stored; ToolbarBinding.bind
      // then checks the toolbar's own children and can throw for a gap there.
      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      id = R.id.viewFinder;
      PreviewView viewFinder = ViewBindings.findChildViewById(rootView, id);
      if (viewFinder == null) {
        break missingId;
      }

      id = R.id.viewFinderFrame;
      ImageView viewFinderFrame = ViewBindings.findChildViewById(rootView, id);
      if (viewFinderFrame == null) {
        break missingId;
      }

      // Reached only after all seventeen lookups succeeded, including the toolbar's nested bind.
      return new ActivityAttendeeQrScanBinding((RelativeLayout) rootView, cameraError,
          cameraErrorButton, cameraErrorLabel, footer, fullscreenQrCode, fullscreenQrCodeContainer,
          help, message, messageFrame, noPermissions, noPermissionsButton, noPermissionsLabel,
          qrCode, qrCodeContainer, binding_toolbar, viewFinder, viewFinderFrame);
    }
    // getResourceName returns the full name in package:type/entry form, so a missing footer is
    // reported with an id/footer suffix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
