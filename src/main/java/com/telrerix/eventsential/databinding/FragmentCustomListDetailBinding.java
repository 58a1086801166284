/*
 * Gives typed access to the custom list detail screen. A ScrollView root holds a name, a
 * description, two dates, logo and photo images, and email, phone and website rows with their
 * disclosure images. It also holds headers and item containers for information, contact info,
 * sessions, speakers, exhibitors, resources and custom items. bind resolves thirty-three ids in a
 * fixed order, takes the root itself as scrollView partway through, and passes everything to the
 * private constructor. A successful bind leaves every field non-null; a missing id throws before
 * any instance exists.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * Typed views of R.layout.fragment_custom_list_detail. bind looks up every non-null field and
 * throws if one is missing.
 */
public final class FragmentCustomListDetailBinding implements ViewBinding {
  /**
   * This is the same object as scrollView; both come from the view passed to bind.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout contactInfoContainer;

  @NonNull
  public final TextView contactInfoHeader;

  @NonNull
  public final LinearLayout customItemsContainer;

  /**
   * date1 and date2 are distinct views under separate ids, and bind requires both.
   */
  @NonNull
  public final TextView date1;

  @NonNull
  public final TextView date2;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView email;

  @NonNull
  public final ImageView emailDisclosure;

  /**
   * The row and the views shown with it are each looked up from the root, not from the row, so
   * nothing here checks that email and emailDisclosure actually sit inside emailRow.
   */
  @NonNull
  public final RelativeLayout emailRow;

  @NonNull
  public final TextView exhibitorsHeader;

  @NonNull
  public final LinearLayout exhibitorsItemsContainer;

  @NonNull
  public final LinearLayout informationContainer;

  @NonNull
  public final TextView informationHeader;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView phone;

  @NonNull
  public final ImageView phoneDisclosure;

  @NonNull
  public final RelativeLayout phoneRow;

  @NonNull
  public final ImageView photoImage;

  @NonNull
  public final LinearLayout resourcesContainer;

  @NonNull
  public final TextView resourcesHeader;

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
  public final TextView sessionsHeader;

  @NonNull
  public final LinearLayout sessionsItemsContainer;

  @NonNull
  public final TextView speakersHeader;

  @NonNull
  public final LinearLayout speakersItemsContainer;

  @NonNull
  public final ImageView toggle;

  @NonNull
  public final TextView website;

  @NonNull
  public final ImageView websiteDisclosure;

  @NonNull
  public final RelativeLayout websiteRow;

