package app.support;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import reactive.Emitter;

class PrintPageClient extends WebViewClient {
    final Emitter emitter;
    final PrintHelper helper;

    PrintPageClient(final PrintHelper helper, final Emitter emitter) {
        this.helper = helper;
        this.emitter = emitter;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        return false;
    }


    @Override
    public void onPageFinished(final WebView view, final String url) {
        emitter.onNext(view);
    }
}
