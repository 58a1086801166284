/*
 * Gives typed access to the leaderboard mystats layout, a ScrollView root holding six activity
 * cards in a flexbox, header views, error and login cards, and name, photo, points and rank views.
 * Each card is found as a plain View and converted with
 * ListitemGameLeaderboardMystatsCardBinding.bind, so callers reach card contents through nested
 * binding objects. Both inflate overloads end in bind. bind checks the 21 required children in a
 * fixed order and throws a NullPointerException naming the first absent id. The ScrollView cast
 * runs only after all of them are found.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.telrerix.eventsential.R;

public final class FragmentGameLeaderboardMystatsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final FlexboxLayout activities;

  /**
   * activity1 to activity6 are nested bindings, one per numbered card id; each wraps the card view
   * that bind found and is never null.
   */
  @NonNull
  public final ListitemGameLeaderboardMystatsCardBinding activity1;

  @NonNull
  public final ListitemGameLeaderboardMystatsCardBinding activity2;

  @NonNull
  public final ListitemGameLeaderboardMystatsCardBinding activity3;

  @NonNull
  public final ListitemGameLeaderboardMystatsCardBinding activity4;

  @NonNull
  public final ListitemGameLeaderboardMystatsCardBinding activity5;

  @NonNull
  public final ListitemGameLeaderboardMystatsCardBinding activity6;

  @NonNull
  public final TextView activityLabel;

  /**
   * The error and login views are all required together; a layout that drops any one of them fails
   * at bind time even if a caller would only show the other card.
   */
  @NonNull
  public final CardView errorCard;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final CardView header;

  @NonNull
  public final ImageView headerBackground;

  @NonNull
  public final AppCompatButton loginButton;

  @NonNull
  public final CardView loginCard;

  @NonNull
  public final TextView loginMessage;

  @NonNull
  public final TextView name;

  /**
   * Declared with the library type, so a view under this id of another class fails with
   * ClassCastException at this assignment rather than giving a null result.
   */
  @NonNull
  public final RoundedImageView photo;

  @NonNull
  public final TextView points;

  @NonNull
  public final TextView pointsLabel;

  @NonNull
  public final TextView rank;

  @NonNull
  public final TextView rankLabel;

  /**
   * Private, so instances come only from bind, after every argument has passed its null check.
   */
  private FragmentGameLeaderboardMystatsBinding(@NonNull ScrollView rootView,
      @NonNull FlexboxLayout activities,
      @NonNull ListitemGameLeaderboardMystatsCardBinding activity1,
      @NonNull ListitemGameLeaderboardMystatsCardBinding activity2,
      @NonNull ListitemGameLeaderboardMystatsCardBinding activity3,
      @NonNull ListitemGameLeaderboardMystatsCardBinding activity4,
      @NonNull ListitemGameLeaderboardMystatsCardBinding activity5,
      @NonNull ListitemGameLeaderboardMystatsCardBinding activity6, @NonNull TextView activityLabel,
      @NonNull CardView errorCard, @NonNull TextView errorMessage, @NonNull CardView header,
      @NonNull ImageView headerBackground, @NonNull AppCompatButton loginButton,
      @NonNull CardView loginCard, @NonNull TextView loginMessage, @NonNull TextView name,
      @NonNull RoundedImageView photo, @NonNull TextView points, @NonNull TextView pointsLabel,
      @NonNull TextView rank, @NonNull TextView rankLabel) {
    this.rootView = rootView;
    this.activities = activities;
    this.activity1 = activity1;
    this.activity2 = activity2;
    this.activity3 = activity3;
    this.activity4 = activity4;
    this.activity5 = activity5;
    this.activity6 = activity6;
    this.activityLabel = activityLabel;
    this.errorCard = errorCard;
    this.errorMessage = errorMessage;
    this.header = header;
    this.headerBackground = headerBackground;
    this.loginButton = loginButton;
    this.loginCard = loginCard;
    this.loginMessage = loginMessage;
    this.name = name;
    this.photo = photo;
    this.points = points;
    this.pointsLabel = pointsLabel;
    this.rank = rank;
    this.rankLabel = rankLabel;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGameLeaderboardMystatsBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a null parent and no attachment; the root then gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGameLeaderboardMystatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; parent only shapes layout params, and the explicit addView
    // below attaches the returned root when requested, which requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_game_leaderboard_mystats, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGameLeaderboardMystatsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before every lookup, so a break leaves it at the failed view's id and skips
    // the remaining lookups and card conversions.
    missingId: {
      id = R.id.activities;
      FlexboxLayout activities = ViewBindings.findChildViewById(rootView, id);
      if (activities == null) {
        break missingId;
      }

      id = R.id.activity1;
      // Kept as a plain View because it only feeds the nested card binding; the null check comes
      // first, so the card binding is only ever given a found view.
      View activity1 = ViewBindings.findChildViewById(rootView, id);
      if (activity1 == null) {
        break missingId;
      }
      // Converting here, before activity2 is looked up, means anything the card binding throws for
      // the first card stops bind before the later cards are checked.
      ListitemGameLeaderboardMystatsCardBinding binding_activity1 = ListitemGameLeaderboardMystatsCardBinding.bind(activity1);

      id = R.id.activity2;
      View activity2 = ViewBindings.findChildViewById(rootView, id);
      if (activity2 == null) {
        break missingId;
      }
      ListitemGameLeaderboardMystatsCardBinding binding_activity2 = ListitemGameLeaderboardMystatsCardBinding.bind(activity2);

      id = R.id.activity3;
      View activity3 = ViewBindings.findChildViewById(rootView, id);
      if (activity3 == null) {
        break missingId;
      }
      ListitemGameLeaderboardMystatsCardBinding binding_activity3 = ListitemGameLeaderboardMystatsCardBinding.bind(activity3);

      id = R.id.activity4;
      View activity4 = ViewBindings.findChildViewById(rootView, id);
      if (activity4 == null) {
        break missingId;
      }
      ListitemGameLeaderboardMystatsCardBinding binding_activity4 = ListitemGameLeaderboardMystatsCardBinding.bind(activity4);

      id = R.id.activity5;
      View activity5 = ViewBindings.findChildViewById(rootView, id);
      if (activity5 == null) {
        break missingId;
      }
      ListitemGameLeaderboardMystatsCardBinding binding_activity5 = ListitemGameLeaderboardMystatsCardBinding.bind(activity5);

      id = R.id.activity6;
      View activity6 = ViewBindings.findChildViewById(rootView, id);
      if (activity6 == null) {
        break missingId;
      }
      ListitemGameLeaderboardMystatsCardBinding binding_activity6 = ListitemGameLeaderboardMystatsCardBinding.bind(activity6);

      // After the six cards, checks follow the remaining fields in declaration order, ending with
      // rankLabel.
      id = R.id.activityLabel;
      TextView activityLabel = ViewBindings.findChildViewById(rootView, id);
      if (activityLabel == null) {
        break missingId;
      }

      id = R.id.errorCard;
      CardView errorCard = ViewBindings.findChildViewById(rootView, id);
      if (errorCard == null) {
        break missingId;
      }

      id = R.id.errorMessage;
      TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
      if (errorMessage == null) {
        break missingId;
      }

      id = R.id.header;
      CardView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.headerBackground;
      ImageView headerBackground = ViewBindings.findChildViewById(rootView, id);
      if (headerBackground == null) {
        break missingId;
      }

      id = R.id.loginButton;
      AppCompatButton loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.loginCard;
      CardView loginCard = ViewBindings.findChildViewById(rootView, id);
      if (loginCard == null) {
        break missingId;
      }

      id = R.id.loginMessage;
      TextView loginMessage = ViewBindings.findChildViewById(rootView, id);
      if (loginMessage == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.photo;
      RoundedImageView photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.points;
      TextView points = ViewBindings.findChildViewById(rootView, id);
      if (points == null) {
        break missingId;
      }

      id = R.id.pointsLabel;
      TextView pointsLabel = ViewBindings.findChildViewById(rootView, id);
      if (pointsLabel == null) {
        break missingId;
      }

      id = R.id.rank;
      TextView rank = ViewBindings.findChildViewById(rootView, id);
      if (rank == null) {
        break missingId;
      }

      id = R.id.rankLabel;
      TextView rankLabel = ViewBindings.findChildViewById(rootView, id);
      if (rankLabel == null) {
        break missingId;
      }

      // The root cast to ScrollView runs only here, after all 21 lookups succeed; a root of
      // another type throws ClassCastException instead of the missing-view error.
      return new FragmentGameLeaderboardMystatsBinding((ScrollView) rootView, activities,
          binding_activity1, binding_activity2, binding_activity3, binding_activity4,
          binding_activity5, binding_activity6, activityLabel, errorCard, errorMessage, header,
          headerBackground, loginButton, loginCard, loginMessage, name, photo, points, pointsLabel,
          rank, rankLabel);
    }
    // Example: a layout with all six cards and the label but no errorCard passes every earlier
    // check, leaves id at R.id.errorCard, and the message carries that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
