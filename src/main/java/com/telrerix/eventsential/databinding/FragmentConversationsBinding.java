/*
 * Gives typed access to the conversations fragment's views: a FloatingActionButton, a
 * NestedScrollingListView and a no-items text. inflate builds the tree and passes the FrameLayout
 * root to bind. bind finds the three ids in order and constructs the instance only if none of them
 * is missing.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telrerix.eventsential.R;
import com.telrerix.eventsential.layout.NestedScrollingListView;

/**
 * Typed views of R.layout.fragment_conversations. bind looks up every non-null field and throws if
 * one is missing.
 */
public final class FragmentConversationsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Bound as the Material FloatingActionButton class, so the view under this id must be that class
   * or a subclass.
   */
  @NonNull
  public final FloatingActionButton compose;

  @NonNull
  public final NestedScrollingListView listView;

  @NonNull
  public final TextView noItems;

  private FragmentConversationsBinding(@NonNull FrameLayout rootView,
      @NonNull FloatingActionButton compose, @NonNull NestedScrollingListView listView,
      @NonNull TextView noItems) {
    this.rootView = rootView;
    this.compose = compose;
    this.listView = listView;
    this.noItems = noItems;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the FrameLayout root's layout attributes produce no LayoutParams yet.
   */
  @NonNull
  public static FragmentConversationsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against the parent for layout params only; the view is added to it afterwards
   * when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static FragmentConversationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done separately below, so this call always returns the root that bind casts to
    // FrameLayout.
    View root = inflater.inflate(R.layout.fragment_conversations, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Finds compose, then listView, then noItems; if compose is missing, the later two are not
   * looked up at all.
   */
  @NonNull
  public static FragmentConversationsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming it, for the exception below.
    missingId: {
      id = R.id.compose;
      FloatingActionButton compose = ViewBindings.findChildViewById(rootView, id);
      if (compose == null) {
        break missingId;
      }

      id = R.id.listView;
      // The result is cast to NestedScrollingListView, so a view of any other class under this id
      // throws ClassCastException here.
      NestedScrollingListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.noItems;
      TextView noItems = ViewBindings.findChildViewById(rootView, id);
      if (noItems == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails this cast only after all three lookups succeed.
      return new FragmentConversationsBinding((FrameLayout) rootView, compose, listView, noItems);
    }
    // For an absent noItems view, the message ends in :id/noItems.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
