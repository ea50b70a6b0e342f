/*
 * Prints styled text through Android's print framework. The text is first converted to an HTML
 * page by buildHtmlDocument, with character-style wrappers unwrapped first. That page is loaded
 * into a new off-screen WebView, and a PrintPageClient emits the WebView once loading finishes.
 * Only after that does printHtml's chain create a print job from the WebView's print adapter. The
 * Context and Logger2 given to the constructor are shared by every step.
 */
package app.support;

import logging.Logger2;

import android.content.Context;
import android.content.SharedPreferences;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import com.quanedex.notepat.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.Single;

/**
 * Prints styled text by rendering it as HTML in a {@link WebView}, see {@link PrintPageClient}.
 */
public class PrintHelper {

    private final Context context;
    private final Logger2 logger;

    public PrintHelper(final Context context, final Logger2 logger) {
        this.context = context;
        this.logger = logger;
    }

    String buildHtmlDocument(final Spanned spannedFromTe, final Integer fontSize, Integer chromeVersion) {

        // Only a WebView whose Chrome major version is known and at least 120 gets a page margin.
        // For example, "Chrome/121" gives "@page {margin:15mm}", while a null version leaves the
        // rule empty.
        final String headStyle = (null!=chromeVersion && chromeVersion >= 120) ? "margin:15mm" : "";
        final String headTag = String.format("<head><style>@page {%s}</style></head>", headStyle);
        logger.log("[NoPrn] teToHt, head=" + headTag);

        // A null size adds no style attribute. A size of 18 yields ` style="font-size:18"`, with
        // no unit appended.
        final String bStyle = (null==fontSize) ? "" : String.format(" style=\"font-size:%d\"", fontSize);
        logger.log("[NoPrn] teToHt, bodyStyle=" + bStyle);

        // Wrapper spans are replaced before Html.toHtml runs, so the converter sees the underlying
        // style objects.
        final Spanned sSpan = unwrapCharacterStyles(spannedFromTe);
        final String bodyTag = String.format("<body%s>%s</body>", bStyle, Html.toHtml(sSpan));

        final String documentResult = String.format("<html>%s%s</html>", headTag, bodyTag);
        return documentResult;
    }

    private Single<WebView> renderToWebView(final Spanned spannedFromTe, final Integer fontSize) {
        // Each subscription creates its own WebView. The Single completes only when
        // PrintPageClient.onPageFinished calls onSuccess, not when this lambda returns.
        return Single.create((io.reactivex.SingleEmitter<WebView> emitter) -> {
            final WebView webView = new WebView(context);
            webView.setWebViewClient(new PrintPageClient(this, emitter));

            // The version is read from the user agent of this same WebView, so the margin decision
            // matches the engine that will render the page.
            final String ua = webView.getSettings().getUserAgentString();
            final Integer chromeVersion = parseChromeVersion(ua);

            final CharSequence htmlDocument = buildHtmlDocument(spannedFromTe, fontSize, chromeVersion);
            webView.loadDataWithBaseURL(null, htmlDocument.toString(), "text/HTML", "UTF-8", null);
        });
    }

    private Spanned unwrapCharacterStyles(final Spanned spannedFromTe) {
        // A new builder holds a copy of the text and its spans, so the caller's Spanned is not
        // modified. A null input becomes empty text.
        Spanned sSpan = new SpannableStringBuilder(null == spannedFromTe ? "" : spannedFromTe);
        try {
            int sLen = sSpan.length();
            // getSpans returns an array collected up front, so removing and re-adding spans inside
            // the loop does not disturb the iteration. Each CharacterStyle is swapped for its
            // getUnderlying() object with the same start, end and flags.
            for (final Object s : sSpan.getSpans(0, sLen, Object.class)) {
                if (s instanceof CharacterStyle) {
                    final int st = sSpan.getSpanStart(s);
                    final int en = sSpan.getSpanEnd(s);
                    final int fl = sSpan.getSpanFlags(s);
                    final Object under = ((CharacterStyle) s).getUnderlying();
                    ((SpannableStringBuilder) sSpan).removeSpan(s);
                    ((SpannableStringBuilder) sSpan).setSpan(under, st, en, fl);
                }
            }
        } catch (Exception ex) {
            // On any exception, the partly converted copy is still returned.
            logger.log("[NoPrn] teToHt, " + ex);
        }
        return sSpan;
    }

    public void printHtml(final Context context, final String printerName, Spanned spannedFromTe) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String fontSizePrefKey = context.getString(R.string.pref_baseFontSize_key);
        // A font size is passed only when the preference has been stored; otherwise it is null and
        // the body gets no style.
        final Integer fontSizePrefValue = prefs.contains(fontSizePrefKey) ? prefs.getInt(fontSizePrefKey, 18) : null;

        // A null or empty name falls back to the untitled string, which is used as the print job
        // name.
        final String jobName = TextUtils.isEmpty(printerName) ? context.getString(R.string.text_untitled) : printerName;
        // The print job is created only after the WebView has emitted, that is, after the page
        // finished loading. Both the resulting job and any error are only logged.
        renderToWebView(spannedFromTe, fontSizePrefValue)
                .map(webView -> createPrintJob(webView, jobName))
                .subscribe(job -> logger.log("[NoPrn]prNo, " + job), thr -> logger.log("[NoPrn]prNo, " + thr));
    }

    private PrintJob createPrintJob(final WebView webView, final String printerName) {
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        String jobName = printerName;
        // The adapter prints the WebView's current content, which is why this runs only after the
        // load has completed.
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);
        return printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
    }

    /**
     * Takes the first "Chrome/<digits>" match. For example, "... Chrome/119.0.6045 ..." gives 119.
     * A null agent, no match, or digits too large for an int (the NumberFormatException is caught)
     * all give null.
     */
    public Integer parseChromeVersion(final String ua) {
        try {
            if(null!=ua) {
                final Pattern pattern = Pattern.compile("Chrome/(\\d+)");
                final Matcher matcher = pattern.matcher(ua);
                if (matcher.find()) {
                    final String chromeVersion = matcher.group(1);
                    if (null != chromeVersion){
                        return Integer.parseInt(chromeVersion);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log("[NoPrn] geWeVe, "+ ex);
        }
        return null;
    }
}
