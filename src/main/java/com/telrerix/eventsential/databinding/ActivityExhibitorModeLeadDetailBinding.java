/*
 * Wraps an inflated activity_exhibitor_mode_lead_detail tree in an object that exposes twenty-nine
 * views and the binding of the included toolbar as final fields. The inflate methods build the
 * tree and hand it to bind. bind resolves each id in a fixed order and, only when every lookup
 * succeeds, passes the results to the private constructor, whose parameter order it must match.
 * The root LinearLayout is kept for getRoot, and the binding keeps no other state.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.activity_exhibitor_mode_lead_detail. bind looks up every non-null field
 * and throws if one is missing.
 */
public final class ActivityExhibitorModeLeadDetailBinding implements ViewBinding {
  /**
   * The view bind received, cast to LinearLayout; getRoot returns this same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView address;

  @NonNull
  public final TextView addressHeader;

  @NonNull
  public final TextView company;

  @NonNull
  public final LinearLayout contactInfoContainer;

  @NonNull
  public final TextView custom1;

  @NonNull
  public final TextView custom1Label;

  /**
   * The row containers custom1Row, custom2Row, emailRow, phoneRow, websiteRow and notesContainer
   * are typed RelativeLayout. If the layout changes one of those elements to another view class
   * without updating the field, bind fails with ClassCastException rather than a missing-view
   * error.
   */
  @NonNull
  public final RelativeLayout custom1Row;

  @NonNull
  public final TextView custom2;

  @NonNull
  public final TextView custom2Label;

  @NonNull
  public final RelativeLayout custom2Row;

  @NonNull
  public final TextView email;

  @NonNull
  public final ImageView emailDisclosure;

  @NonNull
  public final RelativeLayout emailRow;

  @NonNull
  public final LinearLayout leadInfoContainer;

  @NonNull
  public final TextView name;

  @NonNull
  public final RelativeLayout notesContainer;

  @NonNull
  public final ImageView notesDisclosure;

  @NonNull
  public final TextView notesLink;

  @NonNull
  public final TextView pendingLabel;

  @NonNull
  public final TextView pendingText;

  @NonNull
  public final TextView phone;

  @NonNull
  public final ImageView phoneDisclosure;

  @NonNull
  public final RelativeLayout phoneRow;

  @NonNull
  public final TextView timestamp;

  @NonNull
  public final TextView title;

