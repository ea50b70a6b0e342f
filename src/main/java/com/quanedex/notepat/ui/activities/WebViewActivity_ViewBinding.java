/*
 * Fills the WebView field of a WebViewActivity from the given view, and clears it on unbind.
 */
package com.quanedex.notepat.ui.activities;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;

import com.quanedex.notepat.R;

import butterknife.internal.Utils;

public class WebViewActivity_ViewBinding implements Unbinder {
    private WebViewActivity target;

    public WebViewActivity_ViewBinding(WebViewActivity target, View source) {
        this.target = target;
        // Uses ButterKnife's required lookup, passing the view id, the WebView type and the field
        // name.
        target.webView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webView'", WebView.class);
    }

    @Override
    public void unbind() {
        WebViewActivity target = this.target;
        if (target == null) {
            return;
        }
        this.target = null;
        target.webView = null;
    }
}
