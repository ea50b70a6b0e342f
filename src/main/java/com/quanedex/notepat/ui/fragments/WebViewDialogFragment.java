/*
 * Shows a web page inside an alert dialog with a single OK button. The page address is passed
 * through the fragment arguments and read when the dialog is built. It is then loaded into a new
 * WebView that becomes the dialog's content view.
 */
package com.quanedex.notepat.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanedex.notepat.R;

public class WebViewDialogFragment extends DialogFragment
{
    public static final String TAG = "WebViewDialogFragmentTag";
    /**
     * Arguments key under which the page address is stored.
     */
    private static final String URL = "url";

    private WebView webView;

    /**
     * The framework needs this no-argument constructor to recreate the fragment, which is why the
     * address is kept in the arguments rather than a constructor parameter.
     */
    public WebViewDialogFragment() {}

    public static WebViewDialogFragment newInstance(String url)
    {
        WebViewDialogFragment fragment = new WebViewDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(URL, url);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static void showWebViewDialog(String url, Activity activity)
    {
        WebViewDialogFragment fragment = newInstance(url);
        fragment.show(activity.getFragmentManager(), TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @NonNull @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String urlArgument = getArguments().getString(URL);
        String fallbackUrl = getArguments().getString(URL);
        String url = urlArgument != null
                ? urlArgument
                : fallbackUrl;

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());

        builder.setView(createWebView(url))

                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            // The listener does nothing itself; pressing an AlertDialog button
                            // closes the dialog.
                            public void onClick(DialogInterface dialog, int id)
                            {
                                return;
                            }
                        }
                );
        return builder.create();
    }

    private WebView createWebView(String url)
    {
        WebView webView = new WebView(getActivity());
        // With a plain WebViewClient set, links followed in the page load inside this view instead
        // of being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        return webView;
    }
}
