/*
 * Holds typed references to every id-bearing view of the speaker detail layout, so callers reach
 * them through fields rather than repeated lookups. Instances come only from bind, either directly
 * on an already inflated view or through inflate, which inflates R.layout.fragment_speakerdetail
 * and then hands the root to bind. bind resolves each id in a fixed order under the root and
 * passes the avatar subtree to AvatarBinding.bind. It then either builds an instance with every
 * field set or throws naming the first id it could not find. The root must be a ScrollView,
 * because bind casts it to one, and all fields are final once built.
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
 * Typed views of R.layout.fragment_speakerdetail. bind looks up every non-null field and throws if
 * one is missing.
 */
public final class FragmentSpeakerdetailBinding implements ViewBinding {
  /**
   * Returned by getRoot; it holds the same object as scrollView, since bind passes the cast root
   * for both.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Binding of the included avatar layout; its views are reached through its own fields.
   */
  @NonNull
  public final AvatarBinding avatar;

  /**
   * Every field below is filled by a lookup in bind and never reassigned, so a non-null field
   * means the view was present when bind ran.
   */
  @NonNull
  public final TextView bio;

  @NonNull
  public final TextView bioHeader;

  @NonNull
  public final TextView company;

  @NonNull
  public final LinearLayout contactInfoContainer;

  @NonNull
  public final TextView contactInfoHeader;

  @NonNull
  public final TextView custom1;

  @NonNull
  public final TextView custom1Label;

  @NonNull
  public final RelativeLayout custom1Row;

  @NonNull
  public final TextView custom2;

  @NonNull
  public final TextView custom2Label;

  @NonNull
  public final RelativeLayout custom2Row;

  @NonNull
  public final LinearLayout customItemsContainer;

  @NonNull
  public final TextView email;

  @NonNull
  public final ImageView emailDisclosure;

  @NonNull
  public final RelativeLayout emailRow;

  @NonNull
  public final TextView exhibitorsHeader;

  @NonNull
  public final LinearLayout exhibitorsItemsContainer;

  @NonNull
  public final ImageView facebookDisclosure;

  @NonNull
  public final RelativeLayout facebookRow;

  @NonNull
  public final LinearLayout innerContainer;

  @NonNull
  public final ImageView instagramDisclosure;

  @NonNull
  public final RelativeLayout instagramRow;

  @NonNull
  public final ImageView linkedInDisclosure;

  @NonNull
  public final RelativeLayout linkedInRow;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView phone;

  @NonNull
  public final ImageView phoneDisclosure;

  @NonNull
  public final RelativeLayout phoneRow;

  @NonNull
  public final LinearLayout resourcesContainer;

  @NonNull
  public final TextView resourcesHeader;

  @NonNull
  public final LinearLayout resourcesNoItemsContainer;

  /**
   * Typed as AppCompatButton, so the view under this id must be that class or a subclass; a plain
   * Button there makes bind fail with ClassCastException at the lookup, not with the missing-view
   * exception.
   */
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
  public final LinearLayout socialMediaContainer;

  @NonNull
  public final TextView socialMediaHeader;

  @NonNull
  public final TextView title;

  @NonNull
  public final ImageView twitterDisclosure;

  @NonNull
  public final RelativeLayout twitterRow;

  @NonNull
  public final TextView website;

  @NonNull
  public final ImageView websiteDisclosure;

  @NonNull
  public final RelativeLayout websiteRow;

  @NonNull
  public final ImageView youTubeDisclosure;

  @NonNull
  public final RelativeLayout youTubeRow;

