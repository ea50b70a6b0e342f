/*
 * Builds the intent for the help page and shows it through WebViewActivity, with an online page
 * first and a bundled asset page as its fallback. buildIntent puts the language suffix, the query
 * parameters and an optional trailing string into both URLs and packs them with
 * WebViewIntentBuilder. The custom WebViewClient switches to the offline page when the online help
 * page fails to load. It also sends mail links to the support mailer and opens every other link
 * outside the app.
 */
package com.quanedex.notepat.ui.activities;

import logging.Logger2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.util.Pair;

import app.core.AppComponents;
import app.support.AppUtils;
import app.support.SupportMailer;

import com.quanedex.notepat.R;
import com.quanedex.notepat.ui.Themes;

import java.util.Map;

/**
 * Displays help content.
 */
public class HelpActivity extends WebViewActivity {
    /**
     * Set in onCreate and used by the WebViewClient to log load errors.
     */
    private Logger2 logger;

    /**
     * Opens the help page with no trailing content string and with the online version allowed.
     */
    public static Intent newIntent(final Context context) {
        return buildIntent(context, "", false);
    }

    public static Intent buildIntent(final Context context,
                                     final String contentHash,
                                     final boolean loadOffline) {

        final Intent intent = new Intent();

        // In dark theme the pages get an extra style=dark parameter, on top of the two fixed
        // parameters.
        final boolean darkThemeEnabled = Themes.isDarkThemeActive(context);

        final Map<String, String> queryParams = AppUtils.toMap(
                Pair.create("ver", "1.42.0"),
                Pair.create("inApp", "true")
        );

        if (darkThemeEnabled) {
            queryParams.put("style", "dark");
        }

        // English gets no suffix; any other language code, for example "de", gives "_de", which is
        // appended to both the online path and the asset file name.
        final String suffix = context.getString(R.string.notepat_help_lang).equals("en")
                ? ""
                : "_" + context.getString(R.string.notepat_help_lang);

        // Both URLs carry the same query; contentHash is appended verbatim after the query string,
        // and the WebViewActivity load order decides which URL is used.
        final WebViewIntentBuilder builder = new WebViewIntentBuilder()
                .withLoadOffline(loadOffline)
                .withUrls(
                        appendQuery(
                                "https://vendor.example/notepad/help" + suffix,
                                queryParams
                        ) + contentHash,
                        appendQuery(
                                "file:///android_asset/help" + suffix + ".html",
                                queryParams
                        ) + contentHash
                )
                .withTitle(R.string.help);

        intent.setClass(context, HelpActivity.class);
        intent.putExtras(builder.toBundle());

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context appContext = this.getApplicationContext();
        this.logger = AppComponents.getInstance(appContext).getDataCache();
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                logger.log(String.format("[HeAc] onReErr, (%d) %s, %s",
                        error.getErrorCode(), error.getDescription(),
                        request.getUrl().toString()));

                // Only an error on the online help URL reloads, and the reload forces the local
                // asset, so an error on that asset does not match this check and cannot start a
                // reload loop.
                if (request.getUrl() != null &&
                        request.getUrl().toString().contains("https://vendor.example/notepad/help")) {
                    loadContent(getIntentParams(), true);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Any mailto link opens the support contact flow rather than the address in the
                // link.
                if (url.startsWith("mailto")) {
                    SupportMailer.contactSupport(HelpActivity.this);
                    return true;
                }

                // Returning true for every link keeps the WebView itself from navigating, so only
                // the first loaded page is ever shown inside the app.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
        };
    }
}
