/*
 * Gives typed access to the views of the fragment_socialprofile layout, so callers avoid repeated
 * id lookups. Both inflate overloads inflate that layout and pass its root to bind. bind looks up
 * each required id below the root, in the same alphabetical order as the fields, and hands every
 * result to the private constructor. Three entries are nested bindings rather than plain views:
 * the access-denied section and two avatars. If any id is absent, bind stops at the first one and
 * throws a NullPointerException naming it, so a binding object exists only when every field can be
 * filled.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
 * Instances come only from bind, directly or through inflate, because the constructor is private;
 * every public field is final and set once, so a binding stays tied to the view tree it was built
 * from.
 */
public final class FragmentSocialprofileBinding implements ViewBinding {
  /**
   * Holds the same object as scrollView, because bind casts the one rootView argument for both;
   * getRoot returns this field.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Holds a wrapper binding built from the view with id accessDenied, not the view itself; that
   * section's own views are reached through this object.
   */
  @NonNull
  public final AccessDeniedSectionBinding accessDenied;

  /**
   * Holds a FrameLayout distinct from the accessDenied section above; both are looked up
   * separately by their own ids.
   */
  @NonNull
  public final FrameLayout accessDeniedContainer;

  @NonNull
  public final LinearLayout contactInfoContainer;

  @NonNull
  public final TextView contactInfoHeader;

  @NonNull
  public final LinearLayout externalIdentitiesContainer;

  @NonNull
  public final RelativeLayout headerContainer;

  @NonNull
  public final TextView muted;

  @NonNull
  public final LinearLayout outerContainer;

  /**
   * Holds the first of two separate AvatarBinding instances; this one wraps the subtree under
   * profileAvatar, while rosterAvatar wraps a different subtree.
   */
  @NonNull
  public final AvatarBinding profileAvatar;

  @NonNull
  public final TextView profileBio;

  @NonNull
  public final TextView profileBioHeader;

  @NonNull
  public final TextView profileCompany;

  @NonNull
  public final LinearLayout profileContainer;

  /**
   * Email, phone and website each come as a group of four fields here: the text, a disclosure
   * ImageView, a plain View divider and the enclosing RelativeLayout row.
   */
  @NonNull
  public final TextView profileEmail;

  @NonNull
  public final ImageView profileEmailDisclosure;

  @NonNull
  public final View profileEmailDivider;

  @NonNull
  public final RelativeLayout profileEmailRow;

  @NonNull
  public final TextView profileName;

  @NonNull
  public final TextView profilePhone;

  @NonNull
  public final ImageView profilePhoneDisclosure;

  @NonNull
  public final View profilePhoneDivider;

  @NonNull
  public final RelativeLayout profilePhoneRow;

  @NonNull
  public final TextView profileTitle;

  @NonNull
  public final TextView profileWebsite;

  @NonNull
  public final ImageView profileWebsiteDisclosure;

  @NonNull
  public final View profileWebsiteDivider;

  @NonNull
  public final RelativeLayout profileWebsiteRow;

  /**
   * Holds the second AvatarBinding; it is built from its own view lookup, so changing one avatar
   * binding leaves the other untouched.
   */
  @NonNull
  public final AvatarBinding rosterAvatar;

  @NonNull
  public final TextView rosterCompany;

  /**
   * The roster group repeats the profile group's email, phone and website rows and adds two custom
   * rows, each with a label and a value TextView.
   */
  @NonNull
  public final TextView rosterCustom1;

  /**
   * Only the first custom row has a divider field; the second custom row is bound without one.
   */
  @NonNull
  public final View rosterCustom1Divider;

  @NonNull
  public final TextView rosterCustom1Label;

  @NonNull
  public final RelativeLayout rosterCustom1Row;

  @NonNull
  public final TextView rosterCustom2;

  @NonNull
  public final TextView rosterCustom2Label;

  @NonNull
  public final RelativeLayout rosterCustom2Row;

  @NonNull
  public final TextView rosterEmail;

  @NonNull
  public final ImageView rosterEmailDisclosure;

  @NonNull
  public final View rosterEmailDivider;

  @NonNull
  public final RelativeLayout rosterEmailRow;

  /**
   * Holds the roster header text, separate from rosterHeaderContainer and rosterHeaderDivider,
   * which are bound as their own fields.
   */
  @NonNull
  public final TextView rosterHeader;

  @NonNull
  public final RelativeLayout rosterHeaderContainer;

  @NonNull
  public final View rosterHeaderDivider;