  /**
   * Only bind calls this, and only after every lookup succeeded. Many parameters share a type,
   * such as the TextViews and the RelativeLayout rows, so swapping two arguments in the call still
   * compiles but binds the wrong views; the call in bind must keep this exact order.
   */
  private FragmentSpeakerdetailBinding(@NonNull ScrollView rootView, @NonNull AvatarBinding avatar,
      @NonNull TextView bio, @NonNull TextView bioHeader, @NonNull TextView company,
      @NonNull LinearLayout contactInfoContainer, @NonNull TextView contactInfoHeader,
      @NonNull TextView custom1, @NonNull TextView custom1Label, @NonNull RelativeLayout custom1Row,
      @NonNull TextView custom2, @NonNull TextView custom2Label, @NonNull RelativeLayout custom2Row,
      @NonNull LinearLayout customItemsContainer, @NonNull TextView email,
      @NonNull ImageView emailDisclosure, @NonNull RelativeLayout emailRow,
      @NonNull TextView exhibitorsHeader, @NonNull LinearLayout exhibitorsItemsContainer,
      @NonNull ImageView facebookDisclosure, @NonNull RelativeLayout facebookRow,
      @NonNull LinearLayout innerContainer, @NonNull ImageView instagramDisclosure,
      @NonNull RelativeLayout instagramRow, @NonNull ImageView linkedInDisclosure,
      @NonNull RelativeLayout linkedInRow, @NonNull TextView name, @NonNull TextView phone,
      @NonNull ImageView phoneDisclosure, @NonNull RelativeLayout phoneRow,
      @NonNull LinearLayout resourcesContainer, @NonNull TextView resourcesHeader,
      @NonNull LinearLayout resourcesNoItemsContainer,
      @NonNull AppCompatButton resourcesNoItemsDetailsButton,
      @NonNull TextView resourcesNoItemsDetailsText, @NonNull TextView resourcesNoItemsMainText,
      @NonNull ScrollView scrollView, @NonNull TextView sessionsHeader,
      @NonNull LinearLayout sessionsItemsContainer, @NonNull LinearLayout socialMediaContainer,
      @NonNull TextView socialMediaHeader, @NonNull TextView title,
      @NonNull ImageView twitterDisclosure, @NonNull RelativeLayout twitterRow,
      @NonNull TextView website, @NonNull ImageView websiteDisclosure,
      @NonNull RelativeLayout websiteRow, @NonNull ImageView youTubeDisclosure,
      @NonNull RelativeLayout youTubeRow) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.bio = bio;
    this.bioHeader = bioHeader;
    this.company = company;
    this.contactInfoContainer = contactInfoContainer;
    this.contactInfoHeader = contactInfoHeader;
    this.custom1 = custom1;
    this.custom1Label = custom1Label;
    this.custom1Row = custom1Row;
    this.custom2 = custom2;
    this.custom2Label = custom2Label;
    this.custom2Row = custom2Row;
    this.customItemsContainer = customItemsContainer;
    this.email = email;
    this.emailDisclosure = emailDisclosure;
    this.emailRow = emailRow;
    this.exhibitorsHeader = exhibitorsHeader;
    this.exhibitorsItemsContainer = exhibitorsItemsContainer;
    this.facebookDisclosure = facebookDisclosure;
    this.facebookRow = facebookRow;
    this.innerContainer = innerContainer;
    this.instagramDisclosure = instagramDisclosure;
    this.instagramRow = instagramRow;
    this.linkedInDisclosure = linkedInDisclosure;
    this.linkedInRow = linkedInRow;
    this.name = name;
    this.phone = phone;
    this.phoneDisclosure = phoneDisclosure;
    this.phoneRow = phoneRow;
    this.resourcesContainer = resourcesContainer;
    this.resourcesHeader = resourcesHeader;
    this.resourcesNoItemsContainer = resourcesNoItemsContainer;
    this.resourcesNoItemsDetailsButton = resourcesNoItemsDetailsButton;
    this.resourcesNoItemsDetailsText = resourcesNoItemsDetailsText;
    this.resourcesNoItemsMainText = resourcesNoItemsMainText;
    // Same object as rootView; the two fields expose it under both names.
    this.scrollView = scrollView;
    this.sessionsHeader = sessionsHeader;
    this.sessionsItemsContainer = sessionsItemsContainer;
    this.socialMediaContainer = socialMediaContainer;
    this.socialMediaHeader = socialMediaHeader;
    this.title = title;
    this.twitterDisclosure = twitterDisclosure;
    this.twitterRow = twitterRow;
    this.website = website;
    this.websiteDisclosure = websiteDisclosure;
    this.websiteRow = websiteRow;
    this.youTubeDisclosure = youTubeDisclosure;
    this.youTubeRow = youTubeRow;
  }

  /**
   * Returns ScrollView rather than the interface's View, so callers can use scroll methods without
   * a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout attributes from the layout file are not turned into
   * LayoutParams against any container, and the view is returned detached.
   */
  @NonNull
  public static FragmentSpeakerdetailBinding inflate(@NonNull LayoutInflater inflater) {
    // false here keeps the null parent from ever reaching addView.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static FragmentSpeakerdetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed to the inflater, so the parent only supplies LayoutParams and the
    // view is added at most once, by the explicit addView below.
    View root = inflater.inflate(R.layout.fragment_speakerdetail, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true and parent is null.
      parent.addView(root);
    }
    // bind runs after addView, so if a lookup fails the exception is thrown while the view already
    // sits in the parent.
    return bind(root);
  }

  /**
   * Does no inflating and accepts any view whose descendants carry the ids.
   * ViewBindings.findChildViewById searches only the root's children, so an id set on the root
   * itself would never be found, which is why the root is cast instead of looked up. A root that
   * is not a ScrollView fails with ClassCastException when that cast is reached, after the earlier
   * lookups.
   */
  @NonNull
  public static FragmentSpeakerdetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      id = R.id.avatar;
      // Fetched as a plain View because AvatarBinding.bind takes a View and does its own typed
      // lookups inside that subtree.
      View avatar = ViewBindings.findChildViewById(rootView, id);
      // Nothing after this is checked once a lookup fails, so only the first missing id in this
      // sequence is ever reported, even when several are missing.
      if (avatar == null) {
        break missingId;
      }
      // The included layout is bound by its own class, which checks its own views.
      AvatarBinding binding_avatar = AvatarBinding.bind(avatar);

      // Worked case: if the bio view is absent, the break leaves id equal to R.id.bio, and the
      // message becomes "Missing required view with ID: " followed by the resource name in
      // package:type/entry form, ending in id/bio.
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

      id = R.id.company;
      TextView company = ViewBindings.findChildViewById(rootView, id);
      if (company == null) {
        break missingId;
      }

      // Containers are typed LinearLayout; a view of a different class under one of these ids
      // throws ClassCastException here rather than returning null.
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

      id = R.id.customItemsContainer;
      LinearLayout customItemsContainer = ViewBindings.findChildViewById(rootView, id);
      if (customItemsContainer == null) {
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

      id = R.id.facebookDisclosure;
      ImageView facebookDisclosure = ViewBindings.findChildViewById(rootView, id);
      if (facebookDisclosure == null) {
        break missingId;
      }

      id = R.id.facebookRow;
      RelativeLayout facebookRow = ViewBindings.findChildViewById(rootView, id);
      if (facebookRow == null) {
        break missingId;
      }

      // innerContainer is one of the descendants searched, so views nested inside it are still
      // found by the child-wise search from the root.
      id = R.id.innerContainer;
      LinearLayout innerContainer = ViewBindings.findChildViewById(rootView, id);
      if (innerContainer == null) {
        break missingId;
      }

      id = R.id.instagramDisclosure;
      ImageView instagramDisclosure = ViewBindings.findChildViewById(rootView, id);
      if (instagramDisclosure == null) {
        break missingId;
      }

      id = R.id.instagramRow;
      RelativeLayout instagramRow = ViewBindings.findChildViewById(rootView, id);
      if (instagramRow == null) {
        break missingId;
      }

      id = R.id.linkedInDisclosure;
      ImageView linkedInDisclosure = ViewBindings.findChildViewById(rootView, id);
      if (linkedInDisclosure == null) {
        break missingId;
      }

      id = R.id.linkedInRow;
      RelativeLayout linkedInRow = ViewBindings.findChildViewById(rootView, id);
      if (linkedInRow == null) {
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

      // The assignment casts the result to AppCompatButton, which is where a view of the wrong
      // class is caught.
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

      // The lookups below run only if the root cast just above succeeded.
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

      id = R.id.socialMediaContainer;
      LinearLayout socialMediaContainer = ViewBindings.findChildViewById(rootView, id);
      if (socialMediaContainer == null) {
        break missingId;
      }

      id = R.id.socialMediaHeader;
      TextView socialMediaHeader = ViewBindings.findChildViewById(rootView, id);
      if (socialMediaHeader == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Disclosure images and their rows are looked up separately by their own ids; bind does not
      // check that one sits inside the other.
      id = R.id.twitterDisclosure;
      ImageView twitterDisclosure = ViewBindings.findChildViewById(rootView, id);
      if (twitterDisclosure == null) {
        break missingId;
      }

      id = R.id.twitterRow;
      RelativeLayout twitterRow = ViewBindings.findChildViewById(rootView, id);
      if (twitterRow == null) {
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
      RelativeLayout websiteRow = ViewBindings.findChildViewById(rootView, id);
      if (websiteRow == null) {
        break missingId;
      }

      id = R.id.youTubeDisclosure;
      ImageView youTubeDisclosure = ViewBindings.findChildViewById(rootView, id);
      if (youTubeDisclosure == null) {
        break missingId;
      }

      // Last lookup; passing it means every field can be filled.
      id = R.id.youTubeRow;
      RelativeLayout youTubeRow = ViewBindings.findChildViewById(rootView, id);
      if (youTubeRow == null) {
        break missingId;
      }

      // Reached only when no break happened, so every argument is non-null here.
      return new FragmentSpeakerdetailBinding((ScrollView) rootView, binding_avatar, bio, bioHeader,
          company, contactInfoContainer, contactInfoHeader, custom1, custom1Label, custom1Row,
          custom2, custom2Label, custom2Row, customItemsContainer, email, emailDisclosure, emailRow,
          exhibitorsHeader, exhibitorsItemsContainer, facebookDisclosure, facebookRow,
          innerContainer, instagramDisclosure, instagramRow, linkedInDisclosure, linkedInRow, name,
          phone, phoneDisclosure, phoneRow, resourcesContainer, resourcesHeader,
          resourcesNoItemsContainer, resourcesNoItemsDetailsButton, resourcesNoItemsDetailsText,
          resourcesNoItemsMainText, scrollView, sessionsHeader, sessionsItemsContainer,
          socialMediaContainer, socialMediaHeader, title, twitterDisclosure, twitterRow, website,
          websiteDisclosure, websiteRow, youTubeDisclosure, youTubeRow);
    }
    // id still holds the value set just before the failed lookup, so the name reported is the
    // missing view's.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers need no throws clause, and a missing view shows up at
    // bind time rather than as a null at first use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
