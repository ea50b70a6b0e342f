package com.quanedex.notepat.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.analytics.AnalyticsHelper;
import app.config.ConfigSource;
import app.core.AppComponents;
import logging.Logger2;
import app.support.AppUtils;

import com.quanedex.notepat.R;
import com.quanedex.notepat.ads.AdService;
import com.quanedex.notepat.privacy.DataDeletionClient;
import com.quanedex.notepat.privacy.DataDeletionRequest;
import com.quanedex.notepat.settings.AppConfigParam;
import com.quanedex.notepat.ui.Themes;
import com.quanedex.notepat.ui.activities.HelpActivity;
import com.quanedex.notepat.ui.activities.WebViewActivity;
import com.quanedex.notepat.utils.functional.Consumer;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.subjects.Subject;

import java.util.Map;

import org.json.JSONObject;

/**
 * Privacy settings screen. onCreate obtains a data-deletion client, and onCreatePreferences sets
 * the logger, inflates pref_privacy, binds click handlers for the privacy policy, do-not-sell and
 * deletion-status entries, then lets config flags remove or wire the analytics, ads opt-out,
 * do-not-sell and consent entries. A deletion-status click fetches the current state behind a
 * ProgressBarDialogFragment, and that state picks the dialog; the NOT_SENT state offers a
 * confirmation dialog whose positive button submits a request, and the resulting state is reported
 * by updateDataDeletionUi. The error paths log through the logger, so it has to be set before
 * these handlers or setupPreferences run.
 */
public class PrivacySettingsFragment extends PreferenceFragmentCompat {

    private DataDeletionClient dataDeletionClient;
    private Logger2 logger;

    /**
     * Builds an intent that shows the do-not-sell information page in {@link WebViewActivity}.
     *
     * @param context context used to resolve strings and the theme
     * @return intent starting {@link WebViewActivity}
     */
    public static Intent buildDoNotSellIntent(Context context) {
        // Both intents list two addresses in the same order, a remote one from a string resource
        // followed by a bundled asset, and each is passed through withDarkStyle.
        Intent intent = new Intent();
        // The theme is read when the intent is built, so an intent built before a theme change
        // keeps the earlier style.
        boolean darkTheme = Themes.isDarkThemeActive(context);
        WebViewActivity.WebViewIntentBuilder builder = new WebViewActivity.WebViewIntentBuilder();
        WebViewActivity.WebViewIntentBuilder titledBuilder = builder.withUrls(new String[]{
                WebViewActivity.withDarkStyle(context.getString(R.string.do_not_sell_url), darkTheme),
                WebViewActivity.withDarkStyle("file:///android_asset/do_not_sell_my_info.html", darkTheme)})
                .withTitle(R.string.do_not_sell_title);
        // The activity is named explicitly, and all the extras come from the builder's bundle.
        intent.setClass(context, WebViewActivity.class);
        intent.putExtras(titledBuilder.toBundle());
        return intent;
    }

    /**
     * Same shape as buildDoNotSellIntent; only the remote address, the asset file and the title
     * differ.
     */
    public static Intent buildPrivacyPolicyIntent(Context context) {
        Intent intent = new Intent();
        boolean darkTheme = Themes.isDarkThemeActive(context);
        WebViewActivity.WebViewIntentBuilder builder = new WebViewActivity.WebViewIntentBuilder();
        WebViewActivity.WebViewIntentBuilder titledBuilder = builder.withUrls(new String[]{
                WebViewActivity.withDarkStyle(context.getString(R.string.privacy_policy_url), darkTheme),
                WebViewActivity.withDarkStyle("file:///android_asset/privacy_policy.html", darkTheme)})
                .withTitle(R.string.privacy_policy_title);
        intent.setClass(context, WebViewActivity.class);
        intent.putExtras(titledBuilder.toBundle());
        return intent;
    }

