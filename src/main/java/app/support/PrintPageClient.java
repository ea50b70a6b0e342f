/*
 * Completes PrintHelper's Single with the WebView once its page finishes loading.
 */
package app.support;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.reactivex.SingleEmitter;

class PrintPageClient extends WebViewClient {
    final SingleEmitter<WebView> emitter;
    final PrintHelper helper;

    PrintPageClient(final PrintHelper helper, final SingleEmitter<WebView> emitter) {
        this.helper = helper;
        this.emitter = emitter;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // Returning false lets the WebView load any navigation itself.
        return false;
    }


    @Override
    public void onPageFinished(final WebView view, final String url) {
        // A Single emitter keeps only its first onSuccess, so later page loads emit nothing.
        emitter.onSuccess(view);
    }
}
