/*
 * Binds the login-method chooser layout to typed fields, so callers can reach the access-code,
 * email-link and password rows, the header, the message and the privacy text without their own id
 * lookups. An instance comes from inflate, which builds
 * R.layout.activity_account_login_access_code and passes the new tree to bind, or from bind on a
 * tree that is already inflated. bind looks up each required child by id. It either returns a
 * binding in which every directly found view is non-null, or throws naming the first view it could
 * not find.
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

import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telrerix.eventsential.R;

/**
 * All view fields are public and final and are set once by the private constructor, so inflate and
 * bind are the only ways to get an instance.
 */
public final class ActivityAccountLoginAccessCodeBinding implements ViewBinding {
    public final TextInputEditText codeInput;
    public final TextInputLayout codeInputLayout;
    public final LinearLayout container;
    public final RelativeLayout flowEmailLink;
    public final ImageView flowEmailLinkIcon;
    public final TextView flowEmailLinkLabel;
    public final RelativeLayout flowPassword;
    public final ImageView flowPasswordIcon;
    public final TextView flowPasswordLabel;
    /**
     * Not a View but the binding of the included header layout, made in bind from the view found
     * under R.id.header.
     */
    public final HeaderBrandedBinding header;
    public final TextView instructions;
    public final AppCompatButton logoutButton;
    public final TextView privacyPolicy;
    /**
     * Kept private and exposed through getRoot. bind casts whatever root it is given to
     * ScrollView, so the layout's top element has to be a ScrollView.
     */
    private final ScrollView rootView;
    public final AppCompatButton submitButton;
    public final TextView title;

    /**
     * Private, so every instance goes through bind, which has already rejected a null for each
     * looked-up view before this runs.
     */
    private ActivityAccountLoginAccessCodeBinding(ScrollView rootView, TextInputEditText codeInput, TextInputLayout codeInputLayout, LinearLayout container, RelativeLayout flowEmailLink, ImageView flowEmailLinkIcon, TextView flowEmailLinkLabel, RelativeLayout flowPassword, ImageView flowPasswordIcon, TextView flowPasswordLabel, HeaderBrandedBinding header, TextView instructions, AppCompatButton logoutButton, TextView privacyPolicy, AppCompatButton submitButton, TextView title) {
        this.rootView = rootView;
        this.codeInput = codeInput;
        this.codeInputLayout = codeInputLayout;
        this.container = container;
        this.flowEmailLink = flowEmailLink;
        this.flowEmailLinkIcon = flowEmailLinkIcon;
        this.flowEmailLinkLabel = flowEmailLinkLabel;
        this.flowPassword = flowPassword;
        this.flowPasswordIcon = flowPasswordIcon;
        this.flowPasswordLabel = flowPasswordLabel;
        this.header = header;
        this.instructions = instructions;
        this.logoutButton = logoutButton;
        this.privacyPolicy = privacyPolicy;
        this.submitButton = submitButton;
        this.title = title;
    }

    /**
     * Narrows the ViewBinding return type to ScrollView, so callers need no cast to use
     * scroll-specific methods.
     */
    @Override // androidx.viewbinding.ViewBinding
    public ScrollView getRoot() {
        return this.rootView;
    }

