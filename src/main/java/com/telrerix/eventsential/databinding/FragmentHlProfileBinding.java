/*
 * Binds the fragment_hl_profile view tree, a ScrollView root holding TextViews, LinearLayout and
 * RelativeLayout containers, an AppCompatButton and an included avatar layout, into one object of
 * typed final fields. Both inflate overloads build the tree and hand its root to bind. bind looks
 * up nineteen children by id in alphabetical field order and binds the avatar include through
 * AvatarBinding, and only then calls the private constructor. An instance therefore exists only
 * once every lookup succeeded; the first missing id stops the walk and is named in the thrown
 * exception.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * Typed views of R.layout.fragment_hl_profile. bind looks up every non-null field and throws if one
 * is missing.
 */
public final class FragmentHlProfileBinding implements ViewBinding {
  /**
   * Held privately and exposed through getRoot; bind casts the inflated root to ScrollView, so the
   * layout's root must be one.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView address;

  @NonNull
  public final RelativeLayout addressRow;

  /**
   * Binding of the included avatar layout; its views are reached through its own fields.
   */
  @NonNull
  public final AvatarBinding avatar;

  @NonNull
  public final TextView bio;

  @NonNull
  public final TextView bioHeader;

  @NonNull
  public final TextView companyName;

  @NonNull
  public final LinearLayout demographicsContainer;

  @NonNull
  public final TextView education;

  @NonNull
  public final TextView educationHeader;

  @NonNull
  public final LinearLayout emailContainer;

  @NonNull
  public final TextView jobHistory;

  @NonNull
  public final TextView jobHistoryHeader;

  @NonNull
  public final TextView jobTitle;

  /**
   * Typed as AppCompatButton; because findChildViewById is generic, a view under R.id.loginPrompt
   * of another class fails with ClassCastException in bind instead of the missing-id exception.
   */
  @NonNull
  public final AppCompatButton loginPrompt;

  @NonNull
  public final TextView name;

  @NonNull
  public final LinearLayout outerContainer;

  @NonNull
  public final LinearLayout phoneContainer;

  @NonNull
  public final TextView website;

  @NonNull
  public final RelativeLayout websiteRow;

  /**
   * Private, so bind is the only way to obtain an instance; it stores the arguments without checks
   * of its own.
   */
  private FragmentHlProfileBinding(@NonNull ScrollView rootView, @NonNull TextView address,
      @NonNull RelativeLayout addressRow, @NonNull AvatarBinding avatar, @NonNull TextView bio,
      @NonNull TextView bioHeader, @NonNull TextView companyName,
      @NonNull LinearLayout demographicsContainer, @NonNull TextView education,
      @NonNull TextView educationHeader, @NonNull LinearLayout emailContainer,
      @NonNull TextView jobHistory, @NonNull TextView jobHistoryHeader, @NonNull TextView jobTitle,
      @NonNull AppCompatButton loginPrompt, @NonNull TextView name,
      @NonNull LinearLayout outerContainer, @NonNull LinearLayout phoneContainer,
      @NonNull TextView website, @NonNull RelativeLayout websiteRow) {
    this.rootView = rootView;
    this.address = address;
    this.addressRow = addressRow;
    this.avatar = avatar;
    this.bio = bio;
    this.bioHeader = bioHeader;
    this.companyName = companyName;
    this.demographicsContainer = demographicsContainer;
    this.education = education;
    this.educationHeader = educationHeader;
    this.emailContainer = emailContainer;
    this.jobHistory = jobHistory;
    this.jobHistoryHeader = jobHistoryHeader;
    this.jobTitle = jobTitle;
    this.loginPrompt = loginPrompt;
    this.name = name;
    this.outerContainer = outerContainer;
    this.phoneContainer = phoneContainer;
    this.website = website;
    this.websiteRow = websiteRow;
  }

