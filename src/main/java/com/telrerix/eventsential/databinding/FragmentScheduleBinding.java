/*
 * Gives callers the schedule layout's RelativeLayout root and its views as typed final fields: a
 * NestedScrollingListView with its noItems text, two jump-to-now groups and an included control
 * panel. Each jump-to-now group is a LinearLayout with an ImageView button, a FrameLayout
 * background and a TextView label. bind resolves every view in a fixed order and wraps the control
 * panel in its own ListControlPanelBinding, so callers reach the panel's views through one more
 * field. inflate creates the tree and passes it to bind, while bind alone works on a tree inflated
 * elsewhere. Any missing view stops binding with a NullPointerException naming that view's id.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.NestedScrollingListView;

/**
 * Typed views of R.layout.fragment_schedule. bind looks up every non-null field and throws if one
 * is missing.
 */
public final class FragmentScheduleBinding implements ViewBinding {
  /**
   * Returned by getRoot. The cast to RelativeLayout happens only when the constructor is called at
   * the end of bind.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Binding of the included list_control_panel layout; its views are reached through its own
   * fields.
   */
  @NonNull
  public final ListControlPanelBinding controlPanel;

  /**
   * The jump-to-now views come in two sets of four, bottom and top, whose field types match one
   * for one: LinearLayout, ImageView, FrameLayout and TextView.
   */
  @NonNull
  public final LinearLayout jumpToNowBottom;

  @NonNull
  public final ImageView jumpToNowBottomButton;

  @NonNull
  public final FrameLayout jumpToNowBottomButtonBackground;

  @NonNull
  public final TextView jumpToNowBottomText;

  @NonNull
  public final LinearLayout jumpToNowTop;

  @NonNull
  public final ImageView jumpToNowTopButton;

  @NonNull
  public final FrameLayout jumpToNowTopButtonBackground;

  @NonNull
  public final TextView jumpToNowTopText;

  /**
   * Declared as the app's NestedScrollingListView, so the element under this id must be that class
   * or a subclass. A plain ListView would be found but would fail the assignment in bind with
   * ClassCastException.
   */
  @NonNull
  public final NestedScrollingListView listView;

  @NonNull
  public final TextView noItems;

  private FragmentScheduleBinding(@NonNull RelativeLayout rootView,
      @NonNull ListControlPanelBinding controlPanel, @NonNull LinearLayout jumpToNowBottom,
      @NonNull ImageView jumpToNowBottomButton,
      @NonNull FrameLayout jumpToNowBottomButtonBackground, @NonNull TextView jumpToNowBottomText,
      @NonNull LinearLayout jumpToNowTop, @NonNull ImageView jumpToNowTopButton,
      @NonNull FrameLayout jumpToNowTopButtonBackground, @NonNull TextView jumpToNowTopText,
      @NonNull NestedScrollingListView listView, @NonNull TextView noItems) {
    this.rootView = rootView;
    this.controlPanel = controlPanel;
    this.jumpToNowBottom = jumpToNowBottom;
    this.jumpToNowBottomButton = jumpToNowBottomButton;
    this.jumpToNowBottomButtonBackground = jumpToNowBottomButtonBackground;
    this.jumpToNowBottomText = jumpToNowBottomText;
    this.jumpToNowTop = jumpToNowTop;
    this.jumpToNowTopButton = jumpToNowTopButton;
    this.jumpToNowTopButtonBackground = jumpToNowTopButtonBackground;
    this.jumpToNowTopText = jumpToNowTopText;
    this.listView = listView;
    this.noItems = noItems;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root detached and drops its layout_ attributes, which need a parent
    // to become LayoutParams.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static FragmentScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_schedule, parent, false);
    if (attachToParent) {
      // Attached before bind runs, so if bind throws the root is left in parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentScheduleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      id = R.id.controlPanel;
      View controlPanel = ViewBindings.findChildViewById(rootView, id);
      // Only the include's root id is checked here; the views inside it are handled by
      // ListControlPanelBinding.bind on the next line. An exception thrown there passes straight
      // out of this method, skipping the later lookups and the message built below.
      if (controlPanel == null) {
        break missingId;
      }
      // The included layout is bound by its own class, which checks its own views.
      ListControlPanelBinding binding_controlPanel = ListControlPanelBinding.bind(controlPanel);

      id = R.id.jumpToNowBottom;
      LinearLayout jumpToNowBottom = ViewBindings.findChildViewById(rootView, id);
      // Lookups follow alphabetical id order after the control panel. If jumpToNowTop and noItems
      // are both missing, the exception names jumpToNowTop, the earlier of the two, and noItems is
      // never searched.
      if (jumpToNowBottom == null) {
        break missingId;
      }

      id = R.id.jumpToNowBottomButton;
      ImageView jumpToNowBottomButton = ViewBindings.findChildViewById(rootView, id);
      if (jumpToNowBottomButton == null) {
        break missingId;
      }

      id = R.id.jumpToNowBottomButtonBackground;
      FrameLayout jumpToNowBottomButtonBackground = ViewBindings.findChildViewById(rootView, id);
      if (jumpToNowBottomButtonBackground == null) {
        break missingId;
      }

      id = R.id.jumpToNowBottomText;
      TextView jumpToNowBottomText = ViewBindings.findChildViewById(rootView, id);
      if (jumpToNowBottomText == null) {
        break missingId;
      }

      id = R.id.jumpToNowTop;
      LinearLayout jumpToNowTop = ViewBindings.findChildViewById(rootView, id);
      if (jumpToNowTop == null) {
        break missingId;
      }

      id = R.id.jumpToNowTopButton;
      ImageView jumpToNowTopButton = ViewBindings.findChildViewById(rootView, id);
      if (jumpToNowTopButton == null) {
        break missingId;
      }

      id = R.id.jumpToNowTopButtonBackground;
      FrameLayout jumpToNowTopButtonBackground = ViewBindings.findChildViewById(rootView, id);
      if (jumpToNowTopButtonBackground == null) {
        break missingId;
      }

      id = R.id.jumpToNowTopText;
      TextView jumpToNowTopText = ViewBindings.findChildViewById(rootView, id);
      if (jumpToNowTopText == null) {
        break missingId;
      }

      id = R.id.listView;
      NestedScrollingListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        // listView and noItems come last, so they are reported missing only when the control panel
        // and all eight jump-to-now views were found.
        break missingId;
      }

      id = R.id.noItems;
      TextView noItems = ViewBindings.findChildViewById(rootView, id);
      if (noItems == null) {
        break missingId;
      }

      // The constructor gets the ListControlPanelBinding rather than the raw included view, so the
      // included views are reached through that binding's fields, not through this class.
      return new FragmentScheduleBinding((RelativeLayout) rootView, binding_controlPanel,
          jumpToNowBottom, jumpToNowBottomButton, jumpToNowBottomButtonBackground,
          jumpToNowBottomText, jumpToNowTop, jumpToNowTopButton, jumpToNowTopButtonBackground,
          jumpToNowTopText, listView, noItems);
    }
    // Reached only by a break, with id still set to the failed lookup's constant. A missing
    // jumpToNowBottomButton, for example, gives a message ending in id/jumpToNowBottomButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
