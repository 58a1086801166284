/*
 * Binds the activity_export_diagnostics layout. Either inflate overload builds the view tree and
 * hands its root to bind. bind finds six required views by id, wraps the included toolbar in a
 * ToolbarBinding and passes them all to the private constructor. Any id not found ends the lookup
 * and throws, so a returned binding always has every field set.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

public final class ActivityExportDiagnosticsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton export;

  @NonNull
  public final TextView heading;

  @NonNull
  public final TextView pendingScansDescription;

  @NonNull
  public final SwitchCompat pendingScansSwitch;

  @NonNull
  public final TextView pendingScansTitle;

  @NonNull
  public final ToolbarBinding toolbar;

  /**
   * Private, so bind is the only way to build an instance, and it calls this only once every
   * lookup has returned a view.
   */
  private ActivityExportDiagnosticsBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton export, @NonNull TextView heading,
      @NonNull TextView pendingScansDescription, @NonNull SwitchCompat pendingScansSwitch,
      @NonNull TextView pendingScansTitle, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.export = export;
    this.heading = heading;
    this.pendingScansDescription = pendingScansDescription;
    this.pendingScansSwitch = pendingScansSwitch;
    this.pendingScansTitle = pendingScansTitle;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityExportDiagnosticsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExportDiagnosticsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the returned view is the layout's own root, not the
    // parent; attaching is then done by hand when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_export_diagnostics, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExportDiagnosticsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Ids are checked in a fixed order from export to toolbar; id is set before each lookup, so
    // after a break it names the first absent view and no later lookups run.
    missingId: {
      id = R.id.export;
      AppCompatButton export = ViewBindings.findChildViewById(rootView, id);
      if (export == null) {
        break missingId;
      }

      id = R.id.heading;
      TextView heading = ViewBindings.findChildViewById(rootView, id);
      if (heading == null) {
        break missingId;
      }

      id = R.id.pendingScansDescription;
      TextView pendingScansDescription = ViewBindings.findChildViewById(rootView, id);
      if (pendingScansDescription == null) {
        break missingId;
      }

      id = R.id.pendingScansSwitch;
      SwitchCompat pendingScansSwitch = ViewBindings.findChildViewById(rootView, id);
      if (pendingScansSwitch == null) {
        break missingId;
      }

      id = R.id.pendingScansTitle;
      TextView pendingScansTitle = ViewBindings.findChildViewById(rootView, id);
      if (pendingScansTitle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // The toolbar is fetched as a plain View and checked for null before ToolbarBinding.bind is
      // called on it.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // The root is cast to LinearLayout, so bind must be given a LinearLayout root that holds
      // these ids; any other root type throws ClassCastException after all lookups succeed.
      return new ActivityExportDiagnosticsBinding((LinearLayout) rootView, export, heading,
          pendingScansDescription, pendingScansSwitch, pendingScansTitle, binding_toolbar);
    }
    // For example, with no export view, id stays R.id.export and the message ends in that id's
    // resource name rather than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
