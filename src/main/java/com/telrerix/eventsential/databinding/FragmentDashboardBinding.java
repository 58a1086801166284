/*
 * Gives typed access to the views of the dashboard layout, whose root is a NestedScrollView. Both
 * inflate overloads build the view tree and pass it to bind. bind finds each required view by id
 * under the root and binds the included promoted-post layout through DashboardCardPromotedBinding.
 * It calls the private constructor only after every lookup succeeds. Fields are final and set
 * once, so a binding always refers to the tree it was built from.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rd.PageIndicatorView;
import com.telrerix.eventsential.R;
import com.yuyakaido.android.cardstackview.CardStackView;

/**
 * Typed views of R.layout.fragment_dashboard. bind looks up every non-null field and throws if one
 * is missing.
 */
public final class FragmentDashboardBinding implements ViewBinding {
  /**
   * getRoot returns this field, and it is the same object as scrollView because bind passes
   * rootView for both.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Binding of the included dashboard_card_promoted layout; its views are reached through its own
   * fields.
   */
  @NonNull
  public final DashboardCardPromotedBinding promotedPost;

  /**
   * The root view itself.
   */
  @NonNull
  public final NestedScrollView scrollView;

  /**
   * Found by its own id; nothing in this class ties it to stack2Indicator, so any pairing between
   * them is up to callers.
   */
  @NonNull
  public final CardStackView stack2;

  @NonNull
  public final PageIndicatorView stack2Indicator;

  @NonNull
  public final CardStackView stack3;

  @NonNull
  public final PageIndicatorView stack3Indicator;

  /**
   * Private, so bind is the only way to get an instance, and bind passes each argument only after
   * checking it.
   */
  private FragmentDashboardBinding(@NonNull NestedScrollView rootView,
      @NonNull DashboardCardPromotedBinding promotedPost, @NonNull NestedScrollView scrollView,
      @NonNull CardStackView stack2, @NonNull PageIndicatorView stack2Indicator,
      @NonNull CardStackView stack3, @NonNull PageIndicatorView stack3Indicator) {
    this.rootView = rootView;
    this.promotedPost = promotedPost;
    this.scrollView = scrollView;
    this.stack2 = stack2;
    this.stack2Indicator = stack2Indicator;
    this.stack3 = stack3;
    this.stack3Indicator = stack3Indicator;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from a container and is never attached.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the layout's own root rather than
    // the parent.
    View root = inflater.inflate(R.layout.fragment_dashboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDashboardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // promotedPost is looked up first, so if it and a stack view are both missing, the message
      // names promotedPost.
      id = R.id.promotedPost;
      View promotedPost = ViewBindings.findChildViewById(rootView, id);
      if (promotedPost == null) {
        break missingId;
      }
      // The included layout is bound by its own class, which checks its own views.
      DashboardCardPromotedBinding binding_promotedPost = DashboardCardPromotedBinding.bind(promotedPost);

      // scrollView is the root itself, so it is not looked up.
      NestedScrollView scrollView = (NestedScrollView) rootView;

      id = R.id.stack2;
      CardStackView stack2 = ViewBindings.findChildViewById(rootView, id);
      if (stack2 == null) {
        break missingId;
      }

      id = R.id.stack2Indicator;
      PageIndicatorView stack2Indicator = ViewBindings.findChildViewById(rootView, id);
      if (stack2Indicator == null) {
        break missingId;
      }

      id = R.id.stack3;
      CardStackView stack3 = ViewBindings.findChildViewById(rootView, id);
      if (stack3 == null) {
        break missingId;
      }

      id = R.id.stack3Indicator;
      PageIndicatorView stack3Indicator = ViewBindings.findChildViewById(rootView, id);
      if (stack3Indicator == null) {
        break missingId;
      }

      // This cast cannot fail, since the same cast already ran when scrollView was set. A root of
      // another type throws ClassCastException there, before any stack lookup.
      return new FragmentDashboardBinding((NestedScrollView) rootView, binding_promotedPost,
          scrollView, stack2, stack2Indicator, stack3, stack3Indicator);
    }
    // getResourceName gives the name in package:type/entry form, for example
    // com.telrerix.eventsential:id/stack3 when stack3 is the first view missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