    /**
     * Returns "" when the config value is empty or when anything fails. For a non-empty value, the
     * JSON is turned into a map of localized strings, and the entry for the current locale is
     * picked. For example, an empty config string skips parsing entirely and yields "", while
     * malformed JSON is logged and also yields "".
     */
    private String getPrivacyOptionsDisclaimer(Context context) {
        String prvDiTe = "";
        try {
            ConfigSource config = AppComponents.getInstance(context).getAdConfig();
            String jsonStr = config.getString(AppConfigParam.PRIVACY_OPTIONS_DISCLAIMER);
            if (!TextUtils.isEmpty(jsonStr)) {
                JSONObject localizedStr = new JSONObject(jsonStr);
                Map strings = AppUtils.parseLocalizedStrings(localizedStr);
                // Uses the locale field of the resources configuration at the moment
                // setupAdsConsent runs.
                prvDiTe = AppUtils.localizedValue(getResources().getConfiguration().locale, strings);
            }
        } catch (Exception ex) {
            // The logger must already be assigned; onCreatePreferences sets it before
            // setupPreferences reaches this method.
            logger.log("[PrSeFr] gePrOpDiTe, ex, " + ex);
        }
        return prvDiTe;
    }

    /**
     * Does nothing when the key is not on the screen, so the config-driven setup methods can call
     * it without checking first.
     */
    private void removePreference(String prvKey) {
        Preference preference = getPreferenceScreen().findPreference(prvKey);
        if (preference != null) {
            getPreferenceScreen().removePreference(preference);
        }
    }

    private void startDataDeletion() {
        // The cast requires the hosting activity to be an AppCompatActivity. The empty message
        // leaves the progress dialog without text, and the returned Subject relays the states of
        // the submission.
        Subject request = ProgressBarDialogFragment.show((AppCompatActivity) requireActivity(), dataDeletionClient.submitDeletionRequest().toObservable(), "");
        // States are handled on the main thread because each outcome opens a dialog; an error
        // shows the generic message and is logged.
        request.observeOn(AndroidSchedulers.mainThread()).subscribe(state -> updateDataDeletionUi((DataDeletionRequest.ProcessingState) state), rr -> {
            showMessage(R.string.error_generic);
            logger.log("[PrSeFr] seDaDeRe, " + rr);
        });
    }

    private void setupDoNotSell() {
        bindPreferenceClick(R.string.pref_key_do_not_sell, context -> startActivity(buildDoNotSellIntent(context)));
    }

    /**
     * Looks the preference up by its string-resource key and binds nothing if it is absent. The
     * click returns false, and the callback is skipped, when the fragment has no context at that
     * moment.
     */
    private void bindPreferenceClick(@StringRes int key, Consumer<Context> callback) {
        Preference option = findPreference(getString(key));
        if (option != null) {
            option.setOnPreferenceClickListener(preference -> {
                Context context = getContext();
                if (context != null) {
                    callback.accept(context);
                    return true;
                }
                return false;
            });
        }
    }

    private void setupPrivacyPolicy() {
        bindPreferenceClick(R.string.pref_key_privacy_policy, context -> startActivity(buildPrivacyPolicyIntent(context)));
    }

    private void setupTerms() {
        // A click on the deletion-status entry runs checkDoNotSellStatus instead of opening a
        // page.
        bindPreferenceClick(R.string.pref_key_data_deletion_status, context -> checkDoNotSellStatus());
    }

