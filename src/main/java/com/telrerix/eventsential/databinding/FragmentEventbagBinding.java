/*
 * Gives typed access to the views of the event bag layout under a ScrollView root. The views are
 * grouped by name into business card, pending, exhibitor check-in and session check-in sets, plus
 * help texts and two dividers. inflate builds the tree and passes it to bind. bind checks all 22
 * required views in a fixed order and builds the binding only when every one exists. Fields are
 * final and set once by the private constructor.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.fragment_eventbag. bind looks up every non-null field and throws if one
 * is missing.
 */
public final class FragmentEventbagBinding implements ViewBinding {
  /**
   * getRoot returns this field. bind casts the given view to ScrollView only at the end, so a root
   * of another type is caught only after all 22 lookups.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView businessCardsBadge;

  @NonNull
  public final ImageView businessCardsDisclosure;

  @NonNull
  public final ImageView businessCardsIcon;

  /**
   * Bound by its own id, like the badge, icon and disclosure views; this class does not check that
   * those views sit inside this row.
   */
  @NonNull
  public final RelativeLayout businessCardsRow;

  /**
   * Typed as plain View, so any view type under this id binds. The typed fields instead throw
   * ClassCastException in bind when the view under their id has another type.
   */
  @NonNull
  public final View divider1;

  @NonNull
  public final View divider2;

  @NonNull
  public final TextView exhibitorCheckinsBadge;

  @NonNull
  public final ImageView exhibitorCheckinsDisclosure;

  @NonNull
  public final ImageView exhibitorCheckinsIcon;

  /**
   * Only the exhibitor and session groups have a Label field; the business card and pending groups
   * have none.
   */
  @NonNull
  public final TextView exhibitorCheckinsLabel;

  @NonNull
  public final RelativeLayout exhibitorCheckinsRow;

  @NonNull
  public final TextView help;

  @NonNull
  public final TextView pendingBadge;

  @NonNull
  public final ImageView pendingDisclosure;

  /**
   * A separate TextView from help, found by its own id; both are required.
   */
  @NonNull
  public final TextView pendingHelp;

  @NonNull
  public final ImageView pendingIcon;

  @NonNull
  public final RelativeLayout pendingRow;

  @NonNull
  public final TextView sessionCheckinsBadge;

  @NonNull
  public final ImageView sessionCheckinsDisclosure;

  @NonNull
  public final ImageView sessionCheckinsIcon;

  @NonNull
  public final TextView sessionCheckinsLabel;

  @NonNull
  public final RelativeLayout sessionCheckinsRow;