  @NonNull
  public final TextView rosterName;

  @NonNull
  public final TextView rosterPhone;

  @NonNull
  public final ImageView rosterPhoneDisclosure;

  @NonNull
  public final View rosterPhoneDivider;

  @NonNull
  public final RelativeLayout rosterPhoneRow;

  @NonNull
  public final LinearLayout rosterSection;

  @NonNull
  public final TextView rosterTitle;

  @NonNull
  public final TextView rosterWebsite;

  @NonNull
  public final ImageView rosterWebsiteDisclosure;

  @NonNull
  public final View rosterWebsiteDivider;

  @NonNull
  public final RelativeLayout rosterWebsiteRow;

  /**
   * Is never looked up by id; bind fills it by casting the root, so it refers to the same
   * ScrollView as getRoot().
   */
  @NonNull
  public final ScrollView scrollView;

  /**
   * Typed as AppCompatButton, so the view under this id must be that class or a subclass for the
   * typed lookup in bind to succeed.
   */
  @NonNull
  public final AppCompatButton sendMessage;

  /**
   * Parameters follow the field order exactly; many neighbouring parameters share the type
   * TextView or View, so swapping two arguments in the call from bind would still compile but
   * would wire fields to the wrong views.
   */
  private FragmentSocialprofileBinding(@NonNull ScrollView rootView,
      @NonNull AccessDeniedSectionBinding accessDenied,
      @NonNull FrameLayout accessDeniedContainer, @NonNull LinearLayout contactInfoContainer,
      @NonNull TextView contactInfoHeader, @NonNull LinearLayout externalIdentitiesContainer,
      @NonNull RelativeLayout headerContainer, @NonNull TextView muted,
      @NonNull LinearLayout outerContainer, @NonNull AvatarBinding profileAvatar,
      @NonNull TextView profileBio, @NonNull TextView profileBioHeader,
      @NonNull TextView profileCompany, @NonNull LinearLayout profileContainer,
      @NonNull TextView profileEmail, @NonNull ImageView profileEmailDisclosure,
      @NonNull View profileEmailDivider, @NonNull RelativeLayout profileEmailRow,
      @NonNull TextView profileName, @NonNull TextView profilePhone,
      @NonNull ImageView profilePhoneDisclosure, @NonNull View profilePhoneDivider,
      @NonNull RelativeLayout profilePhoneRow, @NonNull TextView profileTitle,
      @NonNull TextView profileWebsite, @NonNull ImageView profileWebsiteDisclosure,
      @NonNull View profileWebsiteDivider, @NonNull RelativeLayout profileWebsiteRow,
      @NonNull AvatarBinding rosterAvatar, @NonNull TextView rosterCompany,
      @NonNull TextView rosterCustom1, @NonNull View rosterCustom1Divider,
      @NonNull TextView rosterCustom1Label, @NonNull RelativeLayout rosterCustom1Row,
      @NonNull TextView rosterCustom2, @NonNull TextView rosterCustom2Label,
      @NonNull RelativeLayout rosterCustom2Row, @NonNull TextView rosterEmail,
      @NonNull ImageView rosterEmailDisclosure, @NonNull View rosterEmailDivider,
      @NonNull RelativeLayout rosterEmailRow, @NonNull TextView rosterHeader,
      @NonNull RelativeLayout rosterHeaderContainer, @NonNull View rosterHeaderDivider,
      @NonNull TextView rosterName, @NonNull TextView rosterPhone,
      @NonNull ImageView rosterPhoneDisclosure, @NonNull View rosterPhoneDivider,
      @NonNull RelativeLayout rosterPhoneRow, @NonNull LinearLayout rosterSection,
      @NonNull TextView rosterTitle, @NonNull TextView rosterWebsite,
      @NonNull ImageView rosterWebsiteDisclosure, @NonNull View rosterWebsiteDivider,
      @NonNull RelativeLayout rosterWebsiteRow, @NonNull ScrollView scrollView,
      @NonNull AppCompatButton sendMessage) {
    // No null checks are made here; the only caller, bind, reaches the constructor call after
    // every lookup has returned non-null.
    this.rootView = rootView;
    this.accessDenied = accessDenied;
    this.accessDeniedContainer = accessDeniedContainer;
    this.contactInfoContainer = contactInfoContainer;
    this.contactInfoHeader = contactInfoHeader;
    this.externalIdentitiesContainer = externalIdentitiesContainer;
    this.headerContainer = headerContainer;
    this.muted = muted;
    this.outerContainer = outerContainer;
    this.profileAvatar = profileAvatar;
    this.profileBio = profileBio;
    this.profileBioHeader = profileBioHeader;
    this.profileCompany = profileCompany;
    this.profileContainer = profileContainer;
    this.profileEmail = profileEmail;
    this.profileEmailDisclosure = profileEmailDisclosure;
    this.profileEmailDivider = profileEmailDivider;
    this.profileEmailRow = profileEmailRow;
    this.profileName = profileName;
    this.profilePhone = profilePhone;
    this.profilePhoneDisclosure = profilePhoneDisclosure;
    this.profilePhoneDivider = profilePhoneDivider;
    this.profilePhoneRow = profilePhoneRow;
    this.profileTitle = profileTitle;
    this.profileWebsite = profileWebsite;
    this.profileWebsiteDisclosure = profileWebsiteDisclosure;
    this.profileWebsiteDivider = profileWebsiteDivider;
    this.profileWebsiteRow = profileWebsiteRow;
    this.rosterAvatar = rosterAvatar;
    this.rosterCompany = rosterCompany;
    this.rosterCustom1 = rosterCustom1;
    this.rosterCustom1Divider = rosterCustom1Divider;
    this.rosterCustom1Label = rosterCustom1Label;
    this.rosterCustom1Row = rosterCustom1Row;
    this.rosterCustom2 = rosterCustom2;
    this.rosterCustom2Label = rosterCustom2Label;
    this.rosterCustom2Row = rosterCustom2Row;
    this.rosterEmail = rosterEmail;
    this.rosterEmailDisclosure = rosterEmailDisclosure;
    this.rosterEmailDivider = rosterEmailDivider;
    this.rosterEmailRow = rosterEmailRow;
    this.rosterHeader = rosterHeader;
    this.rosterHeaderContainer = rosterHeaderContainer;
    this.rosterHeaderDivider = rosterHeaderDivider;
    this.rosterName = rosterName;
    this.rosterPhone = rosterPhone;
    this.rosterPhoneDisclosure = rosterPhoneDisclosure;
    this.rosterPhoneDivider = rosterPhoneDivider;
    this.rosterPhoneRow = rosterPhoneRow;
    this.rosterSection = rosterSection;
    this.rosterTitle = rosterTitle;
    this.rosterWebsite = rosterWebsite;
    this.rosterWebsiteDisclosure = rosterWebsiteDisclosure;
    this.rosterWebsiteDivider = rosterWebsiteDivider;
    this.rosterWebsiteRow = rosterWebsiteRow;
    this.scrollView = scrollView;
    this.sendMessage = sendMessage;
  }

