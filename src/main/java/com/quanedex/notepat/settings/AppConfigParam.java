package com.quanedex.notepat.settings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each constant names a key in the JSON configuration. The key string, not the constant name, is
 * what gets read and written, so renaming a key makes existing configurations ignore that value.
 * Keys must be unique.
 */
public enum AppConfigParam
{

    TEST_VALUE1("testValue1"),

    TEST_VALUE2("testValue2"),

    /**
     * Minimum number of seconds between fetching fresh configuration from remote.
     */
    CONF_MIN_FETCH_INTERVAL_S("minFetchIntervalS"),

    /**
     * Ad types displayed in the app.
     */
    SHOW_AD_TYPES("showAdTypes"),

    /**
     * If true, then ads will be shown in the app.
     */
    ENABLE_ADS("enableAds"),

    /**
     * Banner ad unit id displayed inside the note list.
     */
    NOTE_LIST_BANNER_AD_UNIT_ID("noteListBanAdId"),

    /**
     * Native ad unit id displayed inside the note list.
     */
    NOTE_LIST_NATIVE_AD_UNIT_ID("noteListNatAdId"),

    /**
     * Native ad positions in the note list.
     */
    NOTE_LIST_NATIVE_AD_POSITIONS("noteListNatAdPos"),

    /**
     * Determines if analytics preferences section in the settings should be shown.
     */
    SHOW_ANALYTICS_PREFERENCES("showAnalyticPrefs"),

    /**
     * Minimum number of notes before ads are shown.
     */
    MIN_NOTES_BEFORE_ADS("minNotesBeforeAds"),

    /**
     * Maximum time in ms a native ad is shown.
     */
    NATIVE_AD_MAX_SHOW_TIME_MS("natAdMaxShowTimeMs"),

    /**
     * Wait time after failed native ad load.
     */
    NATIVE_AD_AFTER_ERROR_WAIT_MS("natAdAftErrWaitMs"),

    NATIVE_AD_SHOW_LOADED_ONLY("natAdShowLoadedOnly"),

    /**
     * Wait time after failed banner ad load.
     */
    BANNER_AD_AFTER_ERROR_WAIT_MS("banAdAftErrWaitMs"),

    VIDEO_AD_BLOCK_TIME_MS("videoAdBlockTimeMs"),

    /**
     * Defines what ad network should be used in the app.
     */
    AD_NETWORK("adNetwork"),

    /**
     * If the screen for disabling ads should be shown.
     */
    SHOW_DISABLE_ADS_SCREEN("showDisAdsScreen"),

    /**
     * Specify how long to wait after user clicks on ad before showing next ad.
     */
    NATIVE_AD_AFTER_CLICK_WAIT_MS("natAdAftClickWaitMs"),

    /**
     * Specify how long to wait after user clicks on ad before showing next ad.
     */
    BANNER_AD_AFTER_CLICK_WAIT_MS("banAdAftClickWaitMs"),

    /**
     * Hide banner ad if there is problem with loading.
     */
    HIDE_BANNER_ON_ERROR("hideBannerOnError"),

    /**
     * Force analytics off for everything
     */
    FORCE_ANALYTICS_OFF("forceAnOff"),

    /**
     * Show ads opt-out instructions
     */
    SHOW_ADS_OPT_OUT_INSTRUCTIONS("showAdsOptOut"),

    /**
     * Show 'Do not sell my info' option (CCPA)
     */
    SHOW_DO_NOT_SELL_MY_INFO_CCPA("showDnsmi"),

    REWARDED_AD_UNIT_ID("rewardedAdId"),

    APP_BAR_MENU("appBarMenu"),

    /**
     * Show button allowing user to rate app
     */
    SHOW_RATE_BUTTON("showRateButton"),

    /**
     * Show device backup option
     */
    DEVICE_BACKUP("devBkp"),

    /**
     * Controls MoPub SDK's initialization
     */
    INIT_MOPUB("initMoPub"),

