/*
 * Binds the event_loader_modal layout, a RelativeLayout root holding 27 required children, two of
 * which are included layouts with their own bindings. inflate builds the tree and passes the root
 * to bind. bind searches for each ID in alphabetical order of the field names. For the avatar and
 * toolbar it wraps the found view with AvatarBinding.bind or ToolbarBinding.bind. bind either
 * returns a binding in which every field is set or throws naming the first absent ID. Callers
 * drive the loading state, switches, social checkboxes and profile sections through these fields
 * and attach getRoot().
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.EnhancedSwitch;

public final class EventLoaderModalBinding implements ViewBinding {
  /**
   * The modal's top-level RelativeLayout; bind casts to this type, so the layout root must be a
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Holds the included avatar layout as its own binding rather than a raw View, so its inner views
   * are reached through this object.
   */
  @NonNull
  public final AvatarBinding avatar;

  @NonNull
  public final TextView body;

  @NonNull
  public final AppCompatButton continueButton;

  /**
   * The three EnhancedSwitch fields (directory, messaging, show email) come from the layout
   * directly; a child of another class with one of these IDs throws ClassCastException during
   * bind.
   */
  @NonNull
  public final EnhancedSwitch directorySwitch;

  @NonNull
  public final TextView email;

  @NonNull
  public final ImageView loadingComplete;

  @NonNull
  public final TextView loadingLabel;

  @NonNull
  public final ProgressBar loadingSpinner;

  @NonNull
  public final RelativeLayout loggedInSocialOnContainer;

  /**
   * The three numbered checkboxes are separate required views; losing any one of them makes bind
   * fail even if the other two exist.
   */
  @NonNull
  public final ImageView loggedOutSocialOnCheckbox1;

  @NonNull
  public final ImageView loggedOutSocialOnCheckbox2;

  @NonNull
  public final ImageView loggedOutSocialOnCheckbox3;

  @NonNull
  public final RelativeLayout loggedOutSocialOnContainer;

  @NonNull
  public final TextView loggedOutSocialOnText1;

  @NonNull
  public final TextView loggedOutSocialOnText2;

  @NonNull
  public final EnhancedSwitch messagingSwitch;

  @NonNull
  public final TextView name;

  @NonNull
  public final LinearLayout profileProgressDirectoryContainer;

  @NonNull
  public final LinearLayout profileProgressShowEmailContainer;

  @NonNull
  public final LinearLayout profileProgressSocialContainer;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final AppCompatButton retryButton;

  @NonNull
  public final EnhancedSwitch showEmailSwitch;

  @NonNull
  public final ImageView socialParticipationCheckbox;

  @NonNull
  public final TextView tagline;

  /**
   * The included toolbar's binding, built by ToolbarBinding.bind from the view found under
   * R.id.toolbar.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  public final RelativeLayout userProfile;

  /**
   * Private, so bind is the only caller; it passes a value for every parameter only after each
   * lookup has succeeded.
   */
  private EventLoaderModalBinding(@NonNull RelativeLayout rootView, @NonNull AvatarBinding avatar,
      @NonNull TextView body, @NonNull AppCompatButton continueButton,
      @NonNull EnhancedSwitch directorySwitch, @NonNull TextView email,
      @NonNull ImageView loadingComplete, @NonNull TextView loadingLabel,
      @NonNull ProgressBar loadingSpinner, @NonNull RelativeLayout loggedInSocialOnContainer,
      @NonNull ImageView loggedOutSocialOnCheckbox1, @NonNull ImageView loggedOutSocialOnCheckbox2,
      @NonNull ImageView loggedOutSocialOnCheckbox3,
      @NonNull RelativeLayout loggedOutSocialOnContainer, @NonNull TextView loggedOutSocialOnText1,
      @NonNull TextView loggedOutSocialOnText2, @NonNull EnhancedSwitch messagingSwitch,
      @NonNull TextView name, @NonNull LinearLayout profileProgressDirectoryContainer,
      @NonNull LinearLayout profileProgressShowEmailContainer,
      @NonNull LinearLayout profileProgressSocialContainer, @NonNull ProgressBar progress,
      @NonNull AppCompatButton retryButton, @NonNull EnhancedSwitch showEmailSwitch,
      @NonNull ImageView socialParticipationCheckbox, @NonNull TextView tagline,
      @NonNull ToolbarBinding toolbar, @NonNull RelativeLayout userProfile) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.body = body;
    this.continueButton = continueButton;
    this.directorySwitch = directorySwitch;
    this.email = email;
    this.loadingComplete = loadingComplete;
    this.loadingLabel = loadingLabel;
    this.loadingSpinner = loadingSpinner;
    this.loggedInSocialOnContainer = loggedInSocialOnContainer;
    this.loggedOutSocialOnCheckbox1 = loggedOutSocialOnCheckbox1;
    this.loggedOutSocialOnCheckbox2 = loggedOutSocialOnCheckbox2;
    this.loggedOutSocialOnCheckbox3 = loggedOutSocialOnCheckbox3;
    this.loggedOutSocialOnContainer = loggedOutSocialOnContainer;
    this.loggedOutSocialOnText1 = loggedOutSocialOnText1;
    this.loggedOutSocialOnText2 = loggedOutSocialOnText2;
    this.messagingSwitch = messagingSwitch;
    this.name = name;
    this.profileProgressDirectoryContainer = profileProgressDirectoryContainer;
    this.profileProgressShowEmailContainer = profileProgressShowEmailContainer;
    this.profileProgressSocialContainer = profileProgressSocialContainer;
    this.progress = progress;
    this.retryButton = retryButton;
    this.showEmailSwitch = showEmailSwitch;
    this.socialParticipationCheckbox = socialParticipationCheckbox;
    this.tagline = tagline;
    this.toolbar = toolbar;
    this.userProfile = userProfile;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the same RelativeLayout that bind received, not a copy or wrapper.
    return rootView;
  }

  @NonNull
  public static EventLoaderModalBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment; the modal stays detached until getRoot() is added
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EventLoaderModalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the RelativeLayout root that bind expects; parent
    // only lends layout params.
    View root = inflater.inflate(R.layout.event_loader_modal, parent, false);
    if (attachToParent) {
      // Attaching is a separate step and needs parent to be non-null whenever attachToParent is
      // true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EventLoaderModalBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup writes its ID to id before searching, so breaking out leaves id on the failing
    // view; with both email and name missing, the error reports email because it comes first.
    missingId: {
      id = R.id.avatar;
      // Found as plain View because its children are resolved by AvatarBinding rather than here.
      View avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }
      // Runs before the remaining lookups, so a fault inside the avatar include surfaces from
      // AvatarBinding.bind before any later ID is checked.
      AvatarBinding binding_avatar = AvatarBinding.bind(avatar);

      id = R.id.body;
      TextView body = ViewBindings.findChildViewById(rootView, id);
      if (body == null) {
        break missingId;
      }

      id = R.id.continueButton;
      AppCompatButton continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.directorySwitch;
      // Assigning to EnhancedSwitch checks the child's class, so a mismatched view throws
      // ClassCastException here instead of taking the missing-ID path.
      EnhancedSwitch directorySwitch = ViewBindings.findChildViewById(rootView, id);
      if (directorySwitch == null) {
        break missingId;
      }

      id = R.id.email;
      TextView email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.loadingComplete;
      ImageView loadingComplete = ViewBindings.findChildViewById(rootView, id);
      if (loadingComplete == null) {
        break missingId;
      }

      id = R.id.loadingLabel;
      TextView loadingLabel = ViewBindings.findChildViewById(rootView, id);
      if (loadingLabel == null) {
        break missingId;
      }

      id = R.id.loadingSpinner;
      ProgressBar loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      // Both the logged-in and the logged-out social containers are required, so the layout must
      // contain both regardless of which one is shown.
      id = R.id.loggedInSocialOnContainer;
      RelativeLayout loggedInSocialOnContainer = ViewBindings.findChildViewById(rootView, id);
      if (loggedInSocialOnContainer == null) {
        break missingId;
      }

      id = R.id.loggedOutSocialOnCheckbox1;
      ImageView loggedOutSocialOnCheckbox1 = ViewBindings.findChildViewById(rootView, id);
      if (loggedOutSocialOnCheckbox1 == null) {
        break missingId;
      }

      id = R.id.loggedOutSocialOnCheckbox2;
      ImageView loggedOutSocialOnCheckbox2 = ViewBindings.findChildViewById(rootView, id);
      if (loggedOutSocialOnCheckbox2 == null) {
        break missingId;
      }

      id = R.id.loggedOutSocialOnCheckbox3;
      ImageView loggedOutSocialOnCheckbox3 = ViewBindings.findChildViewById(rootView, id);
      if (loggedOutSocialOnCheckbox3 == null) {
        break missingId;
      }

      id = R.id.loggedOutSocialOnContainer;
      RelativeLayout loggedOutSocialOnContainer = ViewBindings.findChildViewById(rootView, id);
      if (loggedOutSocialOnContainer == null) {
        break missingId;
      }

      id = R.id.loggedOutSocialOnText1;
      TextView loggedOutSocialOnText1 = ViewBindings.findChildViewById(rootView, id);
      if (loggedOutSocialOnText1 == null) {
        break missingId;
      }

      id = R.id.loggedOutSocialOnText2;
      TextView loggedOutSocialOnText2 = ViewBindings.findChildViewById(rootView, id);
      if (loggedOutSocialOnText2 == null) {
        break missingId;
      }

      id = R.id.messagingSwitch;
      EnhancedSwitch messagingSwitch = ViewBindings.findChildViewById(rootView, id);
      if (messagingSwitch == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.profileProgressDirectoryContainer;
      LinearLayout profileProgressDirectoryContainer = ViewBindings.findChildViewById(rootView, id);
      if (profileProgressDirectoryContainer == null) {
        break missingId;
      }

      id = R.id.profileProgressShowEmailContainer;
      LinearLayout profileProgressShowEmailContainer = ViewBindings.findChildViewById(rootView, id);
      if (profileProgressShowEmailContainer == null) {
        break missingId;
      }

      id = R.id.profileProgressSocialContainer;
      LinearLayout profileProgressSocialContainer = ViewBindings.findChildViewById(rootView, id);
      if (profileProgressSocialContainer == null) {
        break missingId;
      }

      id = R.id.progress;
      // Separate from loadingSpinner; each ProgressBar needs its own ID in the layout.
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.retryButton;
      AppCompatButton retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.showEmailSwitch;
      EnhancedSwitch showEmailSwitch = ViewBindings.findChildViewById(rootView, id);
      if (showEmailSwitch == null) {
        break missingId;
      }

      id = R.id.socialParticipationCheckbox;
      ImageView socialParticipationCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (socialParticipationCheckbox == null) {
        break missingId;
      }

      id = R.id.tagline;
      TextView tagline = ViewBindings.findChildViewById(rootView, id);
      if (tagline == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Looked up as View like the avatar, then wrapped so the toolbar's inner views come from its
      // own binding.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // Any exception thrown inside ToolbarBinding.bind propagates out of this method unchanged,
      // since only null lookups break to the failure path.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      id = R.id.userProfile;
      // Last required ID; reaching the return means all 27 children were found.
      RelativeLayout userProfile = ViewBindings.findChildViewById(rootView, id);
      if (userProfile == null) {
        break missingId;
      }

      // Passes the two wrapper bindings, not the raw avatar and toolbar views, and casts the root,
      // which throws ClassCastException if it is not a RelativeLayout.
      return new EventLoaderModalBinding((RelativeLayout) rootView, binding_avatar, body,
          continueButton, directorySwitch, email, loadingComplete, loadingLabel, loadingSpinner,
          loggedInSocialOnContainer, loggedOutSocialOnCheckbox1, loggedOutSocialOnCheckbox2,
          loggedOutSocialOnCheckbox3, loggedOutSocialOnContainer, loggedOutSocialOnText1,
          loggedOutSocialOnText2, messagingSwitch, name, profileProgressDirectoryContainer,
          profileProgressShowEmailContainer, profileProgressSocialContainer, progress, retryButton,
          showEmailSwitch, socialParticipationCheckbox, tagline, binding_toolbar, userProfile);
    }
    // Runs only after a break; getResourceName turns id into text such as
    // com.telrerix.eventsential:id/tagline for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