  /**
   * Binding of the included toolbar layout; its views are reached through its own fields.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  public final ImageView uploadStatus;

  @NonNull
  public final TextView website;

  @NonNull
  public final ImageView websiteDisclosure;

  @NonNull
  public final RelativeLayout websiteRow;

  /**
   * Parameters follow the fields' alphabetical order, and bind passes them positionally. Many
   * share the TextView, ImageView or RelativeLayout type, so swapping two of the same type still
   * compiles but wires the wrong view to a field.
   */
  private ActivityExhibitorModeLeadDetailBinding(@NonNull LinearLayout rootView,
      @NonNull TextView address, @NonNull TextView addressHeader, @NonNull TextView company,
      @NonNull LinearLayout contactInfoContainer, @NonNull TextView custom1,
      @NonNull TextView custom1Label, @NonNull RelativeLayout custom1Row, @NonNull TextView custom2,
      @NonNull TextView custom2Label, @NonNull RelativeLayout custom2Row, @NonNull TextView email,
      @NonNull ImageView emailDisclosure, @NonNull RelativeLayout emailRow,
      @NonNull LinearLayout leadInfoContainer, @NonNull TextView name,
      @NonNull RelativeLayout notesContainer, @NonNull ImageView notesDisclosure,
      @NonNull TextView notesLink, @NonNull TextView pendingLabel, @NonNull TextView pendingText,
      @NonNull TextView phone, @NonNull ImageView phoneDisclosure, @NonNull RelativeLayout phoneRow,
      @NonNull TextView timestamp, @NonNull TextView title, @NonNull ToolbarBinding toolbar,
      @NonNull ImageView uploadStatus, @NonNull TextView website,
      @NonNull ImageView websiteDisclosure, @NonNull RelativeLayout websiteRow) {
    this.rootView = rootView;
    this.address = address;
    this.addressHeader = addressHeader;
    this.company = company;
    this.contactInfoContainer = contactInfoContainer;
    this.custom1 = custom1;
    this.custom1Label = custom1Label;
    this.custom1Row = custom1Row;
    this.custom2 = custom2;
    this.custom2Label = custom2Label;
    this.custom2Row = custom2Row;
    this.email = email;
    this.emailDisclosure = emailDisclosure;
    this.emailRow = emailRow;
    this.leadInfoContainer = leadInfoContainer;
    this.name = name;
    this.notesContainer = notesContainer;
    this.notesDisclosure = notesDisclosure;
    this.notesLink = notesLink;
    this.pendingLabel = pendingLabel;
    this.pendingText = pendingText;
    this.phone = phone;
    this.phoneDisclosure = phoneDisclosure;
    this.phoneRow = phoneRow;
    this.timestamp = timestamp;
    this.title = title;
    this.toolbar = toolbar;
    this.uploadStatus = uploadStatus;
    this.website = website;
    this.websiteDisclosure = websiteDisclosure;
    this.websiteRow = websiteRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityExhibitorModeLeadDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root's layout attributes get no parent LayoutParams until
    // some container adds the view.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static ActivityExhibitorModeLeadDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_exhibitor_mode_lead_detail, parent, false);
    if (attachToParent) {
      // Attachment happens before bind. If a required view is missing, the exception escapes while
      // the view is already a child of parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExhibitorModeLeadDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // Lookups run in alphabetical id order and stop at the first miss. Example: if both address
      // and company are absent, id still holds R.id.address when the break happens, so only
      // address is reported.
      id = R.id.address;
      // findChildViewById is generic, so the assignment casts to TextView. A view with this id but
      // another class throws ClassCastException here, not the missing-view NullPointerException.
      TextView address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.addressHeader;
      TextView addressHeader = ViewBindings.findChildViewById(rootView, id);
      if (addressHeader == null) {
        break missingId;
      }

      id = R.id.company;
      TextView company = ViewBindings.findChildViewById(rootView, id);
      if (company == null) {
        break missingId;
      }

      id = R.id.contactInfoContainer;
      // The two containers contactInfoContainer and leadInfoContainer are required LinearLayouts,
      // checked like any leaf view.
      LinearLayout contactInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (contactInfoContainer == null) {
        break missingId;
      }

      id = R.id.custom1;
      TextView custom1 = ViewBindings.findChildViewById(rootView, id);
      if (custom1 == null) {
        break missingId;
      }

      id = R.id.custom1Label;
      TextView custom1Label = ViewBindings.findChildViewById(rootView, id);
      if (custom1Label == null) {
        break missingId;
      }

      id = R.id.custom1Row;
      // This assignment throws ClassCastException if the custom1Row element in the layout is not a
      // RelativeLayout. The same holds for every other row lookup below.
      RelativeLayout custom1Row = ViewBindings.findChildViewById(rootView, id);
      if (custom1Row == null) {
        break missingId;
      }

      id = R.id.custom2;
      TextView custom2 = ViewBindings.findChildViewById(rootView, id);
      if (custom2 == null) {
        break missingId;
      }

      id = R.id.custom2Label;
      TextView custom2Label = ViewBindings.findChildViewById(rootView, id);
      if (custom2Label == null) {
        break missingId;
      }

      id = R.id.custom2Row;
      RelativeLayout custom2Row = ViewBindings.findChildViewById(rootView, id);
      if (custom2Row == null) {
        break missingId;
      }

      id = R.id.email;
      TextView email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.emailDisclosure;
      ImageView emailDisclosure = ViewBindings.findChildViewById(rootView, id);
      if (emailDisclosure == null) {
        break missingId;
      }

      id = R.id.emailRow;
      RelativeLayout emailRow = ViewBindings.findChildViewById(rootView, id);
      if (emailRow == null) {
        break missingId;
      }

      id = R.id.leadInfoContainer;
      LinearLayout leadInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (leadInfoContainer == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.notesContainer;
      RelativeLayout notesContainer = ViewBindings.findChildViewById(rootView, id);
      if (notesContainer == null) {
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

      id = R.id.pendingLabel;
      TextView pendingLabel = ViewBindings.findChildViewById(rootView, id);
      if (pendingLabel == null) {
        break missingId;
      }

      id = R.id.pendingText;
      TextView pendingText = ViewBindings.findChildViewById(rootView, id);
      if (pendingText == null) {
        break missingId;
      }

      id = R.id.phone;
      TextView phone = ViewBindings.findChildViewById(rootView, id);
      if (phone == null) {
        break missingId;
      }

      id = R.id.phoneDisclosure;
      ImageView phoneDisclosure = ViewBindings.findChildViewById(rootView, id);
      if (phoneDisclosure == null) {
        break missingId;
      }

      id = R.id.phoneRow;
      RelativeLayout phoneRow = ViewBindings.findChildViewById(rootView, id);
      if (phoneRow == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // The include is fetched as a plain View, because only ToolbarBinding knows the views inside
      // it.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The included layout is bound by its own class, which checks its own views.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // The toolbar is bound midway through the sequence. Anything ToolbarBinding.bind throws
      // therefore surfaces before uploadStatus, the website views and websiteRow are checked.
      id = R.id.uploadStatus;
      ImageView uploadStatus = ViewBindings.findChildViewById(rootView, id);
      if (uploadStatus == null) {
        break missingId;
      }

      id = R.id.website;
      TextView website = ViewBindings.findChildViewById(rootView, id);
      if (website == null) {
        break missingId;
      }

      id = R.id.websiteDisclosure;
      ImageView websiteDisclosure = ViewBindings.findChildViewById(rootView, id);
      if (websiteDisclosure == null) {
        break missingId;
      }

      id = R.id.websiteRow;
      // websiteRow is the last check; reaching the return means all thirty required lookups, the
      // toolbar included, passed.
      RelativeLayout websiteRow = ViewBindings.findChildViewById(rootView, id);
      if (websiteRow == null) {
        break missingId;
      }

      // The arguments must line up with the constructor's parameter list. binding_toolbar fills
      // the ToolbarBinding slot, not the raw include view, and the cast requires the root to be a
      // LinearLayout.
      return new ActivityExhibitorModeLeadDetailBinding((LinearLayout) rootView, address,
          addressHeader, company, contactInfoContainer, custom1, custom1Label, custom1Row, custom2,
          custom2Label, custom2Row, email, emailDisclosure, emailRow, leadInfoContainer, name,
          notesContainer, notesDisclosure, notesLink, pendingLabel, pendingText, phone,
          phoneDisclosure, phoneRow, timestamp, title, binding_toolbar, uploadStatus, website,
          websiteDisclosure, websiteRow);
    }
    // The message carries the full resource name of whichever id was checked last before the
    // break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