    /**
     * Time in ms during which sending another reset email is blocked.
     */
    BLOCK_SENDING_RESET_EMAIL_TIME_MS("blkResMailMs"),

    /**
     * Should tech support button be shown?
     */
    SHOW_TECH_SUPPORT_BUTTON("showTechSupBut"),


    SHOW_PRIV_POL_BUTTON("showPrivPol"),

    MESSAGES("msgs"),

    ADS_CONFIG("adsConfig"),

    /**
     * Email address for support.
     */
    SUPPORT_EMAIL("suprtEml"),

    /**
     * Workaround for AdMob ads focus bug
     */
    FIX_ADMOB_FOCUS_BUG("fxAdFcBug"),

    /**
     * Skip consent popup.
     */
    SKIP_CONSENT("skpCns"),

    /**
     * Default behaviour for showing format bar.
     */
    SHOW_FORMAT_BAR_DEFAULT("shwFrmtBar"),


    /**
     * Workaround for grammarly.
     */
    FIX_GRAMMARLY("fxGrm"),

    /**
     * Fix crash when RemoteException is thrown.
     */
    FIX_THROW_REMOTE_EXCEPTION("fxRmtEx"),


    NOTE_EDIT_AUTOFILL_NONE("auFiNo"),

    FIX_COMPOSITION_SPANS("fxCmpSpns"),

    MERGE_SPANS_MIN_LEN("mrgSpnMin"),

    LOG_UNHANDLED_EXCEPTIONS("lgUnEx"),

    CHECKLIST_FAB("chkFab"),

    MAX_TXT_SIZE("mxTxSz"),

    /**
     * Whole ato configuration.
     */
    ATO_APP_CONF_SETTINGS("atoCfg"),

    AD_NETWORK_ACCOUNT_ID("adAcId"),

    INTERSTITIAL_AD_UNIT_ID("intrId"),

    /**
     * Config for navigation drawer.
     */
    NAV_DRAWER_CFG("navCf"),

    /**
     * Config for ato data provider
     */
    ATO_DATA_PROVIDER_CFG("atDtPrCf"),

    /**
     * Disclaimer for privacy options
     */
    PRIVACY_OPTIONS_DISCLAIMER("prOpDi");


    /**
     * Short JSON key, kept as given in the constructor.
     */
    private final String key;

    AppConfigParam(String key)
    {
        this.key = key;
    }

    /**
     * Keys without a matching constant are dropped silently. A parameter absent from the JSON gets
     * no map entry at all, so callers must handle a missing entry. Values keep their raw org.json
     * types, for example Integer, String, JSONObject, JSONArray or JSONObject.NULL.
     */
    public static Map<AppConfigParam, Object> fromJson(JSONObject jsonObject) throws JSONException
    {
        Map<AppConfigParam, Object> paramToValue = new HashMap<>();

        Map<String, AppConfigParam> keyToParam = mapByKey();
        Iterator<String> keyIterator = jsonObject.keys();
        while (keyIterator.hasNext())
        {
            String key = keyIterator.next();
            if (keyToParam.containsKey(key))
                paramToValue.put(keyToParam.get(key), jsonObject.get(key));
        }

        return paramToValue;
    }

    /**
     * Builds a new map on every call. If two constants shared a key, the one declared later would
     * win, hiding the earlier one from fromJson.
     */
    public static Map<String, AppConfigParam> mapByKey()
    {
        Map<String, AppConfigParam> keyToEnum = new HashMap<>();
        for (AppConfigParam param : AppConfigParam.values())
        {
            keyToEnum.put(param.getKey(), param);
        }
        return keyToEnum;
    }

    /**
     * Writes each entry under its short key, so fromJson(toJson(m)) gives back the same keys. A
     * null value makes org.json remove the key, so the key is not written.
     */
    public static JSONObject toJson(Map<AppConfigParam, Object> paramToValue) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<AppConfigParam, Object> entry : paramToValue.entrySet())
        {
            jsonObject.put(entry.getKey().getKey(), entry.getValue());
        }
        return jsonObject;
    }

    public String getKey()
    {
        return key;
    }
}
