/*
 * Wraps an inflated activity_org_identity_auth tree in an object holding its root LinearLayout,
 * four text inputs each with its own input layout, two text views, a submit button and the binding
 * of the included toolbar. The inflate methods build the tree and call bind. bind resolves every
 * id in alphabetical order, binding the toolbar include in passing, and constructs the object only
 * when all thirteen lookups succeed; otherwise it throws with the first absent id.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telrerix.eventsential.R;

/**
 * Typed views of R.layout.activity_org_identity_auth. bind looks up every non-null field and throws
 * if one is missing.
 */
public final class ActivityOrgIdentityAuthBinding implements ViewBinding {
  /**
   * The view bind received, narrowed to LinearLayout; getRoot returns the same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView disclaimer;

  /**
   * Each TextInputEditText field has a matching TextInputLayout field, and each of the pair is
   * found by its own id. The binding does not derive one from the other, so both ids must exist in
   * the layout.
   */
  @NonNull
  public final TextInputEditText generic1Input;

  @NonNull
  public final TextInputLayout generic1Layout;

  @NonNull
  public final TextInputEditText generic2Input;

  @NonNull
  public final TextInputLayout generic2Layout;

  @NonNull
  public final TextInputEditText passwordInput;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final AppCompatButton submitButton;

  @NonNull
  public final TextView title;

  /**
   * Binding of the included toolbar layout; its views are reached through its own fields.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  public final TextInputEditText usernameInput;

  @NonNull
  public final TextInputLayout usernameLayout;

  /**
   * Parameter order matches the positional arguments in bind. With four TextInputEditText and four
   * TextInputLayout parameters, a swap within a type compiles but wires, for example, the password
   * input to the username field.
   */
  private ActivityOrgIdentityAuthBinding(@NonNull LinearLayout rootView,
      @NonNull TextView disclaimer, @NonNull TextInputEditText generic1Input,
      @NonNull TextInputLayout generic1Layout, @NonNull TextInputEditText generic2Input,
      @NonNull TextInputLayout generic2Layout, @NonNull TextInputEditText passwordInput,
      @NonNull TextInputLayout passwordLayout, @NonNull AppCompatButton submitButton,
      @NonNull TextView title, @NonNull ToolbarBinding toolbar,
      @NonNull TextInputEditText usernameInput, @NonNull TextInputLayout usernameLayout) {
    this.rootView = rootView;
    this.disclaimer = disclaimer;
    this.generic1Input = generic1Input;
    this.generic1Layout = generic1Layout;
    this.generic2Input = generic2Input;
    this.generic2Layout = generic2Layout;
    this.passwordInput = passwordInput;
    this.passwordLayout = passwordLayout;
    this.submitButton = submitButton;
    this.title = title;
    this.toolbar = toolbar;
    this.usernameInput = usernameInput;
    this.usernameLayout = usernameLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOrgIdentityAuthBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout attributes get no parent LayoutParams at inflate time.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static ActivityOrgIdentityAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_org_identity_auth, parent, false);
    if (attachToParent) {
      // Attachment precedes bind, so a missing view leaves this tree inside parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOrgIdentityAuthBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      // Lookups stop at the first miss. If both generic2Layout and usernameInput are absent, id
      // still holds R.id.generic2Layout, so that is the one reported.
      id = R.id.disclaimer;
      TextView disclaimer = ViewBindings.findChildViewById(rootView, id);
      if (disclaimer == null) {
        break missingId;
      }

      id = R.id.generic1Input;
      // The assignment casts to TextInputEditText. A plain EditText carrying this id would throw
      // ClassCastException rather than count as missing.
      TextInputEditText generic1Input = ViewBindings.findChildViewById(rootView, id);
      if (generic1Input == null) {
        break missingId;
      }

      id = R.id.generic1Layout;
      TextInputLayout generic1Layout = ViewBindings.findChildViewById(rootView, id);
      if (generic1Layout == null) {
        break missingId;
      }

      id = R.id.generic2Input;
      TextInputEditText generic2Input = ViewBindings.findChildViewById(rootView, id);
      if (generic2Input == null) {
        break missingId;
      }

      id = R.id.generic2Layout;
      TextInputLayout generic2Layout = ViewBindings.findChildViewById(rootView, id);
      if (generic2Layout == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      TextInputEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.passwordLayout;
      TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.submitButton;
      AppCompatButton submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // The include is fetched as a View and handed to ToolbarBinding, which alone knows its inner
      // views.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The included layout is bound by its own class, which checks its own views.
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // Checked after the toolbar, so anything ToolbarBinding.bind throws surfaces before
      // usernameInput and usernameLayout are looked up.
      id = R.id.usernameInput;
      TextInputEditText usernameInput = ViewBindings.findChildViewById(rootView, id);
      if (usernameInput == null) {
        break missingId;
      }

      id = R.id.usernameLayout;
      TextInputLayout usernameLayout = ViewBindings.findChildViewById(rootView, id);
      if (usernameLayout == null) {
        break missingId;
      }

      // binding_toolbar, not the raw include view, fills the toolbar parameter. The cast requires
      // the root to be a LinearLayout.
      return new ActivityOrgIdentityAuthBinding((LinearLayout) rootView, disclaimer, generic1Input,
          generic1Layout, generic2Input, generic2Layout, passwordInput, passwordLayout,
          submitButton, title, binding_toolbar, usernameInput, usernameLayout);
    }
    // The message carries the full resource name of the id left by the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