  /**
   * Narrows the View return type of ViewBinding.getRoot to ScrollView, so callers get the concrete
   * root type without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment; without a parent, LayoutInflater does not turn the
   * root element's layout_ attributes into layout params.
   */
  @NonNull
  public static FragmentSocialprofileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because the root is then added to it
   * with addView.
   */
  @NonNull
  public static FragmentSocialprofileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot set to false and attaches by hand below; the parent is
    // still passed so the root gets layout params generated for that parent type.
    View root = inflater.inflate(R.layout.fragment_socialprofile, parent, false);
    // Adding the root here instead of through inflate keeps root as the inflated layout's own
    // root, which is what bind needs to find its ids and cast it to ScrollView.
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookups in bind search below the inflated root, so attaching to the parent first does not
    // change which views are found.
    return bind(root);
  }

  /**
   * Also usable on a view inflated elsewhere, as long as it is a ScrollView whose subtree contains
   * every required id; otherwise it throws instead of returning a partial binding.
   */
  @NonNull
  public static FragmentSocialprofileBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be named in the exception.
    int id;
    // The labelled block exists so that any failed lookup can break straight out of it; the
    // success path returns from inside the block, so the code after it only runs when a view is
    // missing.
    missingId: {
      // Each id is assigned before its lookup, so when a break occurs id already holds the id that
      // was not found.
      id = R.id.accessDenied;
      // findChildViewById searches below rootView and infers its return type from the assignment;
      // a view of the wrong class under this id would raise a ClassCastException here rather than
      // the missing-view exception.
      View accessDenied = ViewBindings.findChildViewById(rootView, id);
      if (accessDenied == null) {
        break missingId;
      }
      // Wraps the found view in its own binding right away, so the constructor receives the
      // wrapper type that the accessDenied field declares.
      AccessDeniedSectionBinding binding_accessDenied = AccessDeniedSectionBinding.bind(accessDenied);

      id = R.id.accessDeniedContainer;
      FrameLayout accessDeniedContainer = ViewBindings.findChildViewById(rootView, id);
      if (accessDeniedContainer == null) {
        break missingId;
      }

      id = R.id.contactInfoContainer;
      LinearLayout contactInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (contactInfoContainer == null) {
        break missingId;
      }

      id = R.id.contactInfoHeader;
      TextView contactInfoHeader = ViewBindings.findChildViewById(rootView, id);
      if (contactInfoHeader == null) {
        break missingId;
      }

      id = R.id.externalIdentitiesContainer;
      LinearLayout externalIdentitiesContainer = ViewBindings.findChildViewById(rootView, id);
      if (externalIdentitiesContainer == null) {
        break missingId;
      }

      id = R.id.headerContainer;
      RelativeLayout headerContainer = ViewBindings.findChildViewById(rootView, id);
      if (headerContainer == null) {
        break missingId;
      }

      // Lookup order decides which id is reported: if both muted and profileBio were absent, the
      // exception would name muted, because it is looked up first.
      id = R.id.muted;
      TextView muted = ViewBindings.findChildViewById(rootView, id);
      if (muted == null) {
        break missingId;
      }

      id = R.id.outerContainer;
      LinearLayout outerContainer = ViewBindings.findChildViewById(rootView, id);
      if (outerContainer == null) {
        break missingId;
      }

      id = R.id.profileAvatar;
      // Fetched as a plain View because its only use is being passed to AvatarBinding.bind on the
      // next line.
      View profileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (profileAvatar == null) {
        break missingId;
      }
      AvatarBinding binding_profileAvatar = AvatarBinding.bind(profileAvatar);

      id = R.id.profileBio;
      TextView profileBio = ViewBindings.findChildViewById(rootView, id);
      if (profileBio == null) {
        break missingId;
      }

      id = R.id.profileBioHeader;
      TextView profileBioHeader = ViewBindings.findChildViewById(rootView, id);
      if (profileBioHeader == null) {
        break missingId;
      }

      id = R.id.profileCompany;
      TextView profileCompany = ViewBindings.findChildViewById(rootView, id);
      if (profileCompany == null) {
        break missingId;
      }

      id = R.id.profileContainer;
      LinearLayout profileContainer = ViewBindings.findChildViewById(rootView, id);
      if (profileContainer == null) {
        break missingId;
      }

      id = R.id.profileEmail;
      TextView profileEmail = ViewBindings.findChildViewById(rootView, id);
      if (profileEmail == null) {
        break missingId;
      }

      id = R.id.profileEmailDisclosure;
      ImageView profileEmailDisclosure = ViewBindings.findChildViewById(rootView, id);
      if (profileEmailDisclosure == null) {
        break missingId;
      }

      // Dividers are bound as plain View, so any view class carrying this id passes the typed
      // lookup.
      id = R.id.profileEmailDivider;
      View profileEmailDivider = ViewBindings.findChildViewById(rootView, id);
      if (profileEmailDivider == null) {
        break missingId;
      }

      id = R.id.profileEmailRow;
      RelativeLayout profileEmailRow = ViewBindings.findChildViewById(rootView, id);
      if (profileEmailRow == null) {
        break missingId;
      }

      id = R.id.profileName;
      TextView profileName = ViewBindings.findChildViewById(rootView, id);
      if (profileName == null) {
        break missingId;
      }

      id = R.id.profilePhone;
      TextView profilePhone = ViewBindings.findChildViewById(rootView, id);
      if (profilePhone == null) {
        break missingId;
      }

      id = R.id.profilePhoneDisclosure;
      ImageView profilePhoneDisclosure = ViewBindings.findChildViewById(rootView, id);
      if (profilePhoneDisclosure == null) {
        break missingId;
      }

      id = R.id.profilePhoneDivider;
      View profilePhoneDivider = ViewBindings.findChildViewById(rootView, id);
      if (profilePhoneDivider == null) {
        break missingId;
      }

      id = R.id.profilePhoneRow;
      RelativeLayout profilePhoneRow = ViewBindings.findChildViewById(rootView, id);
      if (profilePhoneRow == null) {
        break missingId;
      }

      id = R.id.profileTitle;
      TextView profileTitle = ViewBindings.findChildViewById(rootView, id);
      if (profileTitle == null) {
        break missingId;
      }

      id = R.id.profileWebsite;
      TextView profileWebsite = ViewBindings.findChildViewById(rootView, id);
      if (profileWebsite == null) {
        break missingId;
      }

      id = R.id.profileWebsiteDisclosure;
      ImageView profileWebsiteDisclosure = ViewBindings.findChildViewById(rootView, id);
      if (profileWebsiteDisclosure == null) {
        break missingId;
      }

      id = R.id.profileWebsiteDivider;
      View profileWebsiteDivider = ViewBindings.findChildViewById(rootView, id);
      if (profileWebsiteDivider == null) {
        break missingId;
      }

      id = R.id.profileWebsiteRow;
      RelativeLayout profileWebsiteRow = ViewBindings.findChildViewById(rootView, id);
      if (profileWebsiteRow == null) {
        break missingId;
      }

      // Same pattern as profileAvatar: a plain View lookup, then a separate AvatarBinding built
      // from it for the rosterAvatar field.
      id = R.id.rosterAvatar;
      View rosterAvatar = ViewBindings.findChildViewById(rootView, id);
      if (rosterAvatar == null) {
        break missingId;
      }
      AvatarBinding binding_rosterAvatar = AvatarBinding.bind(rosterAvatar);

      id = R.id.rosterCompany;
      TextView rosterCompany = ViewBindings.findChildViewById(rootView, id);
      if (rosterCompany == null) {
        break missingId;
      }

      id = R.id.rosterCustom1;
      TextView rosterCustom1 = ViewBindings.findChildViewById(rootView, id);
      if (rosterCustom1 == null) {
        break missingId;
      }

      id = R.id.rosterCustom1Divider;
      View rosterCustom1Divider = ViewBindings.findChildViewById(rootView, id);
      if (rosterCustom1Divider == null) {
        break missingId;
      }

      id = R.id.rosterCustom1Label;
      TextView rosterCustom1Label = ViewBindings.findChildViewById(rootView, id);
      if (rosterCustom1Label == null) {
        break missingId;
      }

      // Rows are looked up independently of the text, label and divider views inside them, so each
      // of those ids must exist in the subtree on its own.
      id = R.id.rosterCustom1Row;
      RelativeLayout rosterCustom1Row = ViewBindings.findChildViewById(rootView, id);
      if (rosterCustom1Row == null) {
        break missingId;
      }

      id = R.id.rosterCustom2;
      TextView rosterCustom2 = ViewBindings.findChildViewById(rootView, id);
      if (rosterCustom2 == null) {
        break missingId;
      }

      id = R.id.rosterCustom2Label;
      TextView rosterCustom2Label = ViewBindings.findChildViewById(rootView, id);
      if (rosterCustom2Label == null) {
        break missingId;
      }

      // The second custom row is looked up without a divider, matching the fields; adding a
      // divider id to the layout alone would not add a field.
      id = R.id.rosterCustom2Row;
      RelativeLayout rosterCustom2Row = ViewBindings.findChildViewById(rootView, id);
      if (rosterCustom2Row == null) {
        break missingId;
      }

      id = R.id.rosterEmail;
      TextView rosterEmail = ViewBindings.findChildViewById(rootView, id);
      if (rosterEmail == null) {
        break missingId;
      }

      id = R.id.rosterEmailDisclosure;
      ImageView rosterEmailDisclosure = ViewBindings.findChildViewById(rootView, id);
      if (rosterEmailDisclosure == null) {
        break missingId;
      }

      id = R.id.rosterEmailDivider;
      View rosterEmailDivider = ViewBindings.findChildViewById(rootView, id);
      if (rosterEmailDivider == null) {
        break missingId;
      }

      id = R.id.rosterEmailRow;
      RelativeLayout rosterEmailRow = ViewBindings.findChildViewById(rootView, id);
      if (rosterEmailRow == null) {
        break missingId;
      }

      id = R.id.rosterHeader;
      TextView rosterHeader = ViewBindings.findChildViewById(rootView, id);
      if (rosterHeader == null) {
        break missingId;
      }

      id = R.id.rosterHeaderContainer;
      RelativeLayout rosterHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (rosterHeaderContainer == null) {
        break missingId;
      }

      id = R.id.rosterHeaderDivider;
      View rosterHeaderDivider = ViewBindings.findChildViewById(rootView, id);
      if (rosterHeaderDivider == null) {
        break missingId;
      }

      id = R.id.rosterName;
      TextView rosterName = ViewBindings.findChildViewById(rootView, id);
      if (rosterName == null) {
        break missingId;
      }

      id = R.id.rosterPhone;
      TextView rosterPhone = ViewBindings.findChildViewById(rootView, id);
      if (rosterPhone == null) {
        break missingId;
      }

      id = R.id.rosterPhoneDisclosure;
      ImageView rosterPhoneDisclosure = ViewBindings.findChildViewById(rootView, id);
      if (rosterPhoneDisclosure == null) {
        break missingId;
      }

      id = R.id.rosterPhoneDivider;
      View rosterPhoneDivider = ViewBindings.findChildViewById(rootView, id);
      if (rosterPhoneDivider == null) {
        break missingId;
      }

      id = R.id.rosterPhoneRow;
      RelativeLayout rosterPhoneRow = ViewBindings.findChildViewById(rootView, id);
      if (rosterPhoneRow == null) {
        break missingId;
      }

      // The roster section container is required like every other view; a layout without it makes
      // bind throw even if all roster rows are present.
      id = R.id.rosterSection;
      LinearLayout rosterSection = ViewBindings.findChildViewById(rootView, id);
      if (rosterSection == null) {
        break missingId;
      }

      id = R.id.rosterTitle;
      TextView rosterTitle = ViewBindings.findChildViewById(rootView, id);
      if (rosterTitle == null) {
        break missingId;
      }

      id = R.id.rosterWebsite;
      TextView rosterWebsite = ViewBindings.findChildViewById(rootView, id);
      if (rosterWebsite == null) {
        break missingId;
      }

      id = R.id.rosterWebsiteDisclosure;
      ImageView rosterWebsiteDisclosure = ViewBindings.findChildViewById(rootView, id);
      if (rosterWebsiteDisclosure == null) {
        break missingId;
      }

      id = R.id.rosterWebsiteDivider;
      View rosterWebsiteDivider = ViewBindings.findChildViewById(rootView, id);
      if (rosterWebsiteDivider == null) {
        break missingId;
      }

      id = R.id.rosterWebsiteRow;
      RelativeLayout rosterWebsiteRow = ViewBindings.findChildViewById(rootView, id);
      if (rosterWebsiteRow == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a root that is not a ScrollView throws a
      // ClassCastException here, after all earlier lookups have succeeded.
      ScrollView scrollView = (ScrollView) rootView;

      // Looked up last because the lookups follow alphabetical field order, with scrollView placed
      // before sendMessage.
      id = R.id.sendMessage;
      AppCompatButton sendMessage = ViewBindings.findChildViewById(rootView, id);
      if (sendMessage == null) {
        break missingId;
      }

      // The root is cast to ScrollView again for the rootView parameter; after the cast above this
      // cannot fail, and both fields end up holding the same object.
      return new FragmentSocialprofileBinding((ScrollView) rootView, binding_accessDenied,
          accessDeniedContainer, contactInfoContainer, contactInfoHeader,
          externalIdentitiesContainer, headerContainer, muted, outerContainer, binding_profileAvatar,
          profileBio, profileBioHeader, profileCompany, profileContainer, profileEmail,
          profileEmailDisclosure, profileEmailDivider, profileEmailRow, profileName, profilePhone,
          profilePhoneDisclosure, profilePhoneDivider, profilePhoneRow, profileTitle, profileWebsite,
          profileWebsiteDisclosure, profileWebsiteDivider, profileWebsiteRow, binding_rosterAvatar,
          rosterCompany, rosterCustom1, rosterCustom1Divider, rosterCustom1Label, rosterCustom1Row,
          rosterCustom2, rosterCustom2Label, rosterCustom2Row, rosterEmail, rosterEmailDisclosure,
          rosterEmailDivider, rosterEmailRow, rosterHeader, rosterHeaderContainer,
          rosterHeaderDivider, rosterName, rosterPhone, rosterPhoneDisclosure, rosterPhoneDivider,
          rosterPhoneRow, rosterSection, rosterTitle, rosterWebsite, rosterWebsiteDisclosure,
          rosterWebsiteDivider, rosterWebsiteRow, scrollView, sendMessage);
    }
    // Runs only after a break; getResourceName turns the recorded id into the full
    // package:type/entry name, so if profileBio were missing, id would hold R.id.profileBio and
    // the message would end with that name.
    String missingId = rootView.getResources().getResourceName(id);
    // Reports a missing view as a NullPointerException with the resource name attached, so the
    // caller learns which id the layout lacks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
