/*
 * Shows a Twitter feed for the selected event, or for the selected organisation when no event is
 * selected, either as a native tweet list or as a web page. onCreateView binds the views and wires
 * the compose button, pull-to-refresh and a tap-to-retry status area. onResume applies the
 * branding colour and calls loadTimeline until the hasLoaded flag is set. loadTimeline builds a
 * search or user timeline when a type and keyword are configured, and otherwise loads the event's
 * content URL in the WebView. The adapter field it sets is the same one the refresh listener uses.
 */
package com.telrerix.eventsential.fragment

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.telrerix.eventsential.ESApp
import com.telrerix.eventsential.R
import com.telrerix.eventsential.util.Analytics
import com.telrerix.eventsential.util.Extensions.hide
import com.telrerix.eventsential.util.Extensions.show
import com.telrerix.eventsential.util.Extensions.toast
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.tweetcomposer.TweetComposer
import com.twitter.sdk.android.tweetui.SearchTimeline
import com.twitter.sdk.android.tweetui.TimelineResult
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter
import com.twitter.sdk.android.tweetui.UserTimeline
import timber.log.Timber

class TwitterFragment : BaseFragment() {
    private lateinit var listView: ListView;
    private lateinit var webView: WebView;
    private lateinit var compose: FloatingActionButton;
    private lateinit var statusContainer: LinearLayout;
    private lateinit var statusText: TextView;
    private lateinit var statusIcon: ImageView;
    /**
     * Stays null before any timeline loads and after switching to the web page, so the refresh
     * listener's safe call then requests nothing.
     */
    private var adapter: TweetTimelineListAdapter? = null;
    /**
     * Set only once a timeline adapter or URL is in place. While it is false, every onResume calls
     * loadTimeline again.
     */
    private var hasLoaded = false;
    internal lateinit var listViewRefresh: SwipeRefreshLayout;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View? = inflater.inflate(R.layout.fragment_twitter, container, false);
        listView = view!!.findViewById(R.id.twitterListView);
        webView = view.findViewById(R.id.twitterWebView);
        listViewRefresh = view.findViewById(R.id.listViewRefresh);
        compose = view.findViewById(R.id.fabCompose);
        statusContainer = view.findViewById(R.id.statusContainer);
        statusText = view.findViewById(R.id.statusText);
        statusIcon = view.findViewById(R.id.statusIcon);

        // Tapping the status area runs the same load again.
        statusContainer.setOnClickListener {
            this.loadTimeline();
        };

        compose.setOnClickListener {
            // getActivity is null when the fragment is detached, so the click does nothing then.
            val activity = getActivity() ?: return@setOnClickListener;
            try {
                val builder = TweetComposer.Builder(activity);
                val event = ESApp.instance.selectedEvent;
                if (event != null) {
                    val hashtag = event.hashtag;
                    if (hashtag != null) {
                        // The trailing space puts the cursor after the tag, so a hashtag of
                        // "#conf" prefills "#conf ".
                        builder.text(hashtag + " ");
                    }
                }
                builder.show();
            } catch (e: Exception) {
                Timber.e(e, "Failed to open tweet composer");
                toast(activity, R.string.TwitterFailedToOpenComposer);
            }
        };

        listViewRefresh.setOnRefreshListener {
            // Both callbacks clear the spinner, so it stops whether the refresh succeeds or fails.
            adapter?.refresh(object : Callback<TimelineResult<Tweet>>() {
                override fun success(result: Result<TimelineResult<Tweet>>) {
                    listViewRefresh.isRefreshing = false;
                }
                override fun failure(e: TwitterException) {
                    Timber.e(e, "Unable to refresh tweets");
                    val activity = this@TwitterFragment.getActivity();
                    if (activity != null) {
                        toast(activity, R.string.ErrorUnableToConnectFatalShort);
                    }
                    listViewRefresh.isRefreshing = false;
                }
            })
        }

