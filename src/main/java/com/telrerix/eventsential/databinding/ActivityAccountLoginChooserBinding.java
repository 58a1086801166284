/*
 * Binds the login chooser layout to typed fields, covering the access-code, email-link and
 * password rows with their icons and labels, the header, the message and the privacy text. inflate
 * builds R.layout.activity_account_login_chooser and hands the tree to bind, or a caller can call
 * bind directly on an inflated tree. bind resolves the children one at a time in a fixed order and
 * either returns a complete binding or throws for the first id it cannot find.
 */
package com.telrerix.eventsential.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telrerix.eventsential.R;

/**
 * Immutable after construction. Instances exist only through inflate or bind, since the
 * constructor is private.
 */
public final class ActivityAccountLoginChooserBinding implements ViewBinding {
    public final RelativeLayout flowAccessCode;
    public final ImageView flowAccessCodeIcon;
    public final TextView flowAccessCodeLabel;
    public final RelativeLayout flowEmailLink;
    public final ImageView flowEmailLinkIcon;
    public final RelativeLayout flowPassword;
    public final ImageView flowPasswordIcon;
    public final TextView flowPasswordLabel;
    /**
     * Holds the binding of the included header layout, built in bind from the view found under
     * R.id.header, not a view of its own.
     */
    public final HeaderBrandedBinding header;
    public final TextView message;
    public final TextView privacyPolicy;
    /**
     * bind casts its argument to RelativeLayout, so this layout's top element must be a
     * RelativeLayout, unlike the access-code screen's ScrollView.
     */
    private final RelativeLayout rootView;
    public final TextView title;

    private ActivityAccountLoginChooserBinding(RelativeLayout rootView, RelativeLayout flowAccessCode, ImageView flowAccessCodeIcon, TextView flowAccessCodeLabel, RelativeLayout flowEmailLink, ImageView flowEmailLinkIcon, RelativeLayout flowPassword, ImageView flowPasswordIcon, TextView flowPasswordLabel, HeaderBrandedBinding header, TextView message, TextView privacyPolicy, TextView title) {
        this.rootView = rootView;
        this.flowAccessCode = flowAccessCode;
        this.flowAccessCodeIcon = flowAccessCodeIcon;
        this.flowAccessCodeLabel = flowAccessCodeLabel;
        this.flowEmailLink = flowEmailLink;
        this.flowEmailLinkIcon = flowEmailLinkIcon;
        this.flowPassword = flowPassword;
        this.flowPasswordIcon = flowPasswordIcon;
        this.flowPasswordLabel = flowPasswordLabel;
        this.header = header;
        this.message = message;
        this.privacyPolicy = privacyPolicy;
        this.title = title;
    }

    @Override // androidx.viewbinding.ViewBinding
    public RelativeLayout getRoot() {
        return this.rootView;
    }

    /**
     * Inflates with no parent, so no parent-derived layout params are applied to the root and it
     * is left unattached.
     */
    public static ActivityAccountLoginChooserBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Attaching is kept out of the inflater call and done with addView. Calling with
     * attachToParent true and a null parent throws a NullPointerException there.
     */
    public static ActivityAccountLoginChooserBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_account_login_chooser, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityAccountLoginChooserBinding bind(View rootView) {
        // i tracks the id currently being resolved, so the error at the end names the first
        // missing view. If flowEmailLink is absent, the access-code lookups have already passed, i
        // is R.id.flowEmailLink, and the later lookups are skipped.
        int i = R.id.flowAccessCode;
        RelativeLayout flowAccessCode = (RelativeLayout) ViewBindings.findChildViewById(rootView, R.id.flowAccessCode);
        if (flowAccessCode != null) {
            i = R.id.flowAccessCodeIcon;
            ImageView flowAccessCodeIcon = (ImageView) ViewBindings.findChildViewById(rootView, R.id.flowAccessCodeIcon);
            if (flowAccessCodeIcon != null) {
                i = R.id.flowAccessCodeLabel;
                TextView flowAccessCodeLabel = (TextView) ViewBindings.findChildViewById(rootView, R.id.flowAccessCodeLabel);
                if (flowAccessCodeLabel != null) {
                    i = R.id.flowEmailLink;
                    RelativeLayout flowEmailLink = (RelativeLayout) ViewBindings.findChildViewById(rootView, R.id.flowEmailLink);
                    if (flowEmailLink != null) {
                        i = R.id.flowEmailLinkIcon;
                        ImageView flowEmailLinkIcon = (ImageView) ViewBindings.findChildViewById(rootView, R.id.flowEmailLinkIcon);
                        if (flowEmailLinkIcon != null) {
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
                                        // Looked up as a plain View because the header is an
                                        // included layout, then wrapped by its own binding.
                                        View headerView = ViewBindings.findChildViewById(rootView, R.id.header);
                                        if (headerView != null) {
                                            HeaderBrandedBinding header = HeaderBrandedBinding.bind(headerView);
                                            i = R.id.message;
                                            TextView message = (TextView) ViewBindings.findChildViewById(rootView, R.id.message);
                                            if (message != null) {
                                                i = R.id.privacyPolicy;
                                                TextView privacyPolicy = (TextView) ViewBindings.findChildViewById(rootView, R.id.privacyPolicy);
                                                if (privacyPolicy != null) {
                                                    i = R.id.title;
                                                    TextView title = (TextView) ViewBindings.findChildViewById(rootView, R.id.title);
                                                    if (title != null) {
                                                        // Runs only after every lookup has passed. A view of
                                                        // the wrong class at any id, or a root that is not a
                                                        // RelativeLayout, fails with ClassCastException, not
                                                        // with the missing-view message.
                                                        return new ActivityAccountLoginChooserBinding((RelativeLayout) rootView, flowAccessCode, flowAccessCodeIcon, flowAccessCodeLabel, flowEmailLink, flowEmailLinkIcon, flowPassword, flowPasswordIcon, flowPasswordLabel, header, message, privacyPolicy, title);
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
        // Any failed lookup ends here. The resource name of i is used for the message, so a
        // missing privacyPolicy row produces a message naming the privacyPolicy entry.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
    }
}
