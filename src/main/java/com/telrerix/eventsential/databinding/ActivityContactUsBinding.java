/*
 * Gives typed access to the contact form's views: name, email and message fields, a radio group of
 * request types, attachment controls, send and cancel buttons, and the shared toolbar. inflate
 * creates the layout and delegates to bind. bind finds each of the twenty-one required children by
 * id, turns the toolbar view into a ToolbarBinding, and builds the instance through the private
 * constructor. A missing view makes bind throw a NullPointerException naming the first missing id,
 * so callers never get a partly filled binding.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telrerix.eventsential.R;

public final class ActivityContactUsBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the passed-in root to LinearLayout, so the layout's top
   * element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton addAttachment;

  @NonNull
  public final TextView attachmentsLabel;

  @NonNull
  public final AppCompatButton cancel;

  /**
   * Each text field is held twice, as the TextInputLayout wrapper and as the inner edit field;
   * text is read from the edit field.
   */
  @NonNull
  public final TextInputEditText emailInput;

  @NonNull
  public final TextInputLayout emailLayout;

  @NonNull
  public final TextInputEditText firstNameInput;

  @NonNull
  public final TextInputLayout firstNameLayout;

  @NonNull
  public final TextView heading;

  @NonNull
  public final TextInputEditText lastNameInput;

  @NonNull
  public final TextInputLayout lastNameLayout;

  @NonNull
  public final TextInputEditText message;

  @NonNull
  public final TextInputLayout messageLayout;

  @NonNull
  public final LinearLayout nameContainer;

  @NonNull
  public final AppCompatButton send;

  /**
   * Held as a nested binding, so the toolbar's views are reached through this object rather than
   * directly.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  public final AppCompatRadioButton typeBugReport;

  @NonNull
  public final AppCompatRadioButton typeContentError;

  @NonNull
  public final AppCompatRadioButton typeFeedback;

  /**
   * The group and its five buttons are separate fields, each found under the root on its own; bind
   * does not check that the buttons sit inside this group.
   */
  @NonNull
  public final RadioGroup typeGroup;

  @NonNull
  public final AppCompatRadioButton typeOther;

  @NonNull
  public final AppCompatRadioButton typeTechnicalSupport;

  /**
   * Only bind calls this, after every reference has been checked as non-null; it stores them
   * without further work.
   */
  private ActivityContactUsBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton addAttachment, @NonNull TextView attachmentsLabel,
      @NonNull AppCompatButton cancel, @NonNull TextInputEditText emailInput,
      @NonNull TextInputLayout emailLayout, @NonNull TextInputEditText firstNameInput,
      @NonNull TextInputLayout firstNameLayout, @NonNull TextView heading,
      @NonNull TextInputEditText lastNameInput, @NonNull TextInputLayout lastNameLayout,
      @NonNull TextInputEditText message, @NonNull TextInputLayout messageLayout,
      @NonNull LinearLayout nameContainer, @NonNull AppCompatButton send,
      @NonNull ToolbarBinding toolbar, @NonNull AppCompatRadioButton typeBugReport,
      @NonNull AppCompatRadioButton typeContentError, @NonNull AppCompatRadioButton typeFeedback,
      @NonNull RadioGroup typeGroup, @NonNull AppCompatRadioButton typeOther,
      @NonNull AppCompatRadioButton typeTechnicalSupport) {
    this.rootView = rootView;
    this.addAttachment = addAttachment;
    this.attachmentsLabel = attachmentsLabel;
    this.cancel = cancel;
    this.emailInput = emailInput;
    this.emailLayout = emailLayout;
    this.firstNameInput = firstNameInput;
    this.firstNameLayout = firstNameLayout;
    this.heading = heading;
    this.lastNameInput = lastNameInput;
    this.lastNameLayout = lastNameLayout;
    this.message = message;
    this.messageLayout = messageLayout;
    this.nameContainer = nameContainer;
    this.send = send;
    this.toolbar = toolbar;
    this.typeBugReport = typeBugReport;
    this.typeContentError = typeContentError;
    this.typeFeedback = typeFeedback;
    this.typeGroup = typeGroup;
    this.typeOther = typeOther;
    this.typeTechnicalSupport = typeTechnicalSupport;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityContactUsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachment turned off and then calls addView only if asked, so the parent still
   * supplies layout params. Passing true with a null parent throws a NullPointerException at
   * addView.
   */
  @NonNull
  public static ActivityContactUsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_contact_us, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The cast to LinearLayout at the end throws ClassCastException if the given root is another
   * type.
   */
  @NonNull
  public static ActivityContactUsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is overwritten before each lookup, so leaving this block early leaves id holding the view
    // that was not found. The order matters for which error appears: with every view present
    // except typeGroup, the earlier lookups and the toolbar's nested bind have already run, and
    // the exception names typeGroup.
    missingId: {
      id = R.id.addAttachment;
      AppCompatButton addAttachment = ViewBindings.findChildViewById(rootView, id);
      if (addAttachment == null) {
        break missingId;
      }

      id = R.id.attachmentsLabel;
      TextView attachmentsLabel = ViewBindings.findChildViewById(rootView, id);
      if (attachmentsLabel == null) {
        break missingId;
      }

      id = R.id.cancel;
      AppCompatButton cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.emailInput;
      TextInputEditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.emailLayout;
      TextInputLayout emailLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailLayout == null) {
        break missingId;
      }

      id = R.id.firstNameInput;
      TextInputEditText firstNameInput = ViewBindings.findChildViewById(rootView, id);
      if (firstNameInput == null) {
        break missingId;
      }

      id = R.id.firstNameLayout;
      TextInputLayout firstNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (firstNameLayout == null) {
        break missingId;
      }

      id = R.id.heading;
      TextView heading = ViewBindings.findChildViewById(rootView, id);
      if (heading == null) {
        break missingId;
      }

      id = R.id.lastNameInput;
      TextInputEditText lastNameInput = ViewBindings.findChildViewById(rootView, id);
      if (lastNameInput == null) {
        break missingId;
      }

      id = R.id.lastNameLayout;
      TextInputLayout lastNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (lastNameLayout == null) {
        break missingId;
      }

      // The field named message is the edit field; its wrapper is found separately as
      // messageLayout.
      id = R.id.message;
      TextInputEditText message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.messageLayout;
      TextInputLayout messageLayout = ViewBindings.findChildViewById(rootView, id);
      if (messageLayout == null) {
        break missingId;
      }

      id = R.id.nameContainer;
      LinearLayout nameContainer = ViewBindings.findChildViewById(rootView, id);
      if (nameContainer == null) {
        break missingId;
      }

      id = R.id.send;
      AppCompatButton send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }

      // Looked up as a generic View because only its binding is kept; ToolbarBinding.bind may
      // throw on its own if the toolbar's children are incomplete.
      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      id = R.id.typeBugReport;
      AppCompatRadioButton typeBugReport = ViewBindings.findChildViewById(rootView, id);
      if (typeBugReport == null) {
        break missingId;
      }

      id = R.id.typeContentError;
      AppCompatRadioButton typeContentError = ViewBindings.findChildViewById(rootView, id);
      if (typeContentError == null) {
        break missingId;
      }

      id = R.id.typeFeedback;
      AppCompatRadioButton typeFeedback = ViewBindings.findChildViewById(rootView, id);
      if (typeFeedback == null) {
        break missingId;
      }

      id = R.id.typeGroup;
      RadioGroup typeGroup = ViewBindings.findChildViewById(rootView, id);
      if (typeGroup == null) {
        break missingId;
      }

      id = R.id.typeOther;
      AppCompatRadioButton typeOther = ViewBindings.findChildViewById(rootView, id);
      if (typeOther == null) {
        break missingId;
      }

      id = R.id.typeTechnicalSupport;
      AppCompatRadioButton typeTechnicalSupport = ViewBindings.findChildViewById(rootView, id);
      if (typeTechnicalSupport == null) {
        break missingId;
      }

      // Runs only when all twenty-one lookups found a view.
      return new ActivityContactUsBinding((LinearLayout) rootView, addAttachment, attachmentsLabel,
          cancel, emailInput, emailLayout, firstNameInput, firstNameLayout, heading, lastNameInput,
          lastNameLayout, message, messageLayout, nameContainer, send, binding_toolbar,
          typeBugReport, typeContentError, typeFeedback, typeGroup, typeOther,
          typeTechnicalSupport);
    }
    // The id that caused the break is turned into its full resource name, so the message names the
    // exact view, for example one ending in id/typeGroup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
