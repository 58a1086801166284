/*
 * Gives callers the session detail layout as one typed final field per view with an id. Under the
 * ScrollView root these include the access-denied, check-in, child session, embedded video,
 * exhibitor, information, notes, parent session, posts, resources and speakers groups. bind looks
 * up fifty views in alphabetical id order, stops at the first missing one and reports it, and
 * calls the constructor only when all resolve. The ScrollView appears twice, as the private root
 * behind getRoot and as the public scrollView field. inflate builds the tree and passes it to
 * bind.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.fragment_sessiondetail. bind looks up every non-null field and throws if
 * one is missing.
 */
public final class FragmentSessiondetailBinding implements ViewBinding {
  /**
   * Also passed to the constructor as scrollView, so getRoot and the public scrollView field
   * return the same object, each taken from its own cast of bind's argument.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Fields run in alphabetical order of their ids, which is also the order of the constructor
   * parameters and of the lookups in bind. Putting a new view at its alphabetical place in all
   * three lists keeps them easy to check against each other.
   */
  @NonNull
  public final LinearLayout accessDenied;

  @NonNull
  public final TextView accessDeniedInstructions;

  @NonNull
  public final TextView accessDeniedTitle;

  @NonNull
  public final TextView checkedIn;

  /**
   * The element under this id must be an AppCompatButton or a subclass; any other view is found
   * but fails the assignment in bind with ClassCastException. The same holds for
   * embeddedVideoButton, postButton and resourcesNoItemsDetailsButton.
   */
  @NonNull
  public final AppCompatButton checkinButton;

  @NonNull
  public final LinearLayout checkinContainer;

  @NonNull
  public final TextView checkinHeader;

  @NonNull
  public final TextView checkinLabel;

  @NonNull
  public final LinearLayout childSessionsContainer;

  @NonNull
  public final TextView childSessionsHeader;

  @NonNull
  public final TextView childSessionsLabel;

  /**
   * Declared as LinearLayout despite its name, so only LinearLayout and View members, such as
   * setOnClickListener, are reachable through it. The icon and label inside the group are separate
   * fields.
   */
  @NonNull
  public final LinearLayout childSessionsSelectButton;

  @NonNull
  public final ImageView childSessionsSelectIcon;

  @NonNull
  public final TextView childSessionsSelectLabel;

  @NonNull
  public final LinearLayout customItemsContainer;

  /**
   * date, details, location, tags, title and featured are all TextViews, so at a call site only
   * the field name tells them apart.
   */
  @NonNull
  public final TextView date;

  @NonNull
  public final TextView details;

  /**
   * Declared as a plain View, so any view class under this id binds, and only View members such as
   * visibility and layout params are reachable.
   */
  @NonNull
  public final View detailsDivider;

  @NonNull
  public final AppCompatButton embeddedVideoButton;

  @NonNull
  public final LinearLayout embeddedVideoContainer;

  @NonNull
  public final TextView embeddedVideoLabel;

  @NonNull
  public final TextView exhibitorsHeader;

  @NonNull
  public final LinearLayout exhibitorsItemsContainer;

  @NonNull
  public final TextView featured;

  @NonNull
  public final LinearLayout informationContainer;

  @NonNull
  public final TextView informationHeader;

  /**
   * Also a plain View, like detailsDivider, so any view class under this id binds.
   */
  @NonNull
  public final View informationSpacer;

  @NonNull
  public final LinearLayout innerContainer;

  @NonNull
  public final TextView location;

  /**
   * The only field declared as EditText, so its getText returns an Editable and editing members
   * are reachable without a cast.
   */
  @NonNull
  public final EditText notes;

  @NonNull
  public final ImageView notesDisclosure;

  @NonNull
  public final TextView notesLink;

  /**
   * The only RelativeLayout field; the other group containers here are LinearLayouts.
   */
  @NonNull
  public final RelativeLayout parentSessionContainer;

  @NonNull
  public final TextView parentSessionDate;

  @NonNull
  public final ImageView parentSessionDisclosure;

  @NonNull
  public final TextView parentSessionHeader;

  @NonNull
  public final TextView parentSessionLocation;

  @NonNull
  public final TextView parentSessionName;

  @NonNull
  public final AppCompatButton postButton;

  @NonNull
  public final TextView postsLink;

  @NonNull
  public final LinearLayout resourcesContainer;

  @NonNull
  public final TextView resourcesHeader;

