/*
 * Binds the views of the R.layout.fragment_exhibitordetail layout to typed final fields, so
 * callers can reach them without their own findViewById calls. Either inflate overload inflates
 * that layout and passes the resulting root to bind, or a caller passes an already inflated root
 * to bind directly. bind looks up each required id under the root in a fixed order and stops at
 * the first one that is absent, throwing a NullPointerException that names it. Only when all ids
 * are found does it call the private constructor, which just stores each view. The root must be a
 * ScrollView, and that same object is returned by getRoot and held in the scrollView field.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

public final class FragmentExhibitordetailBinding implements ViewBinding {
    /**
     * The inflated layout root, kept private and exposed only through getRoot. bind fills it by
     * casting the view it receives, so it is the very object that the public scrollView field also
     * holds.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * Like every public field below, this one is assigned only after bind's lookup for its id
     * returned non-null, so it is never null on a constructed binding. Its declared class is what
     * bind's implicit cast checks against.
     */
    @NonNull
    public final FrameLayout adContainer;

    @NonNull
    public final ImageView adImage;

    /**
     * address, addressDisclosure, addressDivider and addressRow form one of several groups that
     * share a name prefix: a TextView, an ImageView ending in Disclosure, a plain View ending in
     * Divider and a RelativeLayout ending in Row. The contact, email, fax, phone,
     * scheduleAppointment and website groups have the same four views.
     */
    @NonNull
    public final TextView address;

    @NonNull
    public final ImageView addressDisclosure;

    /**
     * Typed only as View, so bind accepts whatever view class the layout declares under this id
     * without any cast failure. The other Divider fields, bodySpacer and contentImageScreen are
     * typed the same way.
     */
    @NonNull
    public final View addressDivider;

    @NonNull
    public final RelativeLayout addressRow;

    @NonNull
    public final View bodySpacer;

    @NonNull
    public final TextView booth;

    @NonNull
    public final TextView contact;

    @NonNull
    public final ImageView contactDisclosure;

    @NonNull
    public final View contactDivider;

    /**
     * contactInfoContainer and contactInfoHeader are a LinearLayout and a TextView looked up by
     * their own ids. The informationContainer/informationHeader,
     * socialMediaContainer/socialMediaHeader and resourcesContainer/resourcesHeader pairs have the
     * same two types.
     */
    @NonNull
    public final LinearLayout contactInfoContainer;

    @NonNull
    public final TextView contactInfoHeader;

    @NonNull
    public final RelativeLayout contactRow;

    /**
     * An AppCompatButton, so the layout must declare that class or a subclass under
     * R.id.contentButton. With any other class, the cast at the assignment in bind throws
     * ClassCastException instead of the missing-view exception. resourcesNoItemsDetailsButton has
     * the same requirement.
     */
    @NonNull
    public final AppCompatButton contentButton;

    /**
     * contentContainer is the only CardView held here. Changing its class in the layout also
     * requires changing this field, the constructor parameter and the local in bind.
     */
    @NonNull
    public final CardView contentContainer;

    @NonNull
    public final ImageView contentImage;

    @NonNull
    public final View contentImageScreen;

    @NonNull
    public final LinearLayout customItemsContainer;

    @NonNull
    public final TextView description;

    @NonNull
    public final TextView email;

    @NonNull
    public final ImageView emailDisclosure;

    @NonNull
    public final View emailDivider;

    @NonNull
    public final RelativeLayout emailRow;

    /**
     * facebook, facebookDisclosure and facebookRow have no Divider field, unlike the groups above.
     * The linkedin, twitter and youtube groups follow the same three-view pattern of TextView,
     * ImageView and RelativeLayout.
     */
    @NonNull
    public final TextView facebook;

    @NonNull
    public final ImageView facebookDisclosure;

    @NonNull
    public final RelativeLayout facebookRow;

    @NonNull
    public final TextView fax;

    @NonNull
    public final ImageView faxDisclosure;

    @NonNull
    public final View faxDivider;

    /**
     * faxLabel is an extra TextView in the fax group, beyond the four-view pattern. The phone
     * group likewise carries phoneLabel.
     */
    @NonNull
    public final TextView faxLabel;

    @NonNull
    public final RelativeLayout faxRow;

    @NonNull
    public final TextView featured;

    @NonNull
    public final RelativeLayout headerContainer;

    @NonNull
    public final LinearLayout informationContainer;

    @NonNull
    public final TextView informationHeader;

    @NonNull
    public final LinearLayout innerContainer;

    @NonNull
    public final TextView linkedin;

    @NonNull
    public final ImageView linkedinDisclosure;

    @NonNull
    public final RelativeLayout linkedinRow;

    /**
     * An ImageView, like adImage, contentImage and toggle. None of the ImageView fields has a
     * Disclosure partner or a Row of its own.
     */
    @NonNull
    public final ImageView logo;

    /**
     * notes is the only EditText in this binding. Every other text-bearing field is a TextView or
     * a button.
     */
    @NonNull
    public final EditText notes;

    @NonNull
    public final ImageView notesDisclosure;

    @NonNull
    public final TextView notesLink;

    @NonNull
    public final TextView phone;

    @NonNull
    public final ImageView phoneDisclosure;

    @NonNull
    public final View phoneDivider;

    @NonNull
    public final TextView phoneLabel;

    @NonNull
    public final RelativeLayout phoneRow;

    @NonNull
    public final LinearLayout resourcesContainer;

    @NonNull
    public final TextView resourcesHeader;

    /**
     * resourcesNoItemsContainer, resourcesNoItemsDetailsButton, resourcesNoItemsDetailsText and
     * resourcesNoItemsMainText share a prefix and are each looked up separately. bind does not
     * check whether one sits inside another in the layout.
     */
    @NonNull
    public final LinearLayout resourcesNoItemsContainer;

    @NonNull
    public final AppCompatButton resourcesNoItemsDetailsButton;

    @NonNull
    public final TextView resourcesNoItemsDetailsText;

    @NonNull
    public final TextView resourcesNoItemsMainText;

    @NonNull
    public final TextView scheduleAppointment;

    @NonNull
    public final ImageView scheduleAppointmentDisclosure;

    @NonNull
    public final View scheduleAppointmentDivider;

    @NonNull
    public final RelativeLayout scheduleAppointmentRow;

    /**
     * Not found by id. bind sets it by casting the root, so binding.scrollView ==
     * binding.getRoot() always holds.
     */
    @NonNull
    public final ScrollView scrollView;

    /**
     * sessionsHeader/sessionsItemsContainer and speakersHeader/speakersItemsContainer are each a
     * TextView paired with a LinearLayout, looked up independently like every other id.
     */
    @NonNull
    public final TextView sessionsHeader;

    @NonNull
    public final LinearLayout sessionsItemsContainer;

    @NonNull
    public final LinearLayout socialMediaContainer;

    @NonNull
    public final TextView socialMediaHeader;

    @NonNull
    public final TextView speakersHeader;

    @NonNull
    public final LinearLayout speakersItemsContainer;

    @NonNull
    public final TextView tags;

    @NonNull
    public final TextView title;

    @NonNull
    public final ImageView toggle;

    @NonNull
    public final TextView twitter;

    @NonNull
    public final ImageView twitterDisclosure;

    @NonNull
    public final RelativeLayout twitterRow;

    @NonNull
    public final TextView website;

    @NonNull
    public final ImageView websiteDisclosure;

    @NonNull
    public final View websiteDivider;

    @NonNull
    public final RelativeLayout websiteRow;

    @NonNull
    public final TextView youtube;

    @NonNull
    public final ImageView youtubeDisclosure;

    @NonNull
    public final RelativeLayout youtubeRow;

    /**
     * Private, so instances come only from bind, directly or through inflate, and bind passes only
     * views that were found. The parameter order matches the field order and the argument order at
     * the end of bind. Adding or removing a view means editing the field list, this list, the
     * assignments, the lookup and the call in step.
     */
    private FragmentExhibitordetailBinding(@NonNull ScrollView rootView,
            @NonNull FrameLayout adContainer, @NonNull ImageView adImage, @NonNull TextView address,
            @NonNull ImageView addressDisclosure, @NonNull View addressDivider,
            @NonNull RelativeLayout addressRow, @NonNull View bodySpacer, @NonNull TextView booth,
            @NonNull TextView contact, @NonNull ImageView contactDisclosure,
            @NonNull View contactDivider, @NonNull LinearLayout contactInfoContainer,
            @NonNull TextView contactInfoHeader, @NonNull RelativeLayout contactRow,
            @NonNull AppCompatButton contentButton, @NonNull CardView contentContainer,
            @NonNull ImageView contentImage, @NonNull View contentImageScreen,
            @NonNull LinearLayout customItemsContainer, @NonNull TextView description,
            @NonNull TextView email, @NonNull ImageView emailDisclosure,
            @NonNull View emailDivider, @NonNull RelativeLayout emailRow,
            @NonNull TextView facebook, @NonNull ImageView facebookDisclosure,
            @NonNull RelativeLayout facebookRow, @NonNull TextView fax,
            @NonNull ImageView faxDisclosure, @NonNull View faxDivider, @NonNull TextView faxLabel,
            @NonNull RelativeLayout faxRow, @NonNull TextView featured,
            @NonNull RelativeLayout headerContainer, @NonNull LinearLayout informationContainer,
            @NonNull TextView informationHeader, @NonNull LinearLayout innerContainer,
            @NonNull TextView linkedin, @NonNull ImageView linkedinDisclosure,
            @NonNull RelativeLayout linkedinRow, @NonNull ImageView logo, @NonNull EditText notes,
            @NonNull ImageView notesDisclosure, @NonNull TextView notesLink,
            @NonNull TextView phone, @NonNull ImageView phoneDisclosure,
            @NonNull View phoneDivider, @NonNull TextView phoneLabel,
            @NonNull RelativeLayout phoneRow, @NonNull LinearLayout resourcesContainer,
            @NonNull TextView resourcesHeader, @NonNull LinearLayout resourcesNoItemsContainer,
            @NonNull AppCompatButton resourcesNoItemsDetailsButton,
            @NonNull TextView resourcesNoItemsDetailsText,
            @NonNull TextView resourcesNoItemsMainText, @NonNull TextView scheduleAppointment,
            @NonNull ImageView scheduleAppointmentDisclosure,
            @NonNull View scheduleAppointmentDivider,
            @NonNull RelativeLayout scheduleAppointmentRow, @NonNull ScrollView scrollView,
            @NonNull TextView sessionsHeader, @NonNull LinearLayout sessionsItemsContainer,
            @NonNull LinearLayout socialMediaContainer, @NonNull TextView socialMediaHeader,
            @NonNull TextView speakersHeader, @NonNull LinearLayout speakersItemsContainer,
            @NonNull TextView tags, @NonNull TextView title, @NonNull ImageView toggle,
            @NonNull TextView twitter, @NonNull ImageView twitterDisclosure,
            @NonNull RelativeLayout twitterRow, @NonNull TextView website,
            @NonNull ImageView websiteDisclosure, @NonNull View websiteDivider,
            @NonNull RelativeLayout websiteRow, @NonNull TextView youtube,
            @NonNull ImageView youtubeDisclosure, @NonNull RelativeLayout youtubeRow) {
        // Plain assignments with no checks. The non-null guarantee comes from bind's lookups, not
        // from this constructor.
        this.rootView = rootView;
        this.adContainer = adContainer;
        this.adImage = adImage;
        this.address = address;
        this.addressDisclosure = addressDisclosure;
        this.addressDivider = addressDivider;
        this.addressRow = addressRow;
        this.bodySpacer = bodySpacer;
        this.booth = booth;
        this.contact = contact;
        this.contactDisclosure = contactDisclosure;
        this.contactDivider = contactDivider;
        this.contactInfoContainer = contactInfoContainer;
        this.contactInfoHeader = contactInfoHeader;
        this.contactRow = contactRow;
        this.contentButton = contentButton;
        this.contentContainer = contentContainer;
        this.contentImage = contentImage;
        this.contentImageScreen = contentImageScreen;
        this.customItemsContainer = customItemsContainer;
        this.description = description;
        this.email = email;
        this.emailDisclosure = emailDisclosure;
        this.emailDivider = emailDivider;
        this.emailRow = emailRow;
        this.facebook = facebook;
        this.facebookDisclosure = facebookDisclosure;
        this.facebookRow = facebookRow;
        this.fax = fax;
        this.faxDisclosure = faxDisclosure;
        this.faxDivider = faxDivider;
        this.faxLabel = faxLabel;
        this.faxRow = faxRow;
        this.featured = featured;
        this.headerContainer = headerContainer;
        this.informationContainer = informationContainer;
        this.informationHeader = informationHeader;
        this.innerContainer = innerContainer;
        this.linkedin = linkedin;
        this.linkedinDisclosure = linkedinDisclosure;
        this.linkedinRow = linkedinRow;
        this.logo = logo;
        this.notes = notes;
        this.notesDisclosure = notesDisclosure;
        this.notesLink = notesLink;
        this.phone = phone;
        this.phoneDisclosure = phoneDisclosure;
        this.phoneDivider = phoneDivider;
        this.phoneLabel = phoneLabel;
        this.phoneRow = phoneRow;
        this.resourcesContainer = resourcesContainer;
        this.resourcesHeader = resourcesHeader;
        this.resourcesNoItemsContainer = resourcesNoItemsContainer;
        this.resourcesNoItemsDetailsButton = resourcesNoItemsDetailsButton;
        this.resourcesNoItemsDetailsText = resourcesNoItemsDetailsText;
        this.resourcesNoItemsMainText = resourcesNoItemsMainText;
        this.scheduleAppointment = scheduleAppointment;
        this.scheduleAppointmentDisclosure = scheduleAppointmentDisclosure;
        this.scheduleAppointmentDivider = scheduleAppointmentDivider;
        this.scheduleAppointmentRow = scheduleAppointmentRow;
        this.scrollView = scrollView;
        this.sessionsHeader = sessionsHeader;
        this.sessionsItemsContainer = sessionsItemsContainer;
        this.socialMediaContainer = socialMediaContainer;
        this.socialMediaHeader = socialMediaHeader;
        this.speakersHeader = speakersHeader;
        this.speakersItemsContainer = speakersItemsContainer;
        this.tags = tags;
        this.title = title;
        this.toggle = toggle;
        this.twitter = twitter;
        this.twitterDisclosure = twitterDisclosure;
        this.twitterRow = twitterRow;
        this.website = website;
        this.websiteDisclosure = websiteDisclosure;
        this.websiteDivider = websiteDivider;
        this.websiteRow = websiteRow;
        this.youtube = youtube;
        this.youtubeDisclosure = youtubeDisclosure;
        this.youtubeRow = youtubeRow;
    }

    /**
     * Implements ViewBinding. This is the topmost view of the inflated layout, and it is the same
     * object as the scrollView field.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Shorthand for inflate(inflater, null, false). With no parent, LayoutInflater builds no
     * layout params for the root and adds it nowhere, so the caller must attach getRoot() itself.
     */
    @NonNull
    public static FragmentExhibitordetailBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the layout, optionally adds it to parent, and binds it. attachToParent true
     * requires a non-null parent, because parent.addView is called on it directly.
     */
    @NonNull
    public static FragmentExhibitordetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false lets LayoutInflater create layout params for the root from
        // parent without adding it. Inflating with true would make inflate return parent instead
        // of the layout root, and bind needs the layout root.
        @NonNull View root = inflater.inflate(R.layout.fragment_exhibitordetail, parent, false);
        // The view is added before bind runs, so if bind throws, the root is already a child of
        // parent.
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding happens only after inflation, so every lookup in bind searches the fresh view
        // tree.
        return bind(root);
    }

    /**
     * Resolves each required view under rootView, which must be a ScrollView whose descendants
     * carry every id below with compatible classes. findChildViewById's generic result is cast at
     * each assignment, so a view of the wrong class under a matching id throws ClassCastException
     * at that line. An absent view instead leads to the NullPointerException below.
     */
    @NonNull
    public static FragmentExhibitordetailBinding bind(@NonNull View rootView) {
        // Each lookup breaks out with the id of the first missing view.
        int id;
        // The labeled block lets any failed lookup jump straight to the error code after it, with
        // id still holding the id just tried. The success path leaves through the return inside
        // the block, so reaching the code after the block always means a lookup failed.
        missingId: {
            // Example: if R.id.booth is absent, the seven lookups before it succeed, id is left at
            // R.id.booth, and the break skips every later lookup. A second missing id such as
            // R.id.title is therefore not reported in the same failure.
            id = R.id.adContainer;
            // findChildViewById walks rootView's children in order and returns the first match
            // found under any of them. If rootView is not a ViewGroup, it finds nothing, so this
            // first check already fails and the message names adContainer. If an id occurs twice,
            // the occurrence under the earlier child is the one bound.
            FrameLayout adContainer = ViewBindings.findChildViewById(rootView, id);
            if (adContainer == null) {
                break missingId;
            }

            id = R.id.adImage;
            ImageView adImage = ViewBindings.findChildViewById(rootView, id);
            if (adImage == null) {
                break missingId;
            }

            id = R.id.address;
            TextView address = ViewBindings.findChildViewById(rootView, id);
            if (address == null) {
                break missingId;
            }

            id = R.id.addressDisclosure;
            ImageView addressDisclosure = ViewBindings.findChildViewById(rootView, id);
            if (addressDisclosure == null) {
                break missingId;
            }

            id = R.id.addressDivider;
            View addressDivider = ViewBindings.findChildViewById(rootView, id);
            if (addressDivider == null) {
                break missingId;
            }

            id = R.id.addressRow;
            RelativeLayout addressRow = ViewBindings.findChildViewById(rootView, id);
            if (addressRow == null) {
                break missingId;
            }

            id = R.id.bodySpacer;
            View bodySpacer = ViewBindings.findChildViewById(rootView, id);
            if (bodySpacer == null) {
                break missingId;
            }

            id = R.id.booth;
            TextView booth = ViewBindings.findChildViewById(rootView, id);
            if (booth == null) {
                break missingId;
            }

            id = R.id.contact;
            TextView contact = ViewBindings.findChildViewById(rootView, id);
            if (contact == null) {
                break missingId;
            }

            id = R.id.contactDisclosure;
            ImageView contactDisclosure = ViewBindings.findChildViewById(rootView, id);
            if (contactDisclosure == null) {
                break missingId;
            }

            id = R.id.contactDivider;
            View contactDivider = ViewBindings.findChildViewById(rootView, id);
            if (contactDivider == null) {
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

            id = R.id.contactRow;
            RelativeLayout contactRow = ViewBindings.findChildViewById(rootView, id);
            if (contactRow == null) {
                break missingId;
            }

            id = R.id.contentButton;
            AppCompatButton contentButton = ViewBindings.findChildViewById(rootView, id);
            if (contentButton == null) {
                break missingId;
            }

            id = R.id.contentContainer;
            CardView contentContainer = ViewBindings.findChildViewById(rootView, id);
            if (contentContainer == null) {
                break missingId;
            }

            id = R.id.contentImage;
            ImageView contentImage = ViewBindings.findChildViewById(rootView, id);
            if (contentImage == null) {
                break missingId;
            }

            id = R.id.contentImageScreen;
            View contentImageScreen = ViewBindings.findChildViewById(rootView, id);
            if (contentImageScreen == null) {
                break missingId;
            }

            id = R.id.customItemsContainer;
            LinearLayout customItemsContainer = ViewBindings.findChildViewById(rootView, id);
            if (customItemsContainer == null) {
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

            id = R.id.emailDivider;
            View emailDivider = ViewBindings.findChildViewById(rootView, id);
            if (emailDivider == null) {
                break missingId;
            }

            id = R.id.emailRow;
            RelativeLayout emailRow = ViewBindings.findChildViewById(rootView, id);
            if (emailRow == null) {
                break missingId;
            }

            id = R.id.facebook;
            TextView facebook = ViewBindings.findChildViewById(rootView, id);
            if (facebook == null) {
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

            id = R.id.fax;
            TextView fax = ViewBindings.findChildViewById(rootView, id);
            if (fax == null) {
                break missingId;
            }

            id = R.id.faxDisclosure;
            ImageView faxDisclosure = ViewBindings.findChildViewById(rootView, id);
            if (faxDisclosure == null) {
                break missingId;
            }

            id = R.id.faxDivider;
            View faxDivider = ViewBindings.findChildViewById(rootView, id);
            if (faxDivider == null) {
                break missingId;
            }

            id = R.id.faxLabel;
            TextView faxLabel = ViewBindings.findChildViewById(rootView, id);
            if (faxLabel == null) {
                break missingId;
            }

            id = R.id.faxRow;
            RelativeLayout faxRow = ViewBindings.findChildViewById(rootView, id);
            if (faxRow == null) {
                break missingId;
            }

            id = R.id.featured;
            TextView featured = ViewBindings.findChildViewById(rootView, id);
            if (featured == null) {
                break missingId;
            }

            id = R.id.headerContainer;
            RelativeLayout headerContainer = ViewBindings.findChildViewById(rootView, id);
            if (headerContainer == null) {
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

            id = R.id.innerContainer;
            LinearLayout innerContainer = ViewBindings.findChildViewById(rootView, id);
            if (innerContainer == null) {
                break missingId;
            }

            id = R.id.linkedin;
            TextView linkedin = ViewBindings.findChildViewById(rootView, id);
            if (linkedin == null) {
                break missingId;
            }

            id = R.id.linkedinDisclosure;
            ImageView linkedinDisclosure = ViewBindings.findChildViewById(rootView, id);
            if (linkedinDisclosure == null) {
                break missingId;
            }

            id = R.id.linkedinRow;
            RelativeLayout linkedinRow = ViewBindings.findChildViewById(rootView, id);
            if (linkedinRow == null) {
                break missingId;
            }

            id = R.id.logo;
            ImageView logo = ViewBindings.findChildViewById(rootView, id);
            if (logo == null) {
                break missingId;
            }

            id = R.id.notes;
            // Declared as EditText, so a plain TextView under R.id.notes would fail the implicit
            // cast here, even though most text fields in this binding are TextView.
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

            id = R.id.phoneDivider;
            View phoneDivider = ViewBindings.findChildViewById(rootView, id);
            if (phoneDivider == null) {
                break missingId;
            }

            id = R.id.phoneLabel;
            TextView phoneLabel = ViewBindings.findChildViewById(rootView, id);
            if (phoneLabel == null) {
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

            id = R.id.scheduleAppointment;
            TextView scheduleAppointment = ViewBindings.findChildViewById(rootView, id);
            if (scheduleAppointment == null) {
                break missingId;
            }

            id = R.id.scheduleAppointmentDisclosure;
            ImageView scheduleAppointmentDisclosure = ViewBindings.findChildViewById(rootView, id);
            if (scheduleAppointmentDisclosure == null) {
                break missingId;
            }

            id = R.id.scheduleAppointmentDivider;
            View scheduleAppointmentDivider = ViewBindings.findChildViewById(rootView, id);
            if (scheduleAppointmentDivider == null) {
                break missingId;
            }

            id = R.id.scheduleAppointmentRow;
            RelativeLayout scheduleAppointmentRow = ViewBindings.findChildViewById(rootView, id);
            if (scheduleAppointmentRow == null) {
                break missingId;
            }

            // The root is not searched by id, since findChildViewById looks only at descendants.
            // It is cast instead. A root of another class throws ClassCastException here, but only
            // if every lookup before this line succeeded; a missing view earlier produces the
            // NullPointerException first.
            ScrollView scrollView = (ScrollView) rootView;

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

            id = R.id.toggle;
            ImageView toggle = ViewBindings.findChildViewById(rootView, id);
            if (toggle == null) {
                break missingId;
            }

            id = R.id.twitter;
            TextView twitter = ViewBindings.findChildViewById(rootView, id);
            if (twitter == null) {
                break missingId;
            }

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

            id = R.id.websiteDivider;
            View websiteDivider = ViewBindings.findChildViewById(rootView, id);
            if (websiteDivider == null) {
                break missingId;
            }

            id = R.id.websiteRow;
            RelativeLayout websiteRow = ViewBindings.findChildViewById(rootView, id);
            if (websiteRow == null) {
                break missingId;
            }

            id = R.id.youtube;
            TextView youtube = ViewBindings.findChildViewById(rootView, id);
            if (youtube == null) {
                break missingId;
            }

            id = R.id.youtubeDisclosure;
            ImageView youtubeDisclosure = ViewBindings.findChildViewById(rootView, id);
            if (youtubeDisclosure == null) {
                break missingId;
            }

            id = R.id.youtubeRow;
            RelativeLayout youtubeRow = ViewBindings.findChildViewById(rootView, id);
            if (youtubeRow == null) {
                break missingId;
            }

            // The root is cast again for the first argument, so rootView and scrollView are the
            // same object. Many parameters share a type, so swapping two TextView arguments would
            // still compile and silently bind the wrong views. The argument order must match the
            // constructor exactly.
            return new FragmentExhibitordetailBinding((ScrollView) rootView, adContainer, adImage,
                    address, addressDisclosure, addressDivider, addressRow, bodySpacer, booth,
                    contact, contactDisclosure, contactDivider, contactInfoContainer,
                    contactInfoHeader, contactRow, contentButton, contentContainer, contentImage,
                    contentImageScreen, customItemsContainer, description, email, emailDisclosure,
                    emailDivider, emailRow, facebook, facebookDisclosure, facebookRow, fax,
                    faxDisclosure, faxDivider, faxLabel, faxRow, featured, headerContainer,
                    informationContainer, informationHeader, innerContainer, linkedin,
                    linkedinDisclosure, linkedinRow, logo, notes, notesDisclosure, notesLink, phone,
                    phoneDisclosure, phoneDivider, phoneLabel, phoneRow, resourcesContainer,
                    resourcesHeader, resourcesNoItemsContainer, resourcesNoItemsDetailsButton,
                    resourcesNoItemsDetailsText, resourcesNoItemsMainText, scheduleAppointment,
                    scheduleAppointmentDisclosure, scheduleAppointmentDivider, scheduleAppointmentRow,
                    scrollView, sessionsHeader, sessionsItemsContainer, socialMediaContainer,
                    socialMediaHeader, speakersHeader, speakersItemsContainer, tags, title, toggle,
                    twitter, twitterDisclosure, twitterRow, website, websiteDisclosure,
                    websiteDivider, websiteRow, youtube, youtubeDisclosure, youtubeRow);
        }
        // getResourceName turns the numeric id into the full resource name in the form
        // package:type/entry. For example, a missing booth view would give the message "Missing
        // required view with ID: com.telrerix.eventsential:id/booth". If the id is unknown to
        // rootView's resources, this call throws Resources.NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        // The method throws rather than returning null, which keeps bind's @NonNull result true.
        // Callers never receive a partly filled binding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
