/*
 * Wraps an inflated activity_onboarding_welcome tree in an object holding its root RelativeLayout,
 * a button, a search field, a results list, an empty-results label and three containers. The
 * inflate methods create the tree and call bind. bind looks up the ids in alphabetical order and
 * constructs the binding only if all seven are found.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.activity_onboarding_welcome. bind looks up every non-null field and
 * throws if one is missing.
 */
public final class ActivityOnboardingWelcomeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatButton login;

  @NonNull
  public final LinearLayout loginContainer;

  @NonNull
  public final TextView noResults;

  /**
   * Typed RecyclerView, so the layout element must be that androidx class or a subclass for the
   * lookup's cast to succeed.
   */
  @NonNull
  public final RecyclerView results;

  @NonNull
  public final EditText search;

  @NonNull
  public final RelativeLayout transitionContainer;

  @NonNull
  public final LinearLayout welcomeContainer;

  /**
   * The arguments in bind are passed positionally. loginContainer and welcomeContainer share the
   * LinearLayout type, so their order must match here.
   */
  private ActivityOnboardingWelcomeBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatButton login, @NonNull LinearLayout loginContainer,
      @NonNull TextView noResults, @NonNull RecyclerView results, @NonNull EditText search,
      @NonNull RelativeLayout transitionContainer, @NonNull LinearLayout welcomeContainer) {
    this.rootView = rootView;
    this.login = login;
    this.loginContainer = loginContainer;
    this.noResults = noResults;
    this.results = results;
    this.search = search;
    this.transitionContainer = transitionContainer;
    this.welcomeContainer = welcomeContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOnboardingWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes do not become LayoutParams until some container
    // adds the view.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static ActivityOnboardingWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_onboarding_welcome, parent, false);
    if (attachToParent) {
      // The view is already in parent before bind runs, so a bind failure leaves it there.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOnboardingWelcomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // The first absent id in the sequence login, loginContainer, noResults, results, search,
      // transitionContainer, welcomeContainer is the one reported. If results and welcomeContainer
      // are both missing, results is named.
      id = R.id.login;
      AppCompatButton login = ViewBindings.findChildViewById(rootView, id);
      if (login == null) {
        break missingId;
      }

      id = R.id.loginContainer;
      LinearLayout loginContainer = ViewBindings.findChildViewById(rootView, id);
      if (loginContainer == null) {
        break missingId;
      }

      id = R.id.noResults;
      TextView noResults = ViewBindings.findChildViewById(rootView, id);
      if (noResults == null) {
        break missingId;
      }

      id = R.id.results;
      // A view with this id that is not a RecyclerView throws ClassCastException here, not the
      // missing-view error.
      RecyclerView results = ViewBindings.findChildViewById(rootView, id);
      if (results == null) {
        break missingId;
      }

      id = R.id.search;
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.transitionContainer;
      RelativeLayout transitionContainer = ViewBindings.findChildViewById(rootView, id);
      if (transitionContainer == null) {
        break missingId;
      }

      id = R.id.welcomeContainer;
      LinearLayout welcomeContainer = ViewBindings.findChildViewById(rootView, id);
      if (welcomeContainer == null) {
        break missingId;
      }

      // The root must itself be a RelativeLayout, separate from the transitionContainer child of
      // the same type, or this cast fails.
      return new ActivityOnboardingWelcomeBinding((RelativeLayout) rootView, login, loginContainer,
          noResults, results, search, transitionContainer, welcomeContainer);
    }
    // The message gives the full resource name of the id held at the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