    /**
     * Passes no parent, so the inflater cannot build layout params from a parent for the root, and
     * nothing is attached.
     */
    public static ActivityAccountLoginAccessCodeBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent goes to the inflater only so the root gets layout params that fit it. Attaching
     * is done separately by addView. If attachToParent is true, parent must be non-null, or
     * addView throws a NullPointerException.
     */
    public static ActivityAccountLoginAccessCodeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_account_login_access_code, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityAccountLoginAccessCodeBinding bind(View rootView) {
        // i always holds the id of the lookup in progress, so the throw at the end can name
        // exactly the view that was missing. For example, if flowPassword is absent, i is
        // R.id.flowPassword and the lookups after it never run.
        int i = R.id.codeInput;
        // Each cast assumes the layout gives this id a view of that class. A mismatch throws
        // ClassCastException instead of the missing-view error.
        TextInputEditText codeInput = (TextInputEditText) ViewBindings.findChildViewById(rootView, R.id.codeInput);
        if (codeInput != null) {
            i = R.id.codeInputLayout;
            TextInputLayout codeInputLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, R.id.codeInputLayout);
            if (codeInputLayout != null) {
                i = R.id.container;
                LinearLayout container = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.container);
                if (container != null) {
                    i = R.id.flowEmailLink;
                    RelativeLayout flowEmailLink = (RelativeLayout) ViewBindings.findChildViewById(rootView, R.id.flowEmailLink);
                    if (flowEmailLink != null) {
                        i = R.id.flowEmailLinkIcon;
                        ImageView flowEmailLinkIcon = (ImageView) ViewBindings.findChildViewById(rootView, R.id.flowEmailLinkIcon);
                        if (flowEmailLinkIcon != null) {
                            i = R.id.flowEmailLinkLabel;
                            TextView flowEmailLinkLabel = (TextView) ViewBindings.findChildViewById(rootView, R.id.flowEmailLinkLabel);
                            if (flowEmailLinkLabel != null) {
                                i = R.id.flowPassword;
                                RelativeLayout flowPassword = (RelativeLayout) ViewBindings.findChildViewById(rootView, R.id.flowPassword);
                                if (flowPassword != null) {
                                    i = R.id.flowPasswordIcon;
                                    ImageView flowPasswordIcon = (ImageView) ViewBindings.findChildViewById(rootView, R.id.flowPasswordIcon);
                                    if (flowPasswordIcon != null) {
                                        i = R.id.flowPasswordLabel;
                                        TextView flowPasswordLabel = (TextView) ViewBindings.findChildViewById(rootView, R.id.flowPasswordLabel);
                                        if (flowPasswordLabel != null) {
                                            i = R.id.header;
                                            // The header is an included layout, so it is found as
                                            // a plain View and wrapped in its own binding class
                                            // instead of being cast.
                                            View headerView = ViewBindings.findChildViewById(rootView, R.id.header);
                                            if (headerView != null) {
                                                HeaderBrandedBinding header = HeaderBrandedBinding.bind(headerView);
                                                i = R.id.instructions;
                                                TextView instructions = (TextView) ViewBindings.findChildViewById(rootView, R.id.instructions);
                                                if (instructions != null) {
                                                    i = R.id.logoutButton;
                                                    AppCompatButton logoutButton = (AppCompatButton) ViewBindings.findChildViewById(rootView, R.id.logoutButton);
                                                    if (logoutButton != null) {
                                                        i = R.id.privacyPolicy;
                                                        TextView privacyPolicy = (TextView) ViewBindings.findChildViewById(rootView, R.id.privacyPolicy);
                                                        if (privacyPolicy != null) {
                                                            i = R.id.submitButton;
                                                            AppCompatButton submitButton = (AppCompatButton) ViewBindings.findChildViewById(rootView, R.id.submitButton);
                                                            if (submitButton != null) {
                                                                i = R.id.title;
                                                                TextView title = (TextView) ViewBindings.findChildViewById(rootView, R.id.title);
                                                                if (title != null) {
                                                                    // Reached only when every lookup above returned
                                                                    // non-null. The root is cast here, after the child
                                                                    // checks, so a root of the wrong type fails only
                                                                    // once all the children have been found.
                                                                    return new ActivityAccountLoginAccessCodeBinding((ScrollView) rootView, codeInput, codeInputLayout, container, flowEmailLink, flowEmailLinkIcon, flowEmailLinkLabel, flowPassword, flowPasswordIcon, flowPasswordLabel, header, instructions, logoutButton, privacyPolicy, submitButton, title);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Every null result falls through to this line. getResourceName turns the numeric id kept
        // in i into its resource name for the message. If only title is missing, for example, the
        // message names the title entry.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }
}
