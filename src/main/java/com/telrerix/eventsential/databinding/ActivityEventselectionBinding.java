/*
 * Wraps an inflated activity_eventselection view tree in one object holding its root FrameLayout,
 * an optional backdrop image and the binding of the included modal layout. The inflate methods
 * build the tree and pass it to bind. A caller that already has a tree can call bind directly.
 * bind resolves the views once and the private constructor stores them in final fields, so later
 * access needs no lookups.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.activity_eventselection. bind looks up every non-null field and throws if
 * one is missing.
 */
public final class ActivityEventselectionBinding implements ViewBinding {
  /**
   * The same object bind received, narrowed to FrameLayout; getRoot returns it unchanged.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Optional: the code null-checks it, so bind leaves it null when the layout lacks it.
   */
  @Nullable
  public final ImageView backdrop;

  /**
   * Binding of the included event_selection_modal layout; its views are reached through its own
   * fields.
   */
  @NonNull
  public final EventSelectionModalBinding modal;

  private ActivityEventselectionBinding(@NonNull FrameLayout rootView, @Nullable ImageView backdrop,
      @NonNull EventSelectionModalBinding modal) {
    this.rootView = rootView;
    this.backdrop = backdrop;
    this.modal = modal;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEventselectionBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build LayoutParams from. The root's
    // layout attributes are therefore dropped, and the view gets default params whenever something
    // adds it later.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static ActivityEventselectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_eventselection, parent, false);
    if (attachToParent) {
      // The view is attached before bind runs, so if bind throws, the view is left inside parent
      // with no binding returned.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEventselectionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // Optional, so a missing view leaves it null instead of failing the bind.
      ImageView backdrop = ViewBindings.findChildViewById(rootView, R.id.backdrop);

      // Only required lookups assign id. The backdrop lookup never does, so the exception below
      // can only ever name modal.
      id = R.id.modal;
      View modal = ViewBindings.findChildViewById(rootView, id);
      if (modal == null) {
        break missingId;
      }
      // The included layout is bound by its own class, which checks its own views.
      EventSelectionModalBinding binding_modal = EventSelectionModalBinding.bind(modal);

      // The cast throws ClassCastException when the given root is not a FrameLayout. bind
      // therefore accepts only trees whose outermost view has that type.
      return new ActivityEventselectionBinding((FrameLayout) rootView, backdrop, binding_modal);
    }
    // getResourceName returns the full name in package:type/entry form, so the message names the
    // absent id. An id unknown to the resources makes this line throw Resources.NotFoundException
    // instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
