package com.quanedex.notepat.shadows;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Test shadows for printing: a page that finishes loading, and a print manager that keeps the jobs handed to it. */
public final class PrintingShadows {
    private PrintingShadows() {
    }

    /** A WebView whose loaded page finishes as on a device, and which gives a print adapter. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @org.robolectric.annotation.RealObject
        private WebView webView;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            getWebViewClient().onPageFinished(webView, baseUrl);
        }

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                        android.os.CancellationSignal cancellationSignal, LayoutResultCallback callback, android.os.Bundle extras) {
                }

                @Override
                public void onWrite(android.print.PageRange[] pages, android.os.ParcelFileDescriptor destination,
                        android.os.CancellationSignal cancellationSignal, WriteResultCallback callback) {
                }
            };
        }
    }

    /** The print manager: records the name of each job handed to it. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        public static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobs.add(printJobName);
            return null;
        }
    }
}
