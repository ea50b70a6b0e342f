/*
 * Shows one page in a WebView based on the options packed by WebViewIntentBuilder. onCreate turns
 * the intent extras back into a builder, decides whether JavaScript runs, and calls loadContent.
 * loadContent tries an online URL first, then a local file URL, then a raw resource page.
 * Subclasses can replace createWebViewClient and call loadContent again, as HelpActivity does to
 * force the offline page. Back moves through the WebView history before leaving the activity.
 */
package com.quanedex.notepat.ui.activities;

import base.BaseActivity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.quanedex.notepat.R;

import app.support.AppUtils;
import app.support.SupportMailer;

import java.util.Map;

/**
 * Activity for displaying web page, offline page or web and offline page
 * (prefers online content unless it's not available).
 */
public class WebViewActivity extends BaseActivity {
    protected WebView webView;
    /**
     * Built once in onCreate and returned by getIntentParams, so subclasses can reload with the
     * same options.
     */
    private WebViewIntentBuilder params;

    /**
     * Scans every URL without stopping, so the last match wins: for two http URLs the second one
     * is returned, and with no match the result is null.
     */
    private String findUrlWithPrefix(final WebViewIntentBuilder builder, final String prefix) {
        String found = null;

        for (final String url : builder.urls) {
            if (url != null && url.startsWith(prefix)) {
                found = url;
            }
        }

        return found;
    }

    @SuppressWarnings({"ResultOfMethodCallIgnored", "deprecation"})
    private void loadRawPage(final WebViewIntentBuilder builder) {
        final String rawPage = AppUtils.readRawResource(
                getApplicationContext(), builder.rawPageId);

        // Relative references inside the raw HTML resolve against the raw resource folder given as
        // base URL.
        webView.loadDataWithBaseURL(
                "file:///android_res/raw/", rawPage, "text/html",
                "UTF-8", null);
    }

    /**
     * Always starts with "?", so the URL must not carry a query yet; for example "page" with x=1
     * and y=2 gives "page?x=1&y=2", with keys in the map's own order and values added exactly as
     * given. An empty map returns the URL unchanged.
     */
    static public String appendQuery(String url, final Map<String, String> params) {
        final StringBuilder builder = new StringBuilder(url);
        final String[] keys = params.keySet().toArray(new String[0]);
        for (int i = 0; i < keys.length; i++) {
            builder.append(i == 0 ? "?" : "&")
                    .append(keys[i]).append("=").append(params.get(keys[i]));
        }
        return builder.toString();
    }

    static public String withDarkStyle(final String url, final boolean withDarkStyle) {
        // Also adds "?" without checking for an existing query.
        return withDarkStyle ? url.concat("?style=dark") : url;
    }

    private boolean hasLocalFile(final WebViewIntentBuilder builder) {
        return findLocalUrl(builder) != null;
    }

    private boolean canLoadOnline(final WebViewIntentBuilder builder) {
        // Online loading needs the feature flag to be on, no offline request, and at least one URL
        // starting with http, which matches https as well.
        return AppUtils.isFeatureEnabled(this)
                && (!builder.loadOffline
                && findOnlineUrl(builder) != null);
    }

    private boolean hasRawPage(final WebViewIntentBuilder builder) {
        // -1 is the unset value, used both by the default constructor and when the bundle has no
        // rawPageId.
        return builder.rawPageId != -1;
    }

    private String findLocalUrl(final WebViewIntentBuilder builder) {
        return this.findUrlWithPrefix(builder, "file:///");
    }

    private String findOnlineUrl(final WebViewIntentBuilder builder) {
        return this.findUrlWithPrefix(builder, "http");
    }

    public WebViewIntentBuilder getIntentParams() {
        return params;
    }

