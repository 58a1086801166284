/*
 * Gives typed access to the named children of the activity_eventbag_businesscard_edit layout: a
 * notes text field, save and cancel buttons, and a nested toolbar binding. inflate creates the
 * views and passes the root to bind. bind looks each child up by id and throws on the first one
 * missing, so a returned object never holds a null field.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

public final class ActivityEventbagBusinesscardEditBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatButton cancel;

  @NonNull
  public final EditText notes;

  @NonNull
  public final AppCompatButton save;

  @NonNull
  public final ToolbarBinding toolbar;

  private ActivityEventbagBusinesscardEditBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatButton cancel, @NonNull EditText notes, @NonNull AppCompatButton save,
      @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.notes = notes;
    this.save = save;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEventbagBusinesscardEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEventbagBusinesscardEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps LayoutInflater returning the layout's own root, which bind needs; when
    // attaching, the root is added to parent afterwards, so parent must then be non-null.
    View root = inflater.inflate(R.layout.activity_eventbag_businesscard_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEventbagBusinesscardEditBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before every lookup so the error path after the block can report which view
    // was missing; only a complete set of views reaches the constructor.
    missingId: {
      id = R.id.cancel;
      AppCompatButton cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.notes;
      EditText notes = ViewBindings.findChildViewById(rootView, id);
      if (notes == null) {
        break missingId;
      }

      id = R.id.save;
      AppCompatButton save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // The root must be a RelativeLayout, to match the rootView field and getRoot's return type;
      // otherwise this cast throws ClassCastException.
      return new ActivityEventbagBusinesscardEditBinding((RelativeLayout) rootView, cancel, notes,
          save, binding_toolbar);
    }
    // Only a break from the labelled block reaches this point; the NullPointerException message
    // carries the full resource name of the first id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
