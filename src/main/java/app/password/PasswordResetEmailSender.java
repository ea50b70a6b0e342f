/*
 * Posts a password-reset request for the saved account email and rate-limits repeats with a
 * cooldown kept in default shared preferences. sendResetEmail builds a lazy chain that reads the
 * email and posts a form body with an encoded token to a backend URL on the IO scheduler. The
 * chain retries once after a pause and starts the cooldown after either success or final failure.
 * When no email is saved or the cooldown is running, an empty Maybe is returned instead.
 */
package app.password;

import io.reactivex.schedulers.Schedulers;

import logging.Logger2;

import app.core.AppComponents;
import app.support.AppUtils;
import app.support.AppUtils.PrefUtils;
import app.support.Cooldown;

import com.quanedex.notepat.R;
import com.quanedex.notepat.settings.AppConfigParam;

import net.HttpClient;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends a request to the backend to send the password reset email.
 */
public class PasswordResetEmailSender
{
    private final long blockTimeMs;
    private final HttpClient httpClient;
    private final Context context;
    private final Logger2 logger;


    public PasswordResetEmailSender(Context context)
    {
        this(context, AppComponents.getInstance(context).getAdConfig().getLong(AppConfigParam.BLOCK_SENDING_RESET_EMAIL_TIME_MS));
    }


    public PasswordResetEmailSender(Context context, long blockTimeMs)
    {
        logger = AppComponents.getInstance(context).getDataCache();
        this.httpClient = AppComponents.getInstance(context).getHttpClient();
        this.context = context;
        this.blockTimeMs = blockTimeMs;
    }


    private Cooldown createResendTimer()
    {
        // A new Cooldown is created on each call over the same preference key, so its state lives
        // in preferences rather than in this object.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);


        return new Cooldown(prefs, "recoveryEmailTimer", context.getString(R.string.noty_passwd));
    }


    public boolean canSendResetEmail()
    {
        return hasAccountEmail() && !createResendTimer().isCoolingDown();
    }


    public String buildRequestBody(String email) throws UnsupportedEncodingException
    {
        // Both values are URL-encoded, so any '=' padding from the Base64 token is sent as %3D.
        return String.format("email=%s&token=%s", URLEncoder.encode(email, "UTF-8"), URLEncoder.encode(encodeToken(email), "UTF-8"));
    }


    protected URL buildResetUrl() throws MalformedURLException
    {
        String language = context.getString(R.string.lang);

        // A system property overrides the default host. The path is absolute, so it replaces any
        // path on the base URL.
        String backend = System.getProperty("notepat.backend");
        return new URL(new URL(backend != null ? backend : "https://notes-backend.example"),
                String.format("/notepad/pwdreset?ver=%s&lang=%s", "1.42.0", language));
    }


    protected String encodeToken(String email)
    {
        // Without NO_WRAP the encoder appends a newline, which trim removes. The suffix is whole
        // days since the epoch in UTC, so 1,000,000,000,000 ms gives 11574, and the token changes
        // once a day.
        return Base64.encodeToString((email + (System.currentTimeMillis() / (1000*3600*24))).getBytes(), Base64.URL_SAFE).trim();
    }


    public String getAccountEmail()
    {
        return PrefUtils.getPrefString(context, context.getString(R.string.email), null);
    }


    public boolean hasAccountEmail()
    {
        return !TextUtils.isEmpty(getAccountEmail());
    }


    public Maybe sendResetEmail()
    {
        // fromCallable defers reading the email until subscription, and a retry reads it again.
        Maybe maybe = Single.fromCallable(this::getAccountEmail)
            .flatMap((email) -> httpClient.post(buildResetUrl(), buildRequestBody(email)))
            .subscribeOn(Schedulers.io())
            .doOnSuccess((response) -> {
                createResendTimer().startCooldown(blockTimeMs);
                logger.log("[ReEmSe] seEm " + response.status);
            })
            .retry((retryNumber, error) -> {
                // Retries only after the first failure
                if (retryNumber.intValue() == 1) {
                    logger.log(String.format("[ReEmSe] seEm, retry %d because of %s", retryNumber, error));
                    // Blocks the thread that delivered the error for 1.5 s before the chain
                    // resubscribes and posts again.
                    Thread.sleep(1500L);
                    return true;
                }

                return false;
            })
            .doOnError((error) -> {
                // Runs only after the retry gives up, so a failed send starts the same cooldown as
                // a successful one.
                createResendTimer().startCooldown(blockTimeMs);
                boolean connected = AppUtils.isFeatureEnabled(context);
                logger.log("[ReEmSe] seEm isCon=" + connected + ", " + error);
            })
            .toMaybe();

        // The check runs when this method is called, not at subscription, so a cooldown started
        // later does not stop a chain already returned.
        return canSendResetEmail() ? maybe : Maybe.empty();
    }
}