  /**
   * Several parameters share a type, so swapping two TextView or ImageView arguments here or in
   * bind still compiles. The order must be kept in step with the return statement in bind by hand.
   */
  private FragmentEventbagBinding(@NonNull ScrollView rootView,
      @NonNull TextView businessCardsBadge, @NonNull ImageView businessCardsDisclosure,
      @NonNull ImageView businessCardsIcon, @NonNull RelativeLayout businessCardsRow,
      @NonNull View divider1, @NonNull View divider2, @NonNull TextView exhibitorCheckinsBadge,
      @NonNull ImageView exhibitorCheckinsDisclosure, @NonNull ImageView exhibitorCheckinsIcon,
      @NonNull TextView exhibitorCheckinsLabel, @NonNull RelativeLayout exhibitorCheckinsRow,
      @NonNull TextView help, @NonNull TextView pendingBadge, @NonNull ImageView pendingDisclosure,
      @NonNull TextView pendingHelp, @NonNull ImageView pendingIcon,
      @NonNull RelativeLayout pendingRow, @NonNull TextView sessionCheckinsBadge,
      @NonNull ImageView sessionCheckinsDisclosure, @NonNull ImageView sessionCheckinsIcon,
      @NonNull TextView sessionCheckinsLabel, @NonNull RelativeLayout sessionCheckinsRow) {
    this.rootView = rootView;
    this.businessCardsBadge = businessCardsBadge;
    this.businessCardsDisclosure = businessCardsDisclosure;
    this.businessCardsIcon = businessCardsIcon;
    this.businessCardsRow = businessCardsRow;
    this.divider1 = divider1;
    this.divider2 = divider2;
    this.exhibitorCheckinsBadge = exhibitorCheckinsBadge;
    this.exhibitorCheckinsDisclosure = exhibitorCheckinsDisclosure;
    this.exhibitorCheckinsIcon = exhibitorCheckinsIcon;
    this.exhibitorCheckinsLabel = exhibitorCheckinsLabel;
    this.exhibitorCheckinsRow = exhibitorCheckinsRow;
    this.help = help;
    this.pendingBadge = pendingBadge;
    this.pendingDisclosure = pendingDisclosure;
    this.pendingHelp = pendingHelp;
    this.pendingIcon = pendingIcon;
    this.pendingRow = pendingRow;
    this.sessionCheckinsBadge = sessionCheckinsBadge;
    this.sessionCheckinsDisclosure = sessionCheckinsDisclosure;
    this.sessionCheckinsIcon = sessionCheckinsIcon;
    this.sessionCheckinsLabel = sessionCheckinsLabel;
    this.sessionCheckinsRow = sessionCheckinsRow;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEventbagBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout attributes from the XML are not applied, and the view
    // is not attached.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static FragmentEventbagBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater returns the layout's own root; parent only supplies
    // its layout params.
    View root = inflater.inflate(R.layout.fragment_eventbag, parent, false);
    if (attachToParent) {
      // The root is added as the parent's last child and keeps the layout params made during
      // inflation.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEventbagBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // Lookups run in field order and stop at the first miss: if businessCardsBadge and help are
      // both absent, only businessCardsBadge is reported.
      id = R.id.businessCardsBadge;
      TextView businessCardsBadge = ViewBindings.findChildViewById(rootView, id);
      if (businessCardsBadge == null) {
        break missingId;
      }

      id = R.id.businessCardsDisclosure;
      ImageView businessCardsDisclosure = ViewBindings.findChildViewById(rootView, id);
      if (businessCardsDisclosure == null) {
        break missingId;
      }

      id = R.id.businessCardsIcon;
      ImageView businessCardsIcon = ViewBindings.findChildViewById(rootView, id);
      if (businessCardsIcon == null) {
        break missingId;
      }

      id = R.id.businessCardsRow;
      RelativeLayout businessCardsRow = ViewBindings.findChildViewById(rootView, id);
      if (businessCardsRow == null) {
        break missingId;
      }

      id = R.id.divider1;
      // Checked like the typed views: a missing divider fails the whole bind even though it is a
      // plain View.
      View divider1 = ViewBindings.findChildViewById(rootView, id);
      if (divider1 == null) {
        break missingId;
      }

      id = R.id.divider2;
      View divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.exhibitorCheckinsBadge;
      TextView exhibitorCheckinsBadge = ViewBindings.findChildViewById(rootView, id);
      if (exhibitorCheckinsBadge == null) {
        break missingId;
      }

      id = R.id.exhibitorCheckinsDisclosure;
      ImageView exhibitorCheckinsDisclosure = ViewBindings.findChildViewById(rootView, id);
      if (exhibitorCheckinsDisclosure == null) {
        break missingId;
      }

      id = R.id.exhibitorCheckinsIcon;
      ImageView exhibitorCheckinsIcon = ViewBindings.findChildViewById(rootView, id);
      if (exhibitorCheckinsIcon == null) {
        break missingId;
      }

      id = R.id.exhibitorCheckinsLabel;
      TextView exhibitorCheckinsLabel = ViewBindings.findChildViewById(rootView, id);
      if (exhibitorCheckinsLabel == null) {
        break missingId;
      }

      id = R.id.exhibitorCheckinsRow;
      RelativeLayout exhibitorCheckinsRow = ViewBindings.findChildViewById(rootView, id);
      if (exhibitorCheckinsRow == null) {
        break missingId;
      }

      // help comes after the exhibitor group, so it is reported only when every earlier view was
      // found.
      id = R.id.help;
      TextView help = ViewBindings.findChildViewById(rootView, id);
      if (help == null) {
        break missingId;
      }

      id = R.id.pendingBadge;
      TextView pendingBadge = ViewBindings.findChildViewById(rootView, id);
      if (pendingBadge == null) {
        break missingId;
      }

      id = R.id.pendingDisclosure;
      ImageView pendingDisclosure = ViewBindings.findChildViewById(rootView, id);
      if (pendingDisclosure == null) {
        break missingId;
      }

      id = R.id.pendingHelp;
      TextView pendingHelp = ViewBindings.findChildViewById(rootView, id);
      if (pendingHelp == null) {
        break missingId;
      }

      id = R.id.pendingIcon;
      ImageView pendingIcon = ViewBindings.findChildViewById(rootView, id);
      if (pendingIcon == null) {
        break missingId;
      }

      // pendingRow is checked after pendingBadge through pendingIcon, so if pendingBadge and
      // pendingRow are both missing, pendingBadge is the one named.
      id = R.id.pendingRow;
      RelativeLayout pendingRow = ViewBindings.findChildViewById(rootView, id);
      if (pendingRow == null) {
        break missingId;
      }

      id = R.id.sessionCheckinsBadge;
      TextView sessionCheckinsBadge = ViewBindings.findChildViewById(rootView, id);
      if (sessionCheckinsBadge == null) {
        break missingId;
      }

      id = R.id.sessionCheckinsDisclosure;
      ImageView sessionCheckinsDisclosure = ViewBindings.findChildViewById(rootView, id);
      if (sessionCheckinsDisclosure == null) {
        break missingId;
      }

      id = R.id.sessionCheckinsIcon;
      ImageView sessionCheckinsIcon = ViewBindings.findChildViewById(rootView, id);
      if (sessionCheckinsIcon == null) {
        break missingId;
      }

      id = R.id.sessionCheckinsLabel;
      TextView sessionCheckinsLabel = ViewBindings.findChildViewById(rootView, id);
      if (sessionCheckinsLabel == null) {
        break missingId;
      }

      // This is the last required lookup; past it, every local is non-null.
      id = R.id.sessionCheckinsRow;
      RelativeLayout sessionCheckinsRow = ViewBindings.findChildViewById(rootView, id);
      if (sessionCheckinsRow == null) {
        break missingId;
      }

      // Arguments are positional and must match the constructor's parameter order. The ScrollView
      // cast here throws ClassCastException for any other root type.
      return new FragmentEventbagBinding((ScrollView) rootView, businessCardsBadge,
          businessCardsDisclosure, businessCardsIcon, businessCardsRow, divider1, divider2,
          exhibitorCheckinsBadge, exhibitorCheckinsDisclosure, exhibitorCheckinsIcon,
          exhibitorCheckinsLabel, exhibitorCheckinsRow, help, pendingBadge, pendingDisclosure,
          pendingHelp, pendingIcon, pendingRow, sessionCheckinsBadge, sessionCheckinsDisclosure,
          sessionCheckinsIcon, sessionCheckinsLabel, sessionCheckinsRow);
    }
    // Turns the last assigned id into its full name, for example
    // com.telrerix.eventsential:id/pendingRow when that row is the first view missing.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so callers are not forced to handle a layout that lacks a
    // view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