  /**
   * resourcesNoItemsContainer and the three views after it are separate from resourcesContainer.
   * bind requires both groups, so neither can be removed from the layout on its own.
   */
  @NonNull
  public final LinearLayout resourcesNoItemsContainer;

  @NonNull
  public final AppCompatButton resourcesNoItemsDetailsButton;

  @NonNull
  public final TextView resourcesNoItemsDetailsText;

  @NonNull
  public final TextView resourcesNoItemsMainText;

  /**
   * The root view itself.
   */
  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final LinearLayout speakersContainer;

  @NonNull
  public final TextView tags;

  @NonNull
  public final TextView title;

  @NonNull
  public final ImageView toggle;

  /**
   * Stores each argument in the field of the same name and checks nothing. Many parameters share a
   * type, such as the long runs of TextViews, so swapping two of them at the call in bind, for
   * example date and details, would still compile and put the wrong view in each field.
   */
  private FragmentSessiondetailBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout accessDenied, @NonNull TextView accessDeniedInstructions,
      @NonNull TextView accessDeniedTitle, @NonNull TextView checkedIn,
      @NonNull AppCompatButton checkinButton, @NonNull LinearLayout checkinContainer,
      @NonNull TextView checkinHeader, @NonNull TextView checkinLabel,
      @NonNull LinearLayout childSessionsContainer, @NonNull TextView childSessionsHeader,
      @NonNull TextView childSessionsLabel, @NonNull LinearLayout childSessionsSelectButton,
      @NonNull ImageView childSessionsSelectIcon, @NonNull TextView childSessionsSelectLabel,
      @NonNull LinearLayout customItemsContainer, @NonNull TextView date, @NonNull TextView details,
      @NonNull View detailsDivider, @NonNull AppCompatButton embeddedVideoButton,
      @NonNull LinearLayout embeddedVideoContainer, @NonNull TextView embeddedVideoLabel,
      @NonNull TextView exhibitorsHeader, @NonNull LinearLayout exhibitorsItemsContainer,
      @NonNull TextView featured, @NonNull LinearLayout informationContainer,
      @NonNull TextView informationHeader, @NonNull View informationSpacer,
      @NonNull LinearLayout innerContainer, @NonNull TextView location, @NonNull EditText notes,
      @NonNull ImageView notesDisclosure, @NonNull TextView notesLink,
      @NonNull RelativeLayout parentSessionContainer, @NonNull TextView parentSessionDate,
      @NonNull ImageView parentSessionDisclosure, @NonNull TextView parentSessionHeader,
      @NonNull TextView parentSessionLocation, @NonNull TextView parentSessionName,
      @NonNull AppCompatButton postButton, @NonNull TextView postsLink,
      @NonNull LinearLayout resourcesContainer, @NonNull TextView resourcesHeader,
      @NonNull LinearLayout resourcesNoItemsContainer,
      @NonNull AppCompatButton resourcesNoItemsDetailsButton,
      @NonNull TextView resourcesNoItemsDetailsText, @NonNull TextView resourcesNoItemsMainText,
      @NonNull ScrollView scrollView, @NonNull LinearLayout speakersContainer,
      @NonNull TextView tags, @NonNull TextView title, @NonNull ImageView toggle) {
    this.rootView = rootView;
    this.accessDenied = accessDenied;
    this.accessDeniedInstructions = accessDeniedInstructions;
    this.accessDeniedTitle = accessDeniedTitle;
    this.checkedIn = checkedIn;
    this.checkinButton = checkinButton;
    this.checkinContainer = checkinContainer;
    this.checkinHeader = checkinHeader;
    this.checkinLabel = checkinLabel;
    this.childSessionsContainer = childSessionsContainer;
    this.childSessionsHeader = childSessionsHeader;
    this.childSessionsLabel = childSessionsLabel;
    this.childSessionsSelectButton = childSessionsSelectButton;
    this.childSessionsSelectIcon = childSessionsSelectIcon;
    this.childSessionsSelectLabel = childSessionsSelectLabel;
    this.customItemsContainer = customItemsContainer;
    this.date = date;
    this.details = details;
    this.detailsDivider = detailsDivider;
    this.embeddedVideoButton = embeddedVideoButton;
    this.embeddedVideoContainer = embeddedVideoContainer;
    this.embeddedVideoLabel = embeddedVideoLabel;
    this.exhibitorsHeader = exhibitorsHeader;
    this.exhibitorsItemsContainer = exhibitorsItemsContainer;
    this.featured = featured;
    this.informationContainer = informationContainer;
    this.informationHeader = informationHeader;
    this.informationSpacer = informationSpacer;
    this.innerContainer = innerContainer;
    this.location = location;
    this.notes = notes;
    this.notesDisclosure = notesDisclosure;
    this.notesLink = notesLink;
    this.parentSessionContainer = parentSessionContainer;
    this.parentSessionDate = parentSessionDate;
    this.parentSessionDisclosure = parentSessionDisclosure;
    this.parentSessionHeader = parentSessionHeader;
    this.parentSessionLocation = parentSessionLocation;
    this.parentSessionName = parentSessionName;
    this.postButton = postButton;
    this.postsLink = postsLink;
    this.resourcesContainer = resourcesContainer;
    this.resourcesHeader = resourcesHeader;
    this.resourcesNoItemsContainer = resourcesNoItemsContainer;
    this.resourcesNoItemsDetailsButton = resourcesNoItemsDetailsButton;
    this.resourcesNoItemsDetailsText = resourcesNoItemsDetailsText;
    this.resourcesNoItemsMainText = resourcesNoItemsMainText;
    this.scrollView = scrollView;
    this.speakersContainer = speakersContainer;
    this.tags = tags;
    this.title = title;
    this.toggle = toggle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // The same object as the scrollView field.
    return rootView;
  }

  @NonNull
  public static FragmentSessiondetailBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root detached and drops its layout_ attributes, which need a parent
    // to become LayoutParams.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static FragmentSessiondetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_sessiondetail, parent, false);
    if (attachToParent) {
      // Attached before bind runs, so if bind throws for a missing view the root is left in
      // parent.
      parent.addView(root);
    }
    // Any exception from bind passes through, so no binding is ever returned for a partly found
    // tree.
    return bind(root);
  }

  @NonNull
  public static FragmentSessiondetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // Checks run in field order and stop at the first failure. If checkinButton and title are
      // both missing, the message names checkinButton, which is searched long before title, and
      // title is never looked up.
      id = R.id.accessDenied;
      LinearLayout accessDenied = ViewBindings.findChildViewById(rootView, id);
      if (accessDenied == null) {
        break missingId;
      }

      id = R.id.accessDeniedInstructions;
      TextView accessDeniedInstructions = ViewBindings.findChildViewById(rootView, id);
      if (accessDeniedInstructions == null) {
        break missingId;
      }

      id = R.id.accessDeniedTitle;
      TextView accessDeniedTitle = ViewBindings.findChildViewById(rootView, id);
      if (accessDeniedTitle == null) {
        break missingId;
      }

      id = R.id.checkedIn;
      TextView checkedIn = ViewBindings.findChildViewById(rootView, id);
      if (checkedIn == null) {
        break missingId;
      }

      id = R.id.checkinButton;
      AppCompatButton checkinButton = ViewBindings.findChildViewById(rootView, id);
      if (checkinButton == null) {
        break missingId;
      }

      id = R.id.checkinContainer;
      LinearLayout checkinContainer = ViewBindings.findChildViewById(rootView, id);
      if (checkinContainer == null) {
        break missingId;
      }

      id = R.id.checkinHeader;
      TextView checkinHeader = ViewBindings.findChildViewById(rootView, id);
      if (checkinHeader == null) {
        break missingId;
      }

      id = R.id.checkinLabel;
      TextView checkinLabel = ViewBindings.findChildViewById(rootView, id);
      if (checkinLabel == null) {
        break missingId;
      }

      id = R.id.childSessionsContainer;
      LinearLayout childSessionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (childSessionsContainer == null) {
        break missingId;
      }

      id = R.id.childSessionsHeader;
      TextView childSessionsHeader = ViewBindings.findChildViewById(rootView, id);
      if (childSessionsHeader == null) {
        break missingId;
      }

      id = R.id.childSessionsLabel;
      TextView childSessionsLabel = ViewBindings.findChildViewById(rootView, id);
      if (childSessionsLabel == null) {
        break missingId;
      }

      id = R.id.childSessionsSelectButton;
      // Assigned to LinearLayout, so an element of a button class under this id would fail this
      // assignment with ClassCastException.
      LinearLayout childSessionsSelectButton = ViewBindings.findChildViewById(rootView, id);
      if (childSessionsSelectButton == null) {
        break missingId;
      }

      id = R.id.childSessionsSelectIcon;
      ImageView childSessionsSelectIcon = ViewBindings.findChildViewById(rootView, id);
      if (childSessionsSelectIcon == null) {
        break missingId;
      }

      id = R.id.childSessionsSelectLabel;
      TextView childSessionsSelectLabel = ViewBindings.findChildViewById(rootView, id);
      if (childSessionsSelectLabel == null) {
        break missingId;
      }

      id = R.id.customItemsContainer;
      LinearLayout customItemsContainer = ViewBindings.findChildViewById(rootView, id);
      if (customItemsContainer == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.details;
      TextView details = ViewBindings.findChildViewById(rootView, id);
      if (details == null) {
        break missingId;
      }

      id = R.id.detailsDivider;
      // Any view type satisfies this plain View assignment, so this lookup fails only when no view
      // under rootView carries the id.
      View detailsDivider = ViewBindings.findChildViewById(rootView, id);
      if (detailsDivider == null) {
        break missingId;
      }

      id = R.id.embeddedVideoButton;
      AppCompatButton embeddedVideoButton = ViewBindings.findChildViewById(rootView, id);
      if (embeddedVideoButton == null) {
        break missingId;
      }

      id = R.id.embeddedVideoContainer;
      LinearLayout embeddedVideoContainer = ViewBindings.findChildViewById(rootView, id);
      if (embeddedVideoContainer == null) {
        break missingId;
      }

      id = R.id.embeddedVideoLabel;
      TextView embeddedVideoLabel = ViewBindings.findChildViewById(rootView, id);
      if (embeddedVideoLabel == null) {
        break missingId;
      }

      id = R.id.exhibitorsHeader;
      TextView exhibitorsHeader = ViewBindings.findChildViewById(rootView, id);
      if (exhibitorsHeader == null) {
        break missingId;
      }

      id = R.id.exhibitorsItemsContainer;
      LinearLayout exhibitorsItemsContainer = ViewBindings.findChildViewById(rootView, id);
      if (exhibitorsItemsContainer == null) {
        break missingId;
      }

      id = R.id.featured;
      TextView featured = ViewBindings.findChildViewById(rootView, id);
      if (featured == null) {
        break missingId;
      }

      id = R.id.informationContainer;
      // Every group view is required. A layout whose information group lacks informationSpacer
      // fails bind at that lookup, and the message names it.
      LinearLayout informationContainer = ViewBindings.findChildViewById(rootView, id);
      if (informationContainer == null) {
        break missingId;
      }

      id = R.id.informationHeader;
      TextView informationHeader = ViewBindings.findChildViewById(rootView, id);
      if (informationHeader == null) {
        break missingId;
      }

      id = R.id.informationSpacer;
      View informationSpacer = ViewBindings.findChildViewById(rootView, id);
      if (informationSpacer == null) {
        break missingId;
      }

      id = R.id.innerContainer;
      LinearLayout innerContainer = ViewBindings.findChildViewById(rootView, id);
      if (innerContainer == null) {
        break missingId;
      }

      id = R.id.location;
      TextView location = ViewBindings.findChildViewById(rootView, id);
      if (location == null) {
        break missingId;
      }

      id = R.id.notes;
      // Assigned to EditText. A plain TextView under this id would be found but would fail here
      // with ClassCastException rather than reaching the NullPointerException below.
      EditText notes = ViewBindings.findChildViewById(rootView, id);
      if (notes == null) {
        break missingId;
      }

      id = R.id.notesDisclosure;
      ImageView notesDisclosure = ViewBindings.findChildViewById(rootView, id);
      if (notesDisclosure == null) {
        break missingId;
      }

      id = R.id.notesLink;
      TextView notesLink = ViewBindings.findChildViewById(rootView, id);
      if (notesLink == null) {
        break missingId;
      }

      id = R.id.parentSessionContainer;
      RelativeLayout parentSessionContainer = ViewBindings.findChildViewById(rootView, id);
      if (parentSessionContainer == null) {
        break missingId;
      }

      id = R.id.parentSessionDate;
      TextView parentSessionDate = ViewBindings.findChildViewById(rootView, id);
      if (parentSessionDate == null) {
        break missingId;
      }

      id = R.id.parentSessionDisclosure;
      ImageView parentSessionDisclosure = ViewBindings.findChildViewById(rootView, id);
      if (parentSessionDisclosure == null) {
        break missingId;
      }

      id = R.id.parentSessionHeader;
      TextView parentSessionHeader = ViewBindings.findChildViewById(rootView, id);
      if (parentSessionHeader == null) {
        break missingId;
      }

      id = R.id.parentSessionLocation;
      TextView parentSessionLocation = ViewBindings.findChildViewById(rootView, id);
      if (parentSessionLocation == null) {
        break missingId;
      }

      id = R.id.parentSessionName;
      TextView parentSessionName = ViewBindings.findChildViewById(rootView, id);
      if (parentSessionName == null) {
        // Views set to GONE or INVISIBLE are still found by id. Only a parent session view absent
        // from the tree makes bind fail.
        break missingId;
      }

      id = R.id.postButton;
      AppCompatButton postButton = ViewBindings.findChildViewById(rootView, id);
      if (postButton == null) {
        break missingId;
      }

      id = R.id.postsLink;
      TextView postsLink = ViewBindings.findChildViewById(rootView, id);
      if (postsLink == null) {
        break missingId;
      }

      id = R.id.resourcesContainer;
      LinearLayout resourcesContainer = ViewBindings.findChildViewById(rootView, id);
      if (resourcesContainer == null) {
        break missingId;
      }

      id = R.id.resourcesHeader;
      TextView resourcesHeader = ViewBindings.findChildViewById(rootView, id);
      if (resourcesHeader == null) {
        break missingId;
      }

      id = R.id.resourcesNoItemsContainer;
      LinearLayout resourcesNoItemsContainer = ViewBindings.findChildViewById(rootView, id);
      if (resourcesNoItemsContainer == null) {
        break missingId;
      }

      id = R.id.resourcesNoItemsDetailsButton;
      AppCompatButton resourcesNoItemsDetailsButton = ViewBindings.findChildViewById(rootView, id);
      if (resourcesNoItemsDetailsButton == null) {
        break missingId;
      }

      id = R.id.resourcesNoItemsDetailsText;
      TextView resourcesNoItemsDetailsText = ViewBindings.findChildViewById(rootView, id);
      if (resourcesNoItemsDetailsText == null) {
        break missingId;
      }

      id = R.id.resourcesNoItemsMainText;
      TextView resourcesNoItemsMainText = ViewBindings.findChildViewById(rootView, id);
      if (resourcesNoItemsMainText == null) {
        break missingId;
      }

      // scrollView is the root itself, so it is not looked up.
      ScrollView scrollView = (ScrollView) rootView;

      // Lookups resume after the root assignment, which has no null check. speakersContainer,
      // tags, title and toggle are searched only after all forty-six earlier lookups succeeded.
      id = R.id.speakersContainer;
      LinearLayout speakersContainer = ViewBindings.findChildViewById(rootView, id);
      if (speakersContainer == null) {
        break missingId;
      }

      id = R.id.tags;
      TextView tags = ViewBindings.findChildViewById(rootView, id);
      if (tags == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // toggle is the fiftieth and last lookup. If it alone is missing, all forty-nine before it
      // succeed and the message ends in id/toggle.
      id = R.id.toggle;
      ImageView toggle = ViewBindings.findChildViewById(rootView, id);
      if (toggle == null) {
        break missingId;
      }

      // Arguments follow the parameter order exactly. scrollView sits between
      // resourcesNoItemsMainText and speakersContainer, matching its alphabetical field position.
      return new FragmentSessiondetailBinding((ScrollView) rootView, accessDenied,
          accessDeniedInstructions, accessDeniedTitle, checkedIn, checkinButton, checkinContainer,
          checkinHeader, checkinLabel, childSessionsContainer, childSessionsHeader,
          childSessionsLabel, childSessionsSelectButton, childSessionsSelectIcon,
          childSessionsSelectLabel, customItemsContainer, date, details, detailsDivider,
          embeddedVideoButton, embeddedVideoContainer, embeddedVideoLabel, exhibitorsHeader,
          exhibitorsItemsContainer, featured, informationContainer, informationHeader,
          informationSpacer, innerContainer, location, notes, notesDisclosure, notesLink,
          parentSessionContainer, parentSessionDate, parentSessionDisclosure, parentSessionHeader,
          parentSessionLocation, parentSessionName, postButton, postsLink, resourcesContainer,
          resourcesHeader, resourcesNoItemsContainer, resourcesNoItemsDetailsButton,
          resourcesNoItemsDetailsText, resourcesNoItemsMainText, scrollView, speakersContainer,
          tags, title, toggle);
    }
    // getResourceName turns the constant of the failed lookup into a package:id/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
