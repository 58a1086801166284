/*
 * Wraps the inflated profile-preferences layout in one object whose final fields hand out its 28
 * views and the toolbar include by type. The inflate overloads build the layout and hand its root
 * to bind, which can also be called on a root that already exists. bind finds every required view
 * by id in alphabetical order of id name and binds the toolbar include last through
 * ToolbarBinding. Only after all lookups succeed does it call the private constructor, so a
 * returned binding never holds a missing view and there is no other way to create one.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.EnhancedSwitch;

/**
 * Typed views of R.layout.activity_profile_preferences. bind looks up every non-null field and
 * throws if one is missing.
 */
public final class ActivityProfilePreferencesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout dateTimeContainer;

  @NonNull
  public final TextView dateTimeHeader;

  @NonNull
  public final TextView dateTimeHelp;

  @NonNull
  public final RelativeLayout mutedUsersContainer;

  @NonNull
  public final TextView mutedUsersValue;

  @NonNull
  public final LinearLayout notificationsContainer;

  @NonNull
  public final TextView notificationsHeader;

  @NonNull
  public final TextView notificationsHelp;

  @NonNull
  public final LinearLayout orgPreferencesContainer;

  @NonNull
  public final RelativeLayout orgPreferencesEmailNotificationContainer;

  @NonNull
  public final TextView orgPreferencesEmailNotificationFrequencyValue;

  @NonNull
  public final TextView orgPreferencesHeader;

  @NonNull
  public final TextView orgPreferencesHelp;

  @NonNull
  public final RelativeLayout orgPreferencesPushNotificationContainer;

  @NonNull
  public final TextView orgPreferencesPushNotificationFrequencyValue;

  @NonNull
  public final RelativeLayout socialStatusContainer;

  @NonNull
  public final View socialStatusDivider;

  @NonNull
  public final TextView socialStatusValue;

  @NonNull
  public final EnhancedSwitch swAvailableForMessaging;

  @NonNull
  public final View swDirectoryDivider;

  @NonNull
  public final View swMessagingDivider;

  @NonNull
  public final EnhancedSwitch swNotifyAnnouncements;

  @NonNull
  public final EnhancedSwitch swNotifyMessages;

  @NonNull
  public final EnhancedSwitch swNotifySessions;

  @NonNull
  public final EnhancedSwitch swShowEmail;

  @NonNull
  public final View swShowEmailDivider;

  @NonNull
  public final EnhancedSwitch swShowInDirectory;

  @NonNull
  public final EnhancedSwitch swUseLocalTime;

  /**
   * Binding of the included toolbar layout; its views are reached through its own fields.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  /**
   * Only bind calls this. Many parameters share a type (ten TextViews, seven EnhancedSwitches,
   * four RelativeLayouts and four plain Views), so arguments swapped by mistake still compile. The
   * argument order in bind must be kept in step with this list.
   */
  private ActivityProfilePreferencesBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout dateTimeContainer, @NonNull TextView dateTimeHeader,
      @NonNull TextView dateTimeHelp, @NonNull RelativeLayout mutedUsersContainer,
      @NonNull TextView mutedUsersValue, @NonNull LinearLayout notificationsContainer,
      @NonNull TextView notificationsHeader, @NonNull TextView notificationsHelp,
      @NonNull LinearLayout orgPreferencesContainer,
      @NonNull RelativeLayout orgPreferencesEmailNotificationContainer,
      @NonNull TextView orgPreferencesEmailNotificationFrequencyValue,
      @NonNull TextView orgPreferencesHeader, @NonNull TextView orgPreferencesHelp,
      @NonNull RelativeLayout orgPreferencesPushNotificationContainer,
      @NonNull TextView orgPreferencesPushNotificationFrequencyValue,
      @NonNull RelativeLayout socialStatusContainer, @NonNull View socialStatusDivider,
      @NonNull TextView socialStatusValue, @NonNull EnhancedSwitch swAvailableForMessaging,
      @NonNull View swDirectoryDivider, @NonNull View swMessagingDivider,
      @NonNull EnhancedSwitch swNotifyAnnouncements, @NonNull EnhancedSwitch swNotifyMessages,
      @NonNull EnhancedSwitch swNotifySessions, @NonNull EnhancedSwitch swShowEmail,
      @NonNull View swShowEmailDivider, @NonNull EnhancedSwitch swShowInDirectory,
      @NonNull EnhancedSwitch swUseLocalTime, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.dateTimeContainer = dateTimeContainer;
    this.dateTimeHeader = dateTimeHeader;
    this.dateTimeHelp = dateTimeHelp;
    this.mutedUsersContainer = mutedUsersContainer;
    this.mutedUsersValue = mutedUsersValue;
    this.notificationsContainer = notificationsContainer;
    this.notificationsHeader = notificationsHeader;
    this.notificationsHelp = notificationsHelp;
    this.orgPreferencesContainer = orgPreferencesContainer;
    this.orgPreferencesEmailNotificationContainer = orgPreferencesEmailNotificationContainer;
    this.orgPreferencesEmailNotificationFrequencyValue = orgPreferencesEmailNotificationFrequencyValue;
    this.orgPreferencesHeader = orgPreferencesHeader;
    this.orgPreferencesHelp = orgPreferencesHelp;
    this.orgPreferencesPushNotificationContainer = orgPreferencesPushNotificationContainer;
    this.orgPreferencesPushNotificationFrequencyValue = orgPreferencesPushNotificationFrequencyValue;
    this.socialStatusContainer = socialStatusContainer;
    this.socialStatusDivider = socialStatusDivider;
    this.socialStatusValue = socialStatusValue;
    this.swAvailableForMessaging = swAvailableForMessaging;
    this.swDirectoryDivider = swDirectoryDivider;
    this.swMessagingDivider = swMessagingDivider;
    this.swNotifyAnnouncements = swNotifyAnnouncements;
    this.swNotifyMessages = swNotifyMessages;
    this.swNotifySessions = swNotifySessions;
    this.swShowEmail = swShowEmail;
    this.swShowEmailDivider = swShowEmailDivider;
    this.swShowInDirectory = swShowInDirectory;
    this.swUseLocalTime = swUseLocalTime;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // The covariant override returns LinearLayout instead of View, so callers can treat the root
    // as a LinearLayout without a cast.
    return rootView;
  }

  @NonNull
  public static ActivityProfilePreferencesBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attachToParent false gives a root that takes no layout params from any
    // parent and is not added anywhere; the caller must add it to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static ActivityProfilePreferencesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the view, so the addView below is the only
    // attach path. The returned view is then always the layout's own root and never the parent.
    View root = inflater.inflate(R.layout.activity_profile_preferences, parent, false);
    if (attachToParent) {
      // addView runs before bind, so when bind throws, the root has already been added as a child
      // of parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfilePreferencesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      id = R.id.dateTimeContainer;
      // findChildViewById is generic, so a view found under this id but of another class fails
      // with ClassCastException on this assignment instead of coming back null.
      LinearLayout dateTimeContainer = ViewBindings.findChildViewById(rootView, id);
      if (dateTimeContainer == null) {
        break missingId;
      }

      // id is reassigned before each lookup, so when several views are missing the message names
      // the first one in this order. For example, with both dateTimeHelp and swShowEmail absent,
      // it reports dateTimeHelp.
      id = R.id.dateTimeHeader;
      TextView dateTimeHeader = ViewBindings.findChildViewById(rootView, id);
      if (dateTimeHeader == null) {
        break missingId;
      }

      id = R.id.dateTimeHelp;
      TextView dateTimeHelp = ViewBindings.findChildViewById(rootView, id);
      if (dateTimeHelp == null) {
        break missingId;
      }

      id = R.id.mutedUsersContainer;
      RelativeLayout mutedUsersContainer = ViewBindings.findChildViewById(rootView, id);
      if (mutedUsersContainer == null) {
        break missingId;
      }

      id = R.id.mutedUsersValue;
      TextView mutedUsersValue = ViewBindings.findChildViewById(rootView, id);
      if (mutedUsersValue == null) {
        break missingId;
      }

      id = R.id.notificationsContainer;
      LinearLayout notificationsContainer = ViewBindings.findChildViewById(rootView, id);
      if (notificationsContainer == null) {
        break missingId;
      }

      id = R.id.notificationsHeader;
      TextView notificationsHeader = ViewBindings.findChildViewById(rootView, id);
      if (notificationsHeader == null) {
        break missingId;
      }

      id = R.id.notificationsHelp;
      TextView notificationsHelp = ViewBindings.findChildViewById(rootView, id);
      if (notificationsHelp == null) {
        break missingId;
      }

      id = R.id.orgPreferencesContainer;
      LinearLayout orgPreferencesContainer = ViewBindings.findChildViewById(rootView, id);
      if (orgPreferencesContainer == null) {
        break missingId;
      }

      id = R.id.orgPreferencesEmailNotificationContainer;
      RelativeLayout orgPreferencesEmailNotificationContainer = ViewBindings.findChildViewById(rootView, id);
      if (orgPreferencesEmailNotificationContainer == null) {
        break missingId;
      }

      id = R.id.orgPreferencesEmailNotificationFrequencyValue;
      TextView orgPreferencesEmailNotificationFrequencyValue = ViewBindings.findChildViewById(rootView, id);
      if (orgPreferencesEmailNotificationFrequencyValue == null) {
        break missingId;
      }

      id = R.id.orgPreferencesHeader;
      TextView orgPreferencesHeader = ViewBindings.findChildViewById(rootView, id);
      if (orgPreferencesHeader == null) {
        break missingId;
      }

      id = R.id.orgPreferencesHelp;
      TextView orgPreferencesHelp = ViewBindings.findChildViewById(rootView, id);
      if (orgPreferencesHelp == null) {
        break missingId;
      }

      id = R.id.orgPreferencesPushNotificationContainer;
      RelativeLayout orgPreferencesPushNotificationContainer = ViewBindings.findChildViewById(rootView, id);
      if (orgPreferencesPushNotificationContainer == null) {
        break missingId;
      }

      id = R.id.orgPreferencesPushNotificationFrequencyValue;
      TextView orgPreferencesPushNotificationFrequencyValue = ViewBindings.findChildViewById(rootView, id);
      if (orgPreferencesPushNotificationFrequencyValue == null) {
        break missingId;
      }

      id = R.id.socialStatusContainer;
      RelativeLayout socialStatusContainer = ViewBindings.findChildViewById(rootView, id);
      if (socialStatusContainer == null) {
        break missingId;
      }

      id = R.id.socialStatusDivider;
      // This lookup asks for a plain View, so only a null result can fail it, never a class
      // mismatch.
      View socialStatusDivider = ViewBindings.findChildViewById(rootView, id);
      if (socialStatusDivider == null) {
        break missingId;
      }

      id = R.id.socialStatusValue;
      TextView socialStatusValue = ViewBindings.findChildViewById(rootView, id);
      if (socialStatusValue == null) {
        break missingId;
      }

      id = R.id.swAvailableForMessaging;
      // The inferred type here is EnhancedSwitch, so a plain switch or other view under this id
      // fails the cast on this line.
      EnhancedSwitch swAvailableForMessaging = ViewBindings.findChildViewById(rootView, id);
      if (swAvailableForMessaging == null) {
        break missingId;
      }

      id = R.id.swDirectoryDivider;
      View swDirectoryDivider = ViewBindings.findChildViewById(rootView, id);
      if (swDirectoryDivider == null) {
        break missingId;
      }

      id = R.id.swMessagingDivider;
      View swMessagingDivider = ViewBindings.findChildViewById(rootView, id);
      if (swMessagingDivider == null) {
        break missingId;
      }

      id = R.id.swNotifyAnnouncements;
      EnhancedSwitch swNotifyAnnouncements = ViewBindings.findChildViewById(rootView, id);
      if (swNotifyAnnouncements == null) {
        break missingId;
      }

      id = R.id.swNotifyMessages;
      EnhancedSwitch swNotifyMessages = ViewBindings.findChildViewById(rootView, id);
      if (swNotifyMessages == null) {
        break missingId;
      }

      id = R.id.swNotifySessions;
      EnhancedSwitch swNotifySessions = ViewBindings.findChildViewById(rootView, id);
      if (swNotifySessions == null) {
        break missingId;
      }

      id = R.id.swShowEmail;
      EnhancedSwitch swShowEmail = ViewBindings.findChildViewById(rootView, id);
      if (swShowEmail == null) {
        break missingId;
      }

      id = R.id.swShowEmailDivider;
      View swShowEmailDivider = ViewBindings.findChildViewById(rootView, id);
      if (swShowEmailDivider == null) {
        break missingId;
      }

      id = R.id.swShowInDirectory;
      EnhancedSwitch swShowInDirectory = ViewBindings.findChildViewById(rootView, id);
      if (swShowInDirectory == null) {
        break missingId;
      }

      id = R.id.swUseLocalTime;
      EnhancedSwitch swUseLocalTime = ViewBindings.findChildViewById(rootView, id);
      if (swUseLocalTime == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // The toolbar is checked after all 28 other lookups. A failure inside ToolbarBinding.bind is
      // therefore reported only when every other required view is present.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The included layout is bound by its own class, which checks its own views.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // Reached only when every lookup succeeded. The cast throws ClassCastException if the given
      // root is not a LinearLayout, and that is checked only after all child lookups.
      return new ActivityProfilePreferencesBinding((LinearLayout) rootView, dateTimeContainer,
          dateTimeHeader, dateTimeHelp, mutedUsersContainer, mutedUsersValue,
          notificationsContainer, notificationsHeader, notificationsHelp, orgPreferencesContainer,
          orgPreferencesEmailNotificationContainer, orgPreferencesEmailNotificationFrequencyValue,
          orgPreferencesHeader, orgPreferencesHelp, orgPreferencesPushNotificationContainer,
          orgPreferencesPushNotificationFrequencyValue, socialStatusContainer, socialStatusDivider,
          socialStatusValue, swAvailableForMessaging, swDirectoryDivider, swMessagingDivider,
          swNotifyAnnouncements, swNotifyMessages, swNotifySessions, swShowEmail,
          swShowEmailDivider, swShowInDirectory, swUseLocalTime, binding_toolbar);
    }
    // The String reuses the label's name, which Java allows because labels have their own
    // namespace. getResourceName returns the full name in package:type/entry form, so the message
    // names the id that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