        // These settings matter only for the URL branch of loadTimeline, which shows content in
        // this WebView.
        webView.settings.domStorageEnabled = true;
        webView.settings.javaScriptEnabled = true;

        return view;
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState);

        val activity = this.activity ?: return;
        // The compose button is tinted with the Twitter colour rather than the branding colour
        // used in onResume.
        compose.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.TwitterBranding));
    }

    override fun onStart() {
        super.onStart();

        // Logged on every start, not just on the first load.
        Analytics.logView_twitter(ESApp.instance.selectedOrg, ESApp.instance.selectedEvent);
    }

    override fun onResume() {
        super.onResume();

        // Applied on every resume, so the icon and spinner pick up the branding colour even when
        // nothing reloads.
        val color = getBrandingColor();
        statusIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        listViewRefresh.setColorSchemeColors(color);

        if (!hasLoaded) {
            setUpView();
        }
    }

    private fun setUpView() {
        loadTimeline();
    }

    private fun loadTimeline() {
        val activity = this.activity ?: return;
        val event = ESApp.instance.selectedEvent;
        // The organisation's settings are only used when no event is selected
        val org = if (event == null) (ESApp.instance.selectedOrg ?: return) else null;

        // Each setting comes from the event when one exists, or else from the organisation. The
        // content URL only ever comes from the event.
        val type: String? = if (event != null) event.twitterTimelineType else org?.twitterTimelineType;
        val keyword: String? = if (event != null) event.twitterTimelineKeyword else org?.twitterTimelineKeyword;
        val results: String? = if (event != null) event.twitterTimelineResultsType else org?.twitterTimelineResultsType;
        val includeReplies: Boolean? = if (event != null) event.twitterTimelineIncludeReplies else org?.twitterTimelineIncludeReplies;
        val includeRetweets: Boolean? = if (event != null) event.twitterTimelineIncludeRetweets else org?.twitterTimelineIncludeRetweets;
        val url: String? = if (event != null) event.twitterContentUrl else null;

        // A native list needs both type and keyword. The URL is tried only when either of them is
        // blank.
        if (!type.isNullOrBlank() && !keyword.isNullOrBlank()) {
            listViewRefresh.show();
            webView.hide();
            statusContainer.hide();
            try {
                // The comparison ignores case, so "Search" or "SEARCH" also selects a search
                // timeline.
                if (type.equals("search", true)) {
                    val timeline = SearchTimeline.Builder().query(keyword).build();
                    adapter = TweetTimelineListAdapter(activity, timeline);
                    listView.adapter = adapter;
                    hasLoaded = true;
                    return;

                } else if (type.equals("user", true)) {
                    if (!keyword.isNullOrBlank()) {
                        // Every "@" is removed, so "@conf" becomes the screen name "conf".
                        val screen = keyword.replace("@", "");
                        val timeline = UserTimeline.Builder()
                            .screenName(screen)
                            .includeReplies(includeReplies ?: true)
                            .includeRetweets(includeRetweets ?: true)
                            .build();
                        adapter = TweetTimelineListAdapter(activity, timeline);
                        listView.adapter = adapter;
                        hasLoaded = true;
                        return;
                    }
                }

            } catch (e: Exception) {
                Timber.e(e, "Unable to load tweets");
                // After a failure hasLoaded stays false, so the next resume or status tap retries
                // the load.
                hasLoaded = false;
            }

        } else if (!url.isNullOrBlank()) {
            // Clearing the adapter means pull-to-refresh cannot refresh an old timeline while the
            // page is showing.
            adapter = null;
            listViewRefresh.hide();
            webView.show();
            statusContainer.hide();
            val headers = HashMap<String, String>();
            // These headers go with the page request. The SDK level is sent as text, for example
            // "30".
            headers["User-Agent"] = getString(R.string.UserAgentString);
            headers["X-Android-Version"] = Build.VERSION.SDK_INT.toString();
            webView.loadUrl(url, headers);
            hasLoaded = true;
        }
    }
}
