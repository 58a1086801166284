/*
 * Gives typed access to the views of the event details layout under a ScrollView root. Most views
 * are required. eventInfoContainer, more and secondaryPhoto are looked up without a check, so they
 * stay null in layouts that lack them, and callers must test them before use. inflate builds the
 * tree and passes it to bind, which builds the binding once every required view is found.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.fragment_eventdetails. bind looks up every non-null field and throws if
 * one is missing.
 */
public final class FragmentEventdetailsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView dateAndLocation;

  @NonNull
  public final TextView description;

  /**
   * Optional: the code null-checks it, so bind leaves it null when the layout lacks it.
   */
  @Nullable
  public final LinearLayout eventInfoContainer;

  @NonNull
  public final TextView eventInfoHeader;

  /**
   * Required, unlike the LinearLayout eventInfoContainer, so a layout without it fails bind.
   */
  @NonNull
  public final LinearLayout innerContainer;

  @NonNull
  public final ImageView logo;

  /**
   * Optional: the code null-checks it, so bind leaves it null when the layout lacks it.
   */
  @Nullable
  public final TextView more;

  /**
   * Optional: the code null-checks it, so bind leaves it null when the layout lacks it.
   */
  @Nullable
  public final ImageView secondaryPhoto;

  @NonNull
  public final TextView title;

  private FragmentEventdetailsBinding(@NonNull ScrollView rootView,
      @NonNull TextView dateAndLocation, @NonNull TextView description,
      @Nullable LinearLayout eventInfoContainer, @NonNull TextView eventInfoHeader,
      @NonNull LinearLayout innerContainer, @NonNull ImageView logo, @Nullable TextView more,
      @Nullable ImageView secondaryPhoto, @NonNull TextView title) {
    this.rootView = rootView;
    this.dateAndLocation = dateAndLocation;
    this.description = description;
    this.eventInfoContainer = eventInfoContainer;
    this.eventInfoHeader = eventInfoHeader;
    this.innerContainer = innerContainer;
    this.logo = logo;
    this.more = more;
    this.secondaryPhoto = secondaryPhoto;
    this.title = title;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEventdetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout attributes from the XML are not applied and the view
    // stays unattached.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static FragmentEventdetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the returned view is the layout's root, and parent only shapes its
    // layout params.
    View root = inflater.inflate(R.layout.fragment_eventdetails, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEventdetailsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // Required lookups run in field order; with dateAndLocation and title both missing, the
      // message names dateAndLocation.
      id = R.id.dateAndLocation;
      TextView dateAndLocation = ViewBindings.findChildViewById(rootView, id);
      if (dateAndLocation == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      // Optional, so a missing view leaves it null instead of failing the bind.
      LinearLayout eventInfoContainer = ViewBindings.findChildViewById(rootView, R.id.eventInfoContainer);

      // id is set again here because the optional lookup above left it holding R.id.description.
      // Each required lookup must assign id first, or a failure would report the wrong view.
      id = R.id.eventInfoHeader;
      TextView eventInfoHeader = ViewBindings.findChildViewById(rootView, id);
      if (eventInfoHeader == null) {
        break missingId;
      }

      id = R.id.innerContainer;
      LinearLayout innerContainer = ViewBindings.findChildViewById(rootView, id);
      if (innerContainer == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      // Optional, so a missing view leaves it null instead of failing the bind.
      TextView more = ViewBindings.findChildViewById(rootView, R.id.more);

      // Optional, so a missing view leaves it null instead of failing the bind.
      ImageView secondaryPhoto = ViewBindings.findChildViewById(rootView, R.id.secondaryPhoto);

      // title is still checked after the optional lookups; if it is missing, id names title, not
      // secondaryPhoto.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The optional references may be null here. The ScrollView cast fails with
      // ClassCastException for a root of another type.
      return new FragmentEventdetailsBinding((ScrollView) rootView, dateAndLocation, description,
          eventInfoContainer, eventInfoHeader, innerContainer, logo, more, secondaryPhoto, title);
    }
    // The name always comes from a required id, for example com.telrerix.eventsential:id/logo; an
    // absent optional view never reaches this line.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