  /**
   * Returns the stored root narrowed to ScrollView, so callers need no cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root's layout attributes have nothing to build LayoutParams from
   * until a caller adds the view.
   */
  @NonNull
  public static FragmentHlProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static FragmentHlProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_hl_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so when attachToParent is true and a lookup fails, the exception
    // leaves the root already added to parent.
    return bind(root);
  }

  /**
   * Expects a root from fragment_hl_profile or a tree with the same ids and types. A root that is
   * not a ViewGroup makes the first lookup return null, and the error then names address.
   */
  @NonNull
  public static FragmentHlProfileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // Lookups stop at the first miss. If both address and website are absent, only address is
      // reported, because website is never reached.
      id = R.id.address;
      TextView address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.addressRow;
      RelativeLayout addressRow = ViewBindings.findChildViewById(rootView, id);
      if (addressRow == null) {
        break missingId;
      }

      // Any exception from AvatarBinding.bind propagates before bio and the later ids are looked
      // up, so an avatar problem is reported ahead of any later missing view.
      id = R.id.avatar;
      View avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }
      // The included layout is bound by its own class, which checks its own views.
      AvatarBinding binding_avatar = AvatarBinding.bind(avatar);

      id = R.id.bio;
      TextView bio = ViewBindings.findChildViewById(rootView, id);
      if (bio == null) {
        break missingId;
      }

      id = R.id.bioHeader;
      TextView bioHeader = ViewBindings.findChildViewById(rootView, id);
      if (bioHeader == null) {
        break missingId;
      }

      id = R.id.companyName;
      TextView companyName = ViewBindings.findChildViewById(rootView, id);
      if (companyName == null) {
        break missingId;
      }

      id = R.id.demographicsContainer;
      LinearLayout demographicsContainer = ViewBindings.findChildViewById(rootView, id);
      if (demographicsContainer == null) {
        break missingId;
      }

      id = R.id.education;
      TextView education = ViewBindings.findChildViewById(rootView, id);
      if (education == null) {
        break missingId;
      }

      id = R.id.educationHeader;
      TextView educationHeader = ViewBindings.findChildViewById(rootView, id);
      if (educationHeader == null) {
        break missingId;
      }

      id = R.id.emailContainer;
      LinearLayout emailContainer = ViewBindings.findChildViewById(rootView, id);
      if (emailContainer == null) {
        break missingId;
      }

      id = R.id.jobHistory;
      TextView jobHistory = ViewBindings.findChildViewById(rootView, id);
      if (jobHistory == null) {
        break missingId;
      }

      id = R.id.jobHistoryHeader;
      TextView jobHistoryHeader = ViewBindings.findChildViewById(rootView, id);
      if (jobHistoryHeader == null) {
        break missingId;
      }

      id = R.id.jobTitle;
      TextView jobTitle = ViewBindings.findChildViewById(rootView, id);
      if (jobTitle == null) {
        break missingId;
      }

      id = R.id.loginPrompt;
      AppCompatButton loginPrompt = ViewBindings.findChildViewById(rootView, id);
      if (loginPrompt == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.outerContainer;
      LinearLayout outerContainer = ViewBindings.findChildViewById(rootView, id);
      if (outerContainer == null) {
        break missingId;
      }

      id = R.id.phoneContainer;
      LinearLayout phoneContainer = ViewBindings.findChildViewById(rootView, id);
      if (phoneContainer == null) {
        break missingId;
      }

      id = R.id.website;
      TextView website = ViewBindings.findChildViewById(rootView, id);
      if (website == null) {
        break missingId;
      }

      // websiteRow is the last check; passing it means all nineteen views, including the avatar
      // include, were found.
      id = R.id.websiteRow;
      RelativeLayout websiteRow = ViewBindings.findChildViewById(rootView, id);
      if (websiteRow == null) {
        break missingId;
      }

      // Constructor arguments follow the field order, with binding_avatar, not the raw avatar
      // View, filling the avatar slot.
      return new FragmentHlProfileBinding((ScrollView) rootView, address, addressRow,
          binding_avatar, bio, bioHeader, companyName, demographicsContainer, education,
          educationHeader, emailContainer, jobHistory, jobHistoryHeader, jobTitle, loginPrompt,
          name, outerContainer, phoneContainer, website, websiteRow);
    }
    // Example: a layout lacking only jobTitle passes the first twelve lookups, leaves id at
    // R.id.jobTitle, and throws with a message ending in a name of the form package:id/jobTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
