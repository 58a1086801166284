/*
 * Binds the activity_flag_content layout so callers get typed fields for its views: inflate builds
 * the tree, bind finds fourteen required views by id, and the private constructor stores them in
 * final fields. The three reason radio buttons are looked up one by one alongside the RadioGroup,
 * so a caller can address each option directly or the group as a whole. A missing id aborts bind
 * with an exception naming it, so a partly filled binding is never returned.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

public final class ActivityFlagContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton cancel;

  @NonNull
  public final TextView instructions;

  @NonNull
  public final CheckBox mute;

  @NonNull
  public final LinearLayout muteInfo;

  @NonNull
  public final ImageView muteInfoIcon;

  @NonNull
  public final TextView muteInfoText;

  @NonNull
  public final TextView notApproved;

  /**
   * Stored next to the separate reasonInappropriate, reasonOther and reasonSpam fields; bind looks
   * each of these up by its own id rather than reaching them through the group.
   */
  @NonNull
  public final RadioGroup reasonGroup;

  @NonNull
  public final AppCompatRadioButton reasonInappropriate;

  @NonNull
  public final AppCompatRadioButton reasonOther;

  @NonNull
  public final AppCompatRadioButton reasonSpam;

  @NonNull
  public final AppCompatButton submit;

  @NonNull
  public final TextView title;

  /**
   * The included toolbar layout is held as a nested ToolbarBinding rather than a View.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  private ActivityFlagContentBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton cancel, @NonNull TextView instructions, @NonNull CheckBox mute,
      @NonNull LinearLayout muteInfo, @NonNull ImageView muteInfoIcon,
      @NonNull TextView muteInfoText, @NonNull TextView notApproved,
      @NonNull RadioGroup reasonGroup, @NonNull AppCompatRadioButton reasonInappropriate,
      @NonNull AppCompatRadioButton reasonOther, @NonNull AppCompatRadioButton reasonSpam,
      @NonNull AppCompatButton submit, @NonNull TextView title, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.instructions = instructions;
    this.mute = mute;
    this.muteInfo = muteInfo;
    this.muteInfoIcon = muteInfoIcon;
    this.muteInfoText = muteInfoText;
    this.notApproved = notApproved;
    this.reasonGroup = reasonGroup;
    this.reasonInappropriate = reasonInappropriate;
    this.reasonOther = reasonOther;
    this.reasonSpam = reasonSpam;
    this.submit = submit;
    this.title = title;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout passed to bind; the narrowed return type spares callers a cast.
    return rootView;
  }

  @NonNull
  public static ActivityFlagContentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent-specific layout params, and the returned root is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFlagContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the layout root that bind needs; the parent only
    // shapes layout params, and addView below attaches by hand. attachToParent true with a null
    // parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_flag_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFlagContentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in a fixed order, cancel first and toolbar last; id is updated before each one
    // so a break leaves it naming the first view not found. For example, if mute is absent, the
    // break happens at the third step and muteInfo onward are never looked up.
    missingId: {
      id = R.id.cancel;
      AppCompatButton cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.instructions;
      TextView instructions = ViewBindings.findChildViewById(rootView, id);
      if (instructions == null) {
        break missingId;
      }

      id = R.id.mute;
      // The declared type drives the cast on findChildViewById's generic return, so a view with
      // this id that is not a CheckBox throws ClassCastException at this assignment.
      CheckBox mute = ViewBindings.findChildViewById(rootView, id);
      if (mute == null) {
        break missingId;
      }

      id = R.id.muteInfo;
      LinearLayout muteInfo = ViewBindings.findChildViewById(rootView, id);
      if (muteInfo == null) {
        break missingId;
      }

      id = R.id.muteInfoIcon;
      ImageView muteInfoIcon = ViewBindings.findChildViewById(rootView, id);
      if (muteInfoIcon == null) {
        break missingId;
      }

      id = R.id.muteInfoText;
      TextView muteInfoText = ViewBindings.findChildViewById(rootView, id);
      if (muteInfoText == null) {
        break missingId;
      }

      id = R.id.notApproved;
      TextView notApproved = ViewBindings.findChildViewById(rootView, id);
      if (notApproved == null) {
        break missingId;
      }

      id = R.id.reasonGroup;
      RadioGroup reasonGroup = ViewBindings.findChildViewById(rootView, id);
      if (reasonGroup == null) {
        break missingId;
      }

      id = R.id.reasonInappropriate;
      AppCompatRadioButton reasonInappropriate = ViewBindings.findChildViewById(rootView, id);
      if (reasonInappropriate == null) {
        break missingId;
      }

      id = R.id.reasonOther;
      AppCompatRadioButton reasonOther = ViewBindings.findChildViewById(rootView, id);
      if (reasonOther == null) {
        break missingId;
      }

      id = R.id.reasonSpam;
      AppCompatRadioButton reasonSpam = ViewBindings.findChildViewById(rootView, id);
      if (reasonSpam == null) {
        break missingId;
      }

      id = R.id.submit;
      AppCompatButton submit = ViewBindings.findChildViewById(rootView, id);
      if (submit == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // ToolbarBinding.bind runs only after the toolbar view was found, so it never receives null.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // The cast requires the root passed to bind to be a LinearLayout; otherwise
      // ClassCastException is thrown after all lookups succeed.
      return new ActivityFlagContentBinding((LinearLayout) rootView, cancel, instructions, mute,
          muteInfo, muteInfoIcon, muteInfoText, notApproved, reasonGroup, reasonInappropriate,
          reasonOther, reasonSpam, submit, title, binding_toolbar);
    }
    // getResourceName gives the full package:type/entry form of the id, so the message identifies
    // which required view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the @NonNull contract on bind and on every field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
