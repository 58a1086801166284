/*
 * Gives typed access to the three views of the dashboard widget info layout under a ScrollView
 * root. inflate builds the tree and hands it to bind. bind looks up body, getStarted and title in
 * that order and builds the binding only when all three exist.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.fragment_dashboard_widget_info. bind looks up every non-null field and
 * throws if one is missing.
 */
public final class FragmentDashboardWidgetInfoBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView body;

  @NonNull
  public final AppCompatButton getStarted;

  @NonNull
  public final TextView title;

  /**
   * Private, so instances come only from bind, with every view already found.
   */
  private FragmentDashboardWidgetInfoBinding(@NonNull ScrollView rootView, @NonNull TextView body,
      @NonNull AppCompatButton getStarted, @NonNull TextView title) {
    this.rootView = rootView;
    this.body = body;
    this.getStarted = getStarted;
    this.title = title;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDashboardWidgetInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's layout attributes from the XML are not applied, and the view
    // is left unattached.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static FragmentDashboardWidgetInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_dashboard_widget_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDashboardWidgetInfoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // body is checked first, so if body and title are both missing, the exception names body.
      id = R.id.body;
      TextView body = ViewBindings.findChildViewById(rootView, id);
      if (body == null) {
        break missingId;
      }

      id = R.id.getStarted;
      // If a view with this id exists but is not an AppCompatButton, the assignment throws
      // ClassCastException instead of the missing-view exception.
      AppCompatButton getStarted = ViewBindings.findChildViewById(rootView, id);
      if (getStarted == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast only after the lookups, so a root that is not a ScrollView fails with
      // ClassCastException once all three views are found.
      return new FragmentDashboardWidgetInfoBinding((ScrollView) rootView, body, getStarted, title);
    }
    // The message ends with the full resource name, for example
    // com.telrerix.eventsential:id/title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