    /**
     * With no online URL, or an online URL starting with the app's own site prefix, this returns
     * true; for any other online URL only an explicit enableJs of true allows scripts, and a null
     * value counts as not allowed.
     */
    boolean isJsAllowed(final WebViewIntentBuilder builder) {
        // allow if js is explicitly enabled, there is no online url or the online url is on the app's own site
        final boolean allowed;
        String onlineUrl = findOnlineUrl(builder);
        allowed = (onlineUrl != null && !onlineUrl.startsWith("https://vendor.example")) ?
                builder.enableJs != null && builder.enableJs :
                true;

        return allowed;
    }

    @SuppressWarnings("deprecation")
    protected void loadContent(WebViewIntentBuilder builder, boolean forceOffline) {
        // Sources are tried in the order online, local file, raw page; forceOffline skips the
        // first, and when none is available nothing is loaded.
        if (!forceOffline && canLoadOnline(builder)) {
            // option 1 - online version
            webView.loadUrl(findOnlineUrl(builder));

        } else if (hasLocalFile(builder)) {
            // option 2 - local version (html file)
            webView.loadUrl(findLocalUrl(builder));

        } else if (hasRawPage(builder)) {
            // option 3 - local version (html text in raw)
            loadRawPage(builder);
        }
    }

    @Override
    public void onBackPressed() {
        // Walks back through the pages visited inside the WebView before the activity itself
        // handles back.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "GetFeatureEnabled"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);

        webView = (WebView) findViewById(R.id.webView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // The client is set before loadContent, so the first page load already goes through it.
        webView.setWebViewClient(createWebViewClient());

        // An intent without extras gets an empty bundle, so every option takes its unset value.
        final Bundle bundleWithParams = intent.getExtras() != null ?
                intent.getExtras() : new Bundle();

        params = new WebViewIntentBuilder(bundleWithParams);

        // enable js only if it is allowed for the urls to load
        if (params.enableJs != null && !params.enableJs) {
            // js explicitly disabled
            webView.getSettings().setJavaScriptEnabled(false);
        } else {
            if (isJsAllowed(params)) {
                webView.getSettings().setJavaScriptEnabled(true);
            }
        }

        loadContent(params, false);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && params.titleStringId != -1) {
            actionBar.setTitle(params.titleStringId);
        }
        // Only an explicit false hides the toolbar; null keeps it as the layout defines it.
        if (params.showToolbar != null && !params.showToolbar) {
            toolbar.setVisibility(View.GONE);
        }
        if (actionBar != null && params.closable) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                boolean result = false;

                // mailto links open the mail flow and are the only URLs this client keeps from
                // loading in the WebView.
                if (url.startsWith("mailto")) {
                    SupportMailer.openMailto(WebViewActivity.this, url);
                    result = true;
                }

                // When paramsRes is set, every loaded URL containing "?" and svp=1 becomes the
                // activity result; later matches overwrite earlier ones, and the page still loads.
                if (params.paramsRes && !TextUtils.isEmpty(url) &&
                        url.contains("?") && url.contains("svp=1")) {
                    // return the url as result when requested
                    final Intent data = new Intent();
                    data.setData(Uri.parse(url));
                    setResult(RESULT_OK, data);
                }

                // A URL containing this marker closes the activity.
                if (!TextUtils.isEmpty(url) && url.contains("a=k0k0sP0k0")) {
                    WebViewActivity.this.finish();
                }

                return result;
            }
        };
    }

    /**
     * Carries the page options into and out of an intent bundle; each with method returns a
     * changed copy and leaves the original untouched. -1 and null mean unset, which toBundle omits
     * and the bundle constructor restores.
     */
    public static class WebViewIntentBuilder {
        int rawPageId;
        int titleStringId;
        private String[] urls;
        boolean loadOffline;
        boolean paramsRes;
        Boolean enableJs;
        Boolean showToolbar;
        boolean closable;

        WebViewIntentBuilder(@NonNull final WebViewIntentBuilder builder) {
            this.rawPageId = builder.rawPageId;
            this.titleStringId = builder.titleStringId;
            // The copy shares the same urls array rather than copying it.
            this.urls = builder.urls;
            this.loadOffline = builder.loadOffline;
            this.enableJs = builder.enableJs;
            this.paramsRes = builder.paramsRes;
            this.showToolbar = builder.showToolbar;
            this.closable = builder.closable;
        }

        public WebViewIntentBuilder(@NonNull final Bundle from) {
            this.rawPageId = from.getInt("rawPageId", -1);
            this.titleStringId = from.getInt("titleStringId", -1);
            // A missing urls entry becomes an empty array, so the URL lookups never see a null
            // array.
            this.urls = from.getStringArray("urls") != null ? from.getStringArray("urls") : new String[0];
            this.loadOffline = from.getBoolean("loadOffline", false);
            // enableJs and showToolbar stay null when the key is absent, which keeps the three
            // cases unset, true and false apart.
            this.enableJs =  from.containsKey("enableJs") ? from.getBoolean("enableJs") : null;
            this.paramsRes = from.getBoolean("paramsRes", false);
            this.showToolbar = from.containsKey("showToolbar") ? from.getBoolean("showToolbar") : null;
            this.closable = from.getBoolean("closable", false);
        }

        public WebViewIntentBuilder() {
            this.rawPageId = -1;
            this.titleStringId = -1;
            this.urls = new String[0];
            this.loadOffline = false;
            this.enableJs = null;
            this.paramsRes = false;
            this.showToolbar = null;
            this.closable = false;
        }

        /**
         * Unset values are left out, so building from this bundle gives them back as -1 or null;
         * the plain booleans are always written.
         */
        public Bundle toBundle() {
            final Bundle bundle = new Bundle();

            if (this.rawPageId != -1) {
                bundle.putInt("rawPageId", this.rawPageId);
            }

            if (this.titleStringId != -1) {
                bundle.putInt("titleStringId", this.titleStringId);
            }

            if (this.urls != null) {
                bundle.putStringArray("urls", this.urls);
            }

            bundle.putBoolean("loadOffline", this.loadOffline);

            if (this.enableJs != null) {
                bundle.putBoolean("enableJs", this.enableJs);
            }

            bundle.putBoolean("paramsRes", this.paramsRes);

            if (this.showToolbar != null) {
                bundle.putBoolean("showToolbar", this.showToolbar);
            }

            bundle.putBoolean("closable", this.closable);

            return bundle;
        }

        public WebViewIntentBuilder withEnableJs(final boolean enableJs) {
            final WebViewIntentBuilder clone = new WebViewIntentBuilder(this);
            clone.enableJs = enableJs;
            return clone;
        }

        public WebViewIntentBuilder withLoadOffline(final boolean loadOffline) {
            final WebViewIntentBuilder clone = new WebViewIntentBuilder(this);
            clone.loadOffline = loadOffline;
            return clone;
        }

        public WebViewIntentBuilder withParamsRes(final boolean paramsRes) {
            final WebViewIntentBuilder clone = new WebViewIntentBuilder(this);
            clone.paramsRes = paramsRes;
            return clone;
        }

        public WebViewIntentBuilder withTitle(final int titleResId) {
            final WebViewIntentBuilder clone = new WebViewIntentBuilder(this);
            clone.titleStringId = titleResId;
            return clone;
        }

        /**
         * A null value leaves the toolbar as the layout shows it; false hides it.
         */
        public WebViewIntentBuilder withShowToolbar(final Boolean showToolbar) {
            final WebViewIntentBuilder clone = new WebViewIntentBuilder(this);
            clone.showToolbar = showToolbar;
            return clone;
        }

        /**
         * A closable page shows the up button, which closes it.
         */
        public WebViewIntentBuilder withClosable(final boolean closable) {
            final WebViewIntentBuilder clone = new WebViewIntentBuilder(this);
            clone.closable = closable;
            return clone;
        }

        /**
         * The varargs array is stored as given; HelpActivity passes the online URL and the asset
         * URL here.
         */
        public WebViewIntentBuilder withUrls(final String... urls) {
            final WebViewIntentBuilder clone = new WebViewIntentBuilder(this);
            clone.urls = urls;
            return clone;
        }
    }
}
