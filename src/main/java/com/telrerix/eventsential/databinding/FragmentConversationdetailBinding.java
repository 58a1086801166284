/*
 * Binds the fragment_conversationdetail layout: a ListView, an EditText, a send button and a
 * sendContainer RelativeLayout, all under a RelativeLayout root. bind takes container straight
 * from the root and finds the other four by id. As a result, getRoot and container return the same
 * object.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

public final class FragmentConversationdetailBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as the root; bind sets it by casting rather than by lookup.
   */
  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final ListView listView;

  @NonNull
  public final EditText messageInput;

  @NonNull
  public final AppCompatButton send;

  @NonNull
  public final RelativeLayout sendContainer;

  private FragmentConversationdetailBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout container, @NonNull ListView listView,
      @NonNull EditText messageInput, @NonNull AppCompatButton send,
      @NonNull RelativeLayout sendContainer) {
    this.rootView = rootView;
    this.container = container;
    this.listView = listView;
    this.messageInput = messageInput;
    this.send = send;
    this.sendContainer = sendContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConversationdetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConversationdetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false so the inflater returns the layout's root, which bind needs, while the
    // parent still provides layout parameters. Adding to parent afterwards requires it to be
    // non-null.
    View root = inflater.inflate(R.layout.fragment_conversationdetail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConversationdetailBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Cast first, so a root of the wrong type fails with ClassCastException before any lookup
      // runs, and the missing-id path never applies to container.
      RelativeLayout container = (RelativeLayout) rootView;

      id = R.id.listView;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.messageInput;
      EditText messageInput = ViewBindings.findChildViewById(rootView, id);
      if (messageInput == null) {
        break missingId;
      }

      // If both send and sendContainer are missing, send is reported because it is checked first.
      id = R.id.send;
      AppCompatButton send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }

      id = R.id.sendContainer;
      RelativeLayout sendContainer = ViewBindings.findChildViewById(rootView, id);
      if (sendContainer == null) {
        break missingId;
      }

      return new FragmentConversationdetailBinding((RelativeLayout) rootView, container, listView,
          messageInput, send, sendContainer);
    }
    // Turns the id of the failed lookup into its resource name for the NullPointerException
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