  /**
   * Parameters follow the alphabetical field order, which is also the lookup order in bind.
   * Adjacent parameters of one type, such as date1 and date2, could be swapped in a call without a
   * compile error, so the argument list in bind must match this order exactly.
   */
  private FragmentCustomListDetailBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout contactInfoContainer, @NonNull TextView contactInfoHeader,
      @NonNull LinearLayout customItemsContainer, @NonNull TextView date1, @NonNull TextView date2,
      @NonNull TextView description, @NonNull TextView email, @NonNull ImageView emailDisclosure,
      @NonNull RelativeLayout emailRow, @NonNull TextView exhibitorsHeader,
      @NonNull LinearLayout exhibitorsItemsContainer, @NonNull LinearLayout informationContainer,
      @NonNull TextView informationHeader, @NonNull ImageView logoImage, @NonNull TextView name,
      @NonNull TextView phone, @NonNull ImageView phoneDisclosure, @NonNull RelativeLayout phoneRow,
      @NonNull ImageView photoImage, @NonNull LinearLayout resourcesContainer,
      @NonNull TextView resourcesHeader, @NonNull LinearLayout resourcesNoItemsContainer,
      @NonNull AppCompatButton resourcesNoItemsDetailsButton,
      @NonNull TextView resourcesNoItemsDetailsText, @NonNull TextView resourcesNoItemsMainText,
      @NonNull ScrollView scrollView, @NonNull TextView sessionsHeader,
      @NonNull LinearLayout sessionsItemsContainer, @NonNull TextView speakersHeader,
      @NonNull LinearLayout speakersItemsContainer, @NonNull ImageView toggle,
      @NonNull TextView website, @NonNull ImageView websiteDisclosure,
      @NonNull RelativeLayout websiteRow) {
    this.rootView = rootView;
    this.contactInfoContainer = contactInfoContainer;
    this.contactInfoHeader = contactInfoHeader;
    this.customItemsContainer = customItemsContainer;
    this.date1 = date1;
    this.date2 = date2;
    this.description = description;
    this.email = email;
    this.emailDisclosure = emailDisclosure;
    this.emailRow = emailRow;
    this.exhibitorsHeader = exhibitorsHeader;
    this.exhibitorsItemsContainer = exhibitorsItemsContainer;
    this.informationContainer = informationContainer;
    this.informationHeader = informationHeader;
    this.logoImage = logoImage;
    this.name = name;
    this.phone = phone;
    this.phoneDisclosure = phoneDisclosure;
    this.phoneRow = phoneRow;
    this.photoImage = photoImage;
    this.resourcesContainer = resourcesContainer;
    this.resourcesHeader = resourcesHeader;
    this.resourcesNoItemsContainer = resourcesNoItemsContainer;
    this.resourcesNoItemsDetailsButton = resourcesNoItemsDetailsButton;
    this.resourcesNoItemsDetailsText = resourcesNoItemsDetailsText;
    this.resourcesNoItemsMainText = resourcesNoItemsMainText;
    this.scrollView = scrollView;
    this.sessionsHeader = sessionsHeader;
    this.sessionsItemsContainer = sessionsItemsContainer;
    this.speakersHeader = speakersHeader;
    this.speakersItemsContainer = speakersItemsContainer;
    this.toggle = toggle;
    this.website = website;
    this.websiteDisclosure = websiteDisclosure;
    this.websiteRow = websiteRow;
  }

  /**
   * Returns the ScrollView root, the same reference as the scrollView field.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the ScrollView root carries no LayoutParams until it is added to
   * a container.
   */
  @NonNull
  public static FragmentCustomListDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static FragmentCustomListDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the ScrollView root, which bind casts.
    View root = inflater.inflate(R.layout.fragment_custom_list_detail, parent, false);
    if (attachToParent) {
      // The view is added before bind runs, so if bind throws, the view is left in the parent with
      // no binding.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run alphabetically from contactInfoContainer to websiteRow and stop at the first miss;
   * with both email and website absent, the message names email, since email is checked earlier.
   */
  @NonNull
  public static FragmentCustomListDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // Each lookup searches every child subtree of the root, so a view nested anywhere, for
      // instance inside a container, is still found by its id; with duplicate ids, the first view
      // the search reaches is bound.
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

      id = R.id.customItemsContainer;
      LinearLayout customItemsContainer = ViewBindings.findChildViewById(rootView, id);
      if (customItemsContainer == null) {
        break missingId;
      }

      id = R.id.date1;
      // Assigned to a TextView local, so a view of another class under this id throws
      // ClassCastException rather than the missing-id error.
      TextView date1 = ViewBindings.findChildViewById(rootView, id);
      if (date1 == null) {
        break missingId;
      }

      id = R.id.date2;
      TextView date2 = ViewBindings.findChildViewById(rootView, id);
      if (date2 == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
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
      // Found from the root like every other view, so a row that exists without its email or
      // disclosure views still fails bind on those later or earlier lookups.
      RelativeLayout emailRow = ViewBindings.findChildViewById(rootView, id);
      if (emailRow == null) {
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

      id = R.id.informationContainer;
      LinearLayout informationContainer = ViewBindings.findChildViewById(rootView, id);
      if (informationContainer == null) {
        break missingId;
      }

      id = R.id.informationHeader;
      TextView informationHeader = ViewBindings.findChildViewById(rootView, id);
      if (informationHeader == null) {
        break missingId;
      }

      id = R.id.logoImage;
      // Required even if the screen leaves it empty: a layout without this id makes bind throw.
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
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

      id = R.id.photoImage;
      ImageView photoImage = ViewBindings.findChildViewById(rootView, id);
      if (photoImage == null) {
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

      // A view set to GONE is still found by id, so these no-items views must exist in the layout
      // even when they are hidden.
      id = R.id.resourcesNoItemsContainer;
      LinearLayout resourcesNoItemsContainer = ViewBindings.findChildViewById(rootView, id);
      if (resourcesNoItemsContainer == null) {
        break missingId;
      }

      id = R.id.resourcesNoItemsDetailsButton;
      // The typed assignment casts to AppCompatButton, so a different button class under this id
      // throws ClassCastException here.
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

      // The ScrollView cast just above runs after the first twenty-five lookups. A root of another
      // type is reported as a missing id if one of those is absent, and as a ClassCastException
      // otherwise.
      id = R.id.sessionsHeader;
      TextView sessionsHeader = ViewBindings.findChildViewById(rootView, id);
      if (sessionsHeader == null) {
        break missingId;
      }

      id = R.id.sessionsItemsContainer;
      LinearLayout sessionsItemsContainer = ViewBindings.findChildViewById(rootView, id);
      if (sessionsItemsContainer == null) {
        break missingId;
      }

      id = R.id.speakersHeader;
      TextView speakersHeader = ViewBindings.findChildViewById(rootView, id);
      if (speakersHeader == null) {
        break missingId;
      }

      id = R.id.speakersItemsContainer;
      LinearLayout speakersItemsContainer = ViewBindings.findChildViewById(rootView, id);
      if (speakersItemsContainer == null) {
        break missingId;
      }

      // A lookup that returns a view of the right class is accepted with no further check on its
      // position or visibility.
      id = R.id.toggle;
      ImageView toggle = ViewBindings.findChildViewById(rootView, id);
      if (toggle == null) {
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

      // This is the last lookup, so reaching the constructor call means all thirty-three ids
      // resolved.
      id = R.id.websiteRow;
      RelativeLayout websiteRow = ViewBindings.findChildViewById(rootView, id);
      if (websiteRow == null) {
        break missingId;
      }

      // The ScrollView cast here repeats the earlier one on the same object, so it cannot fail
      // once that one has passed, and scrollView and rootView end up as the same reference.
      return new FragmentCustomListDetailBinding((ScrollView) rootView, contactInfoContainer,
          contactInfoHeader, customItemsContainer, date1, date2, description, email,
          emailDisclosure, emailRow, exhibitorsHeader, exhibitorsItemsContainer,
          informationContainer, informationHeader, logoImage, name, phone, phoneDisclosure,
          phoneRow, photoImage, resourcesContainer, resourcesHeader, resourcesNoItemsContainer,
          resourcesNoItemsDetailsButton, resourcesNoItemsDetailsText, resourcesNoItemsMainText,
          scrollView, sessionsHeader, sessionsItemsContainer, speakersHeader,
          speakersItemsContainer, toggle, website, websiteDisclosure, websiteRow);
    }
    // For a missing websiteRow, the message ends in :id/websiteRow; id still holds it because each
    // step assigns id just before searching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
