/*
 * Opens email apps for contacting support. contactSupport feeds sendSupportEmail, which picks the
 * recipient, builds a subject line describing the app and device, and then takes one of two paths.
 * One path is a plain mailto link through sendEmail and openMailto. The other writes a diagnostics
 * report to a fixed cache file and sends it as an attachment, first showing a consent dialog
 * unless the preference key "dntShwEmInf" exists.
 */
package app.support;

import app.core.AppComponents;
import app.diagnostics.DiagnosticsLog;
import app.diagnostics.DiagnosticsReport;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.quanedex.notepat.NotepatApplication;
import com.quanedex.notepat.R;
import com.quanedex.notepat.settings.AppConfigParam;
import com.quanedex.notepat.ui.fragments.CustomDialogFragment;

import app.support.AppUtils.PrefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public abstract class SupportMailer {

    /**
     * Any existing file of this name is deleted first, so each call leaves only the new content,
     * written in UTF-8 and followed by a line separator. IOException propagates to the caller.
     */
    private static File writeCacheFile(Activity context, String filename, String content) throws IOException {
        final String cacheDir = context.getCacheDir() + File.separator;
        File result = new File(cacheDir + filename);
        if(result.exists()) {
            result.delete();
        }
        result.createNewFile();

        FileOutputStream outState = new FileOutputStream(result);
        OutputStreamWriter out = new OutputStreamWriter(outState, StandardCharsets.UTF_8);
        PrintWriter writer = new PrintWriter(out);
        writer.println(content);

        writer.flush();
        writer.close();
        return result;
    }

    private static String buildDiagnostics(Activity context, boolean hasBa) {
        String countryIso = Locale.getDefault().getCountry();
        try {
            // A non-empty network country code takes precedence over the locale country. Any
            // exception here keeps the locale value.
            final String isoFromTel = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
            if( ! TextUtils.isEmpty(isoFromTel)) {
                countryIso = isoFromTel;
            }
        }
        catch (Exception e) {
            // just reuse default iso
        }
        // With model M, release 14 and country "de", the result is "<app_name>
        // 1.42.0(86)/M/14/de".
        final String result = String.format(
                "%s %s(%s)/%s/%s/%s",
                context.getString(R.string.app_name),
                "1.42.0",
                86,
                Build.MODEL,
                Build.VERSION.RELEASE,
                countryIso
        );
        // With hasBa set, that example becomes ".../M/14/de/P".
        return hasBa ? result + "/P" : result;
    }


    /**
     * Instantiates and sends an email intent for the given <code>recipient</code>, <code>subject</code> and <code>initialBody</code>.
     * <p/>
     * NOTE that this method does <bold>NOT</bold> provide for text-body encoding - callers are responsible for encoding any special
     * chars in the request parameters before calling this method. see Uri.encode
     */
    public static void sendEmail(Activity context, String recipient, String subject, String initialBody) {
        // Only the subject is encoded here. initialBody is inserted as given, and the encoded
        // blank-line pair is appended after it.
        String uri = "mailto:" + recipient + "?" + "subject=" + Uri.encode(subject);
        // A null body leaves a link with just the recipient and subject.
        uri = initialBody != null ? uri + "&body=" + initialBody + Uri.encode("\r\n\r\n") : uri;
        openMailto(context, uri);
    }


    /**
     * If no app handles the mailto intent, the ActivityNotFoundException is swallowed and nothing
     * is shown.
     */
    public static void openMailto(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(uri));

        try {
            context.startActivity(intent);
        }
        catch(ActivityNotFoundException e) {
            // ignore
        }
    }


    /**
     * The report is always written to the same cache file name, overwriting any earlier one. The
     * content URI names that same file, and the result arrives under request code 352.
     */
    private static void sendEmailWithAttachment(Activity context, String recipient, String subject, String attachmentText, String initialBody) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        try {
            writeCacheFile(context, "diagAttchmtFile.txt", attachmentText);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {recipient});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.quanedex.notepat.CachedFileProvider/diagAttchmtFile.txt"));
            if(null != initialBody) {
                intent.putExtra(Intent.EXTRA_TEXT, initialBody);
            }
            // This is reached only if the file was written. On IOException, no intent is started.
            context.startActivityForResult(intent, 352);
        } catch (IOException ignored) {
            // the diagnostics file could not be written, so no email is sent
        }
    }


    public static void contactSupport(Activity context) {
        // The boolean preference named by pref_disabled_activity_tracking, false when unset,
        // decides whether diagnostics are attached. The subject suffix is always off on this path.
        sendSupportEmail(context, PrefUtils.getPrefBoolean(context, context.getString(R.string.pref_disabled_activity_tracking), false), false);
    }


    /**
     * Sends/triggers an email intent to the configured support address. If no support address has been configured,
     * the bundled default address is used instead.
     *
     * @param context
     * @param addDiagnostics      if <code>true</code> then a diagnostics report, describing the device and application, will be attached
     * @param isOptInFourActive   if <code>true</code> then the subject gets a "/P" suffix
     */
    public static void sendSupportEmail(final Activity context, final boolean addDiagnostics, final boolean isOptInFourActive) {
        // A null or empty configured address falls back to the bundled support_email resource.
        final String recipient = AppComponents.getInstance(context).getAdConfig().getString(AppConfigParam.SUPPORT_EMAIL);
        final String supportRecipient = TextUtils.isEmpty(recipient) ? context.getString(R.string.support_email) : recipient;
        final String subject = buildDiagnostics(context, isOptInFourActive);
        final String body = context.getString(R.string.app_support_intro) + "\r\n\r\n";
        if (addDiagnostics) {
            // The consent dialog needs an AppCompatActivity. For any other activity, this
            // diagnostics branch sends nothing.
            if (context instanceof AppCompatActivity) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                final NotepatApplication app = (NotepatApplication) context.getApplication();
                final DiagnosticsReport.ReportContext reportContext = new DiagnosticsReport.ReportContext(context, app, PrefUtils.isActivityTrackingDisabled(context));
                // The report is rendered before any dialog is shown, so it reflects the state at
                // the time of the request, not at the time of consent.
                final String attachmentText = DiagnosticsLog.renderAll(reportContext, DiagnosticsLog.sections);
                // The mere presence of the key skips the dialog, whatever value it holds.
                if (prefs.contains("dntShwEmInf")) {
                    sendEmailWithAttachment(context, supportRecipient, subject, attachmentText, body);
                } else {
                    // show confirmation dialog:
                    showConsentDialog((AppCompatActivity) context, prefs, () -> sendEmailWithAttachment(context, supportRecipient, subject, attachmentText, body));
                }
            }
        } else {
            // The body is encoded here because sendEmail leaves initialBody unencoded.
            sendEmail(context, supportRecipient, subject, Uri.encode(body));
        }
    }

    /**
     * Each result the dialog delivers runs the callback. A false result also stores "dntShwEmInf",
     * so later diagnostics requests skip the dialog.
     */
    private static void showConsentDialog(final AppCompatActivity activity, final SharedPreferences prefs, final Runnable callback) {
        CustomDialogFragment.showMessage(activity, activity.getString(R.string.support_intro_privacy_policy), CustomDialogFragment.ButtonConfig.OK_CANCEL, R.string.msg_info, R.string.show_again, result -> {
            if (!(Boolean) result) {
                prefs.edit().putBoolean("dntShwEmInf", true).apply();
            }
            if (null != callback) {
                callback.run();
            }
        });
    }

}