    /**
     * Confirmation for sending a deletion request: the positive button submits it, the neutral
     * button opens HelpActivity with the "#q41" argument, and the negative button only closes the
     * dialog.
     */
    private void showDeletionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        DialogInterface.OnClickListener listener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    startDataDeletion();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    requireActivity().startActivity(HelpActivity.buildIntent(requireContext(), "#q41", false));
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        };

        // The explanation string goes through Html.fromHtml, so markup in it is rendered.
        builder.setMessage(Html.fromHtml(getString(R.string.data_deletion_explanation)))
                .setPositiveButton(R.string.btn_send_request, listener)
                .setNegativeButton(R.string.btn_not_now, listener)
                .setNeutralButton(R.string.btn_open_faq, listener);

        builder.create().show();
    }

    /**
     * Does nothing while dataDeletionClient is null. When the feature check fails it logs and shows a
     * message, and no request is made.
     */
    private void checkDoNotSellStatus() {
        if (dataDeletionClient != null) {
            if (AppUtils.isFeatureEnabled(requireContext())) {
                // The status request runs behind the same non-cancelable progress dialog as a
                // submission.
                Subject request = ProgressBarDialogFragment.show((AppCompatActivity) requireActivity(), dataDeletionClient.getDeletionStatus().toObservable(), "");
                request.observeOn(AndroidSchedulers.mainThread()).subscribe(state -> {
                    // NOT_SENT offers to send a request, PROCESSING_ERROR shows the generic error,
                    // and PROCESSING and COMPLETE show the matching information dialog.
                    switch ((DataDeletionRequest.ProcessingState) state) {
                        case NOT_SENT:
                            showDeletionDialog();
                            break;
                        case PROCESSING_ERROR:
                            showMessage(R.string.error_generic);
                            break;
                        case PROCESSING:
                            showProcessingDialog(R.string.data_deletion_processing);
                            break;
                        case COMPLETE:
                            showProcessingDialog(R.string.data_deletion_complete);
                            break;
                    }
                }, rr -> {
                    showMessage(R.string.error_generic);
                    logger.log("[PrSeFr] shDaDeReDi, " + rr);
                });
            } else {
                // When the feature check fails, the no-network message is shown and no status is
                // fetched.
                logger.log("[PrSeFr] shDaDeReDi no network");
                showMessage(R.string.error_no_network);
            }
        }
    }

    /**
     * Maps the state that follows a submission. Unlike checkDoNotSellStatus, NOT_SENT here gets
     * the same generic error as PROCESSING_ERROR instead of reopening the confirmation dialog.
     */
    private void updateDataDeletionUi(DataDeletionRequest.ProcessingState state) {
        switch (state) {
            case NOT_SENT:
            case PROCESSING_ERROR:
                showMessage(R.string.error_generic);
                break;
            case PROCESSING:
                showProcessingDialog(R.string.data_deletion_processing);
                break;
            case COMPLETE:
                showProcessingDialog(R.string.data_deletion_complete);
                break;
        }
    }

    /**
     * Information dialog with OK and an FAQ button. Only the neutral button does anything beyond
     * closing, and it opens the same help target as the confirmation dialog.
     */
    private void showProcessingDialog(int prvMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        DialogInterface.OnClickListener listener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    requireActivity().startActivity(HelpActivity.buildIntent(requireContext(), "#q41", false));
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        };

        builder.setMessage(Html.fromHtml(getString(prvMsg)))
                .setPositiveButton(R.string.ok, listener)
                .setNeutralButton(R.string.btn_open_faq, listener);

        builder.create().show();
    }

    /**
     * Shows the resolved string with a single OK button; the empty callback means that closing the
     * dialog triggers nothing else.
     */
    private void showMessage(int prvMe) {
        CustomDialogFragment.showMessageWithDefaults((AppCompatActivity) requireActivity(), getString(prvMe), CustomDialogFragment.ButtonConfig.OK, ok -> {
        });
    }

    /**
     * When the flag is off, the opt-out entry is removed; when it is on, the entry stays as
     * inflated, with no listener added here.
     */
    private void setupAdsOptOut(ConfigSource config) {
        boolean showVenderOptOut = config.getBoolean(AppConfigParam.SHOW_ADS_OPT_OUT_INSTRUCTIONS);
        if (!showVenderOptOut) {
            removePreference(getString(R.string.pref_key_ads_opt_out));
        }
    }

    /**
     * There are three outcomes. With the show flag off, the entry is removed. With it on and
     * FORCE_ANALYTICS_OFF set, the entry stays but is disabled. Otherwise each change is forwarded
     * to AnalyticsHelper.
     */
    private void setupAnalytics(Context context, ConfigSource config) {
        boolean showAnalytics = config.getBoolean(AppConfigParam.SHOW_ANALYTICS_PREFERENCES);
        if (showAnalytics) {
            Preference enableAnalytics = findPreference(getString(R.string.pref_key_enable_analytics));
            if (enableAnalytics != null) {
                boolean fauxAnalytics = config.getBoolean(AppConfigParam.FORCE_ANALYTICS_OFF);
                if (!fauxAnalytics) {
                    enableAnalytics.setOnPreferenceChangeListener((preference, newValue) -> {
                        // newValue is cast to Boolean, so the entry must be a two-state
                        // preference; returning true lets the new value be stored.
                        AnalyticsHelper.setEnabled(context, (Boolean) newValue);
                        return true;
                    });
                } else {
                    enableAnalytics.setEnabled(false);
                }
            }
        } else {
            removePreference(getString(R.string.pref_key_enable_analytics));
        }
    }

    private void setupAdsConsent(Context context) {
        final AdService adService = AppComponents.getInstance(context).getAdService();
        // When the ad service reports that privacy options are not required, the consent entry is
        // removed and no listener is bound.
        if (!adService.isPrivacyOptionsRequired()) {
            removePreference(getString(R.string.pref_key_update_consent));
            return;
        }

        // The disclaimer is read once during setup and captured by the click listener, so a later
        // config change is not seen until the screen is rebuilt.
        String prvMsg = getPrivacyOptionsDisclaimer(context);

        Preference updateConsent = findPreference(getString(R.string.pref_key_update_consent));
        if (updateConsent != null) {
            updateConsent.setOnPreferenceClickListener(preference -> {
                FragmentActivity activity = requireActivity();
                // For a host that is not an AppCompatActivity, nothing opens, yet the click is
                // still reported as handled.
                if (activity instanceof AppCompatActivity) {
                    // With a disclaimer, the consent form opens only from the OK callback of the
                    // message; without one, it opens at once.
                    if (!TextUtils.isEmpty(prvMsg)) {
                        CustomDialogFragment.showMessageWithDefaults((AppCompatActivity) activity, prvMsg,
                                CustomDialogFragment.ButtonConfig.OK, rr -> {
                                    // The outcome of the consent form is only logged, and nothing
                                    // on the screen changes.
                                    adService.createConsentForm((AppCompatActivity) activity)
                                            .subscribe(() -> logger.log("[PrSeFr] upCoPr, (prvMsg) updated"),
                                                    rr2 -> logger.log("[PrSeFr] upCoPr, (prvMsg) err, " + rr2));
                                });
                    } else {
                        adService.createConsentForm((AppCompatActivity) activity)
                                .subscribe(() -> logger.log("[PrSeFr] upCoPr, updated"),
                                        rr -> logger.log("[PrSeFr] upCoPr, err, " + rr));

                    }
                }
                return true;
            });
        }
    }

    /**
     * Determines if preference should be visible based on config setting and removes it if not.
     *
     * @param config app configuration object
     */
    private void setupDoNotSellVisibility(ConfigSource config) {
        boolean showDnsPurchases = config.getBoolean(AppConfigParam.SHOW_DO_NOT_SELL_MY_INFO_CCPA);
        if (!showDnsPurchases) {
            removePreference(getString(R.string.pref_key_do_not_sell));
        }
    }

    /**
     * When getActivity() returns null, all config-driven entries are left as inflated.
     */
    private void setupPreferences() {
        if (getActivity() != null) {
            // The analytics and consent listeners capture the application context instead of the
            // activity.
            Context context = getActivity().getApplicationContext();
            AppComponents appComponents = AppComponents.getInstance(getContext());
            ConfigSource config = appComponents.getAdConfig();

            setupAnalytics(context, config);
            setupAdsOptOut(config);
            setupDoNotSellVisibility(config);
            setupAdsConsent(context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireContext throws if the fragment is not attached; the client is created once for
        // each fragment instance.
        dataDeletionClient = AppComponents.getInstance(requireContext()).getDataDeletionClient(requireContext());
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Set first, because setupPreferences can log through it while reading the disclaimer.
        logger = AppComponents.getInstance(getContext()).getDataCache();

        // Inflation must come before the setup calls, since each of them finds its preferences on
        // this screen.
        setPreferencesFromResource(R.xml.pref_privacy, rootKey);
        setupPrivacyPolicy();
        setupDoNotSell();
        setupTerms();
        setupPreferences();
    }
}
