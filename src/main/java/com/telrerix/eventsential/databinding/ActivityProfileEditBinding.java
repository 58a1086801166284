/*
 * Holds typed references to the twenty views of the activity_profile_edit layout: nineteen are
 * looked up directly and one is an included toolbar bound through ToolbarBinding. The two inflate
 * methods create the layout and pass its root to bind. bind checks each id under the root in the
 * order written and stops at the first missing one, throwing a NullPointerException that names it.
 * Only when all are present does it call the private constructor. The toolbar is bound partway
 * through that sequence, before website is looked up, and all fields are final once constructed.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

/**
 * Typed view references for R.layout.activity_profile_edit. Only bind constructs it, and only after all
 * views are found.
 */
public final class ActivityProfileEditBinding implements ViewBinding {
  /**
   * This is the same view bind received, cast to LinearLayout and returned as is by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton addEmail;

  @NonNull
  public final ImageView avatarImage;

  @NonNull
  public final LinearLayout avatarTextContainer;

  @NonNull
  public final TextView avatarTextValue;

  @NonNull
  public final LinearLayout avatarUploadProgressContainer;

  @NonNull
  public final EditText bio;

  @NonNull
  public final AppCompatButton camera;

  @NonNull
  public final LinearLayout emailsContainer;

  @NonNull
  public final TextView emailsHeader;

  @NonNull
  public final EditText familyName;

  @NonNull
  public final AppCompatButton gallery;

  @NonNull
  public final EditText givenName;

  @NonNull
  public final EditText jobTitle;

  @NonNull
  public final EditText newEmail;

  @NonNull
  public final EditText organization;

  @NonNull
  public final EditText phone;

  @NonNull
  public final AppCompatButton save;

  @NonNull
  public final ScrollView scrollView;

  /**
   * A ToolbarBinding for the included toolbar layout, not the toolbar view itself. Its views are
   * reached through that binding's own fields.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  public final EditText website;

  /**
   * Argument order follows the lookup order in bind, with the toolbar binding placed before
   * website. Only bind calls this, once every lookup has succeeded.
   */
  private ActivityProfileEditBinding(@NonNull LinearLayout rootView, @NonNull AppCompatButton addEmail, @NonNull ImageView avatarImage, @NonNull LinearLayout avatarTextContainer, @NonNull TextView avatarTextValue, @NonNull LinearLayout avatarUploadProgressContainer, @NonNull EditText bio, @NonNull AppCompatButton camera, @NonNull LinearLayout emailsContainer, @NonNull TextView emailsHeader, @NonNull EditText familyName, @NonNull AppCompatButton gallery, @NonNull EditText givenName, @NonNull EditText jobTitle, @NonNull EditText newEmail, @NonNull EditText organization, @NonNull EditText phone, @NonNull AppCompatButton save, @NonNull ScrollView scrollView, @NonNull ToolbarBinding toolbar, @NonNull EditText website) {
    this.rootView = rootView;
    this.addEmail = addEmail;
    this.avatarImage = avatarImage;
    this.avatarTextContainer = avatarTextContainer;
    this.avatarTextValue = avatarTextValue;
    this.avatarUploadProgressContainer = avatarUploadProgressContainer;
    this.bio = bio;
    this.camera = camera;
    this.emailsContainer = emailsContainer;
    this.emailsHeader = emailsHeader;
    this.familyName = familyName;
    this.gallery = gallery;
    this.givenName = givenName;
    this.jobTitle = jobTitle;
    this.newEmail = newEmail;
    this.organization = organization;
    this.phone = phone;
    this.save = save;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
    this.website = website;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileEditBinding inflate(@NonNull LayoutInflater inflater) {
    // With neither parent nor attach, the root comes back detached and without parent layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so the call returns the layout's own LinearLayout root
    // rather than the parent, which bind then casts.
    View root = inflater.inflate(R.layout.activity_profile_edit, parent, false);
    if (attachToParent) {
      // Throws if parent is null while attachToParent is true. The add happens before bind, so a
      // missing view is reported after the root was already added.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileEditBinding bind(@NonNull View rootView) {
    // Set before each lookup so that, after a break, it names the view that was not found.
    int id;
    // Every failed check breaks out of this labelled block to the throw below. The only normal way
    // out of the block is the return.
    missingId: {
      id = R.id.addEmail;
      // findChildViewById searches below rootView, and its generic result is cast to
      // AppCompatButton on assignment. A view with this id but another class therefore throws
      // ClassCastException instead of breaking.
      AppCompatButton addEmail = ViewBindings.findChildViewById(rootView, id);
      if (addEmail == null) {
        break missingId;
      }

      id = R.id.avatarImage;
      ImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
      if (avatarImage == null) {
        break missingId;
      }

      id = R.id.avatarTextContainer;
      LinearLayout avatarTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (avatarTextContainer == null) {
        break missingId;
      }

      id = R.id.avatarTextValue;
      TextView avatarTextValue = ViewBindings.findChildViewById(rootView, id);
      if (avatarTextValue == null) {
        break missingId;
      }

      id = R.id.avatarUploadProgressContainer;
      LinearLayout avatarUploadProgressContainer = ViewBindings.findChildViewById(rootView, id);
      if (avatarUploadProgressContainer == null) {
        break missingId;
      }

      id = R.id.bio;
      EditText bio = ViewBindings.findChildViewById(rootView, id);
      if (bio == null) {
        break missingId;
      }

      id = R.id.camera;
      AppCompatButton camera = ViewBindings.findChildViewById(rootView, id);
      if (camera == null) {
        break missingId;
      }

      id = R.id.emailsContainer;
      LinearLayout emailsContainer = ViewBindings.findChildViewById(rootView, id);
      if (emailsContainer == null) {
        break missingId;
      }

      id = R.id.emailsHeader;
      TextView emailsHeader = ViewBindings.findChildViewById(rootView, id);
      if (emailsHeader == null) {
        break missingId;
      }

      id = R.id.familyName;
      EditText familyName = ViewBindings.findChildViewById(rootView, id);
      if (familyName == null) {
        break missingId;
      }

      id = R.id.gallery;
      AppCompatButton gallery = ViewBindings.findChildViewById(rootView, id);
      if (gallery == null) {
        break missingId;
      }

      id = R.id.givenName;
      EditText givenName = ViewBindings.findChildViewById(rootView, id);
      if (givenName == null) {
        break missingId;
      }

      id = R.id.jobTitle;
      EditText jobTitle = ViewBindings.findChildViewById(rootView, id);
      if (jobTitle == null) {
        break missingId;
      }

      id = R.id.newEmail;
      EditText newEmail = ViewBindings.findChildViewById(rootView, id);
      if (newEmail == null) {
        break missingId;
      }

      id = R.id.organization;
      EditText organization = ViewBindings.findChildViewById(rootView, id);
      if (organization == null) {
        break missingId;
      }

      id = R.id.phone;
      EditText phone = ViewBindings.findChildViewById(rootView, id);
      if (phone == null) {
        break missingId;
      }

      id = R.id.save;
      AppCompatButton save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Held as a plain View. ToolbarBinding.bind resolves the included layout's own views from
      // it.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // Runs before website is looked up, so ToolbarBinding.bind acts on the toolbar even when
      // website later turns out to be missing.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      id = R.id.website;
      EditText website = ViewBindings.findChildViewById(rootView, id);
      if (website == null) {
        break missingId;
      }

      // Reached only after all twenty checks pass. The cast demands a LinearLayout root and throws
      // ClassCastException otherwise.
      return new ActivityProfileEditBinding((LinearLayout) rootView, addEmail, avatarImage, avatarTextContainer, avatarTextValue, avatarUploadProgressContainer, bio, camera, emailsContainer, emailsHeader, familyName, gallery, givenName, jobTitle, newEmail, organization, phone, save, scrollView, binding_toolbar, website);
    }
    // getResourceName gives the package:id/name form. A layout missing both phone and website
    // yields a message ending in id/phone, because phone is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
