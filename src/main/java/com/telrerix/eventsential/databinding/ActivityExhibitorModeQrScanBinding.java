/*
 * Turns the activity_exhibitor_mode_qr_scan layout into one object whose fields hold its views, so
 * callers reach each view without their own id lookups and casts. Control runs from either inflate
 * overload into bind. bind looks up every required id under the root, wraps the included
 * sub-layouts in their own binding classes and only then calls the private constructor. A binding
 * therefore exists only when all 25 views were found; the first absent id stops the lookup and
 * throws. The fields are final and set once, so a binding stays tied to the one view tree it was
 * built from.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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

/**
 * Instances come only from bind, because the constructor is private; every field is set there and
 * is non-null by the checks bind makes before construction.
 */
public final class ActivityExhibitorModeQrScanBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout cameraError;

  @NonNull
  public final AppCompatButton cameraErrorButton;

  @NonNull
  public final TextView cameraErrorLabel;

  @NonNull
  public final TextView exhibitorName;

  @NonNull
  public final ImageView fullscreenQrCode;

  @NonNull
  public final RelativeLayout fullscreenQrCodeContainer;

  @NonNull
  public final LinearLayout leadsContainer;

  @NonNull
  public final TextView listHeader;

  @NonNull
  public final TextView message;

  @NonNull
  public final RelativeLayout messageFrame;

  @NonNull
  public final TextView noItems;

  @NonNull
  public final LinearLayout noPermissions;

  @NonNull
  public final AppCompatButton noPermissionsButton;

  @NonNull
  public final TextView noPermissionsLabel;

  /**
   * The three recent-lead slots are separate included layouts with their own ids, each held as a
   * nested binding rather than a bare view, so their inner views are reached through that
   * binding's fields.
   */
  @NonNull
  public final ListitemExhibitorModeLeadBinding recentLead1;

  @NonNull
  public final ListitemExhibitorModeLeadBinding recentLead2;

  @NonNull
  public final ListitemExhibitorModeLeadBinding recentLead3;

  @NonNull
  public final AppCompatButton scanToggle;

  /**
   * Also a nested binding: bind finds the included toolbar view by id, checks it and passes it to
   * ToolbarBinding.bind.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  public final ListitemViewAllBinding viewAllLeads;

  @NonNull
  public final PreviewView viewFinder;

  @NonNull
  public final FrameLayout viewFinderContainer;

  @NonNull
  public final ImageView viewFinderFailureIcon;

  @NonNull
  public final ImageView viewFinderFrame;

  @NonNull
  public final ImageView viewFinderSuccessIcon;

  /**
   * Takes the views in the same order bind finds them; no argument is ever null here, because bind
   * leaves its lookup block before reaching the constructor if any lookup failed.
   */
  private ActivityExhibitorModeQrScanBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout cameraError, @NonNull AppCompatButton cameraErrorButton,
      @NonNull TextView cameraErrorLabel, @NonNull TextView exhibitorName,
      @NonNull ImageView fullscreenQrCode, @NonNull RelativeLayout fullscreenQrCodeContainer,
      @NonNull LinearLayout leadsContainer, @NonNull TextView listHeader, @NonNull TextView message,
      @NonNull RelativeLayout messageFrame, @NonNull TextView noItems,
      @NonNull LinearLayout noPermissions, @NonNull AppCompatButton noPermissionsButton,
      @NonNull TextView noPermissionsLabel, @NonNull ListitemExhibitorModeLeadBinding recentLead1,
      @NonNull ListitemExhibitorModeLeadBinding recentLead2,
      @NonNull ListitemExhibitorModeLeadBinding recentLead3, @NonNull AppCompatButton scanToggle,
      @NonNull ToolbarBinding toolbar, @NonNull ListitemViewAllBinding viewAllLeads,
      @NonNull PreviewView viewFinder, @NonNull FrameLayout viewFinderContainer,
      @NonNull ImageView viewFinderFailureIcon, @NonNull ImageView viewFinderFrame,
      @NonNull ImageView viewFinderSuccessIcon) {
    this.rootView = rootView;
    this.cameraError = cameraError;
    this.cameraErrorButton = cameraErrorButton;
    this.cameraErrorLabel = cameraErrorLabel;
    this.exhibitorName = exhibitorName;
    this.fullscreenQrCode = fullscreenQrCode;
    this.fullscreenQrCodeContainer = fullscreenQrCodeContainer;
    this.leadsContainer = leadsContainer;
    this.listHeader = listHeader;
    this.message = message;
    this.messageFrame = messageFrame;
    this.noItems = noItems;
    this.noPermissions = noPermissions;
    this.noPermissionsButton = noPermissionsButton;
    this.noPermissionsLabel = noPermissionsLabel;
    this.recentLead1 = recentLead1;
    this.recentLead2 = recentLead2;
    this.recentLead3 = recentLead3;
    this.scanToggle = scanToggle;
    this.toolbar = toolbar;
    this.viewAllLeads = viewAllLeads;
    this.viewFinder = viewFinder;
    this.viewFinderContainer = viewFinderContainer;
    this.viewFinderFailureIcon = viewFinderFailureIcon;
    this.viewFinderFrame = viewFinderFrame;
    this.viewFinderSuccessIcon = viewFinderSuccessIcon;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the same view that was passed to bind, the top of the layout's tree.
    return rootView;
  }

  @NonNull
  public static ActivityExhibitorModeQrScanBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no parent-specific layout params and the result
    // is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExhibitorModeQrScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here even when attaching is requested: with true,
    // LayoutInflater returns the parent instead of the layout's own root, and bind needs the
    // layout root. Passing the parent still lets the inflater build layout params that suit it.
    View root = inflater.inflate(R.layout.activity_exhibitor_mode_qr_scan, parent, false);
    // attachToParent true with a null parent fails at addView with a NullPointerException, so
    // callers must supply a parent whenever they ask to attach.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so if a view is missing the exception is thrown with the root
    // already added to the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityExhibitorModeQrScanBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the id before its lookup and breaks out of this labeled block on null,
    // which skips the remaining lookups and the constructor and falls through to the error path.
    // For example, if the layout lacks R.id.message, id still holds that value after the break and
    // the lookups from messageFrame onward never run.
    missingId: {
      id = R.id.cameraError;
      // findChildViewById has a generic return type, so the cast to the declared type happens at
      // this assignment; a view under this id of another type throws ClassCastException here.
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

      id = R.id.exhibitorName;
      TextView exhibitorName = ViewBindings.findChildViewById(rootView, id);
      if (exhibitorName == null) {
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

      id = R.id.leadsContainer;
      LinearLayout leadsContainer = ViewBindings.findChildViewById(rootView, id);
      if (leadsContainer == null) {
        break missingId;
      }

      id = R.id.listHeader;
      TextView listHeader = ViewBindings.findChildViewById(rootView, id);
      if (listHeader == null) {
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

      id = R.id.noItems;
      TextView noItems = ViewBindings.findChildViewById(rootView, id);
      if (noItems == null) {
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

      id = R.id.recentLead1;
      // Found as a plain View because only its nested binding is stored; the null check comes
      // first so ListitemExhibitorModeLeadBinding.bind is never handed null.
      View recentLead1 = ViewBindings.findChildViewById(rootView, id);
      if (recentLead1 == null) {
        break missingId;
      }
      // The same find, check and wrap steps repeat for recentLead2 and recentLead3; only the id
      // looked up differs, so each slot's binding wraps the view found under its own id.
      ListitemExhibitorModeLeadBinding binding_recentLead1 = ListitemExhibitorModeLeadBinding.bind(recentLead1);

      id = R.id.recentLead2;
      View recentLead2 = ViewBindings.findChildViewById(rootView, id);
      if (recentLead2 == null) {
        break missingId;
      }
      ListitemExhibitorModeLeadBinding binding_recentLead2 = ListitemExhibitorModeLeadBinding.bind(recentLead2);

      id = R.id.recentLead3;
      View recentLead3 = ViewBindings.findChildViewById(rootView, id);
      if (recentLead3 == null) {
        break missingId;
      }
      ListitemExhibitorModeLeadBinding binding_recentLead3 = ListitemExhibitorModeLeadBinding.bind(recentLead3);

      id = R.id.scanToggle;
      AppCompatButton scanToggle = ViewBindings.findChildViewById(rootView, id);
      if (scanToggle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The toolbar follows the same pattern as the lead slots: looked up as a View, checked, then
      // wrapped.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      id = R.id.viewAllLeads;
      View viewAllLeads = ViewBindings.findChildViewById(rootView, id);
      if (viewAllLeads == null) {
        break missingId;
      }
      ListitemViewAllBinding binding_viewAllLeads = ListitemViewAllBinding.bind(viewAllLeads);

      id = R.id.viewFinder;
      PreviewView viewFinder = ViewBindings.findChildViewById(rootView, id);
      if (viewFinder == null) {
        break missingId;
      }

      id = R.id.viewFinderContainer;
      FrameLayout viewFinderContainer = ViewBindings.findChildViewById(rootView, id);
      if (viewFinderContainer == null) {
        break missingId;
      }

      id = R.id.viewFinderFailureIcon;
      ImageView viewFinderFailureIcon = ViewBindings.findChildViewById(rootView, id);
      if (viewFinderFailureIcon == null) {
        break missingId;
      }

      id = R.id.viewFinderFrame;
      ImageView viewFinderFrame = ViewBindings.findChildViewById(rootView, id);
      if (viewFinderFrame == null) {
        break missingId;
      }

      id = R.id.viewFinderSuccessIcon;
      ImageView viewFinderSuccessIcon = ViewBindings.findChildViewById(rootView, id);
      if (viewFinderSuccessIcon == null) {
        break missingId;
      }

      // The cast requires the view given to bind to be a RelativeLayout; any other root type
      // throws ClassCastException here, after all lookups have succeeded.
      return new ActivityExhibitorModeQrScanBinding((RelativeLayout) rootView, cameraError,
          cameraErrorButton, cameraErrorLabel, exhibitorName, fullscreenQrCode,
          fullscreenQrCodeContainer, leadsContainer, listHeader, message, messageFrame, noItems,
          noPermissions, noPermissionsButton, noPermissionsLabel, binding_recentLead1,
          binding_recentLead2, binding_recentLead3, scanToggle, binding_toolbar, binding_viewAllLeads,
          viewFinder, viewFinderContainer, viewFinderFailureIcon, viewFinderFrame,
          viewFinderSuccessIcon);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry name, so an absent message view is reported by a name ending in
    // id/message rather than by a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null is what lets bind's return value and every field be
    // marked @NonNull.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
