package com.quanedex.notepat.agesignals;

import agecheck.AgeSignalClient;
import agecheck.AgeSignalRequest;
import agecheck.AgeSignalResult;

import com.quanedex.notepat.settings.AppConfigParam;

import config.AppConfig;

import logging.Logger;

/**
 * Model class encapsulating state of user age signal information. Depending on outcome of
 * age request, user may not have age signal information or outcome of the request may be error.
 */
public class UserAgeSignalInfo
{
    public enum AGE_SIGNALS_MODE
    {
        DO_NOT_USE,
        USE_PLAY_API;
    }

    /**
     * Result of user age signals check received from {@link AgeSignalClient}.
     */
    private AgeSignalResult signalResult;
    /**
     * Last error from age signals check, if any.
     */
    private Exception lastError;
    /**
     * Mode of using age signals parameterized with {@link AppConfigParam#AGE_SIGNALS_API_CFG}.
     */
    private AGE_SIGNALS_MODE mode = AGE_SIGNALS_MODE.DO_NOT_USE;
    private final Logger logger;

    /**
     * Initializes model object using the app config and immediately requests user age signal
     * information from {@link AgeSignalClient}.
     * <i>For mode other than {@link AGE_SIGNALS_MODE#USE_PLAY_API}, age signals are never requested and
     * {@link #hasAgeSignal()} is false.</i>
     *
     * @param manager client used for requesting age signals, may be null,
     * @param appCfg  APP config used for determining how age signals shall be used,
     * @param logger  application logger for recording errors
     */
    public UserAgeSignalInfo (AgeSignalClient manager, AppConfig appCfg, Logger logger)
    {
        this.logger = logger;
        try
        {
            // The config value is used as an index into AGE_SIGNALS_MODE. Values out of range, or
            // a null config, keep DO_NOT_USE.
            long apiModeOrdinal = appCfg != null
                    ? appCfg.getLong (AppConfigParam.AGE_SIGNALS_API_CFG)
                    : mode.ordinal ();
            if (apiModeOrdinal >= 0 && apiModeOrdinal < AGE_SIGNALS_MODE.values ().length)
            { mode = AGE_SIGNALS_MODE.values ()[(int) apiModeOrdinal]; }
            // The check is asynchronous. hasAgeSignal stays false until the success listener
            // stores a result.
            if (mode == AGE_SIGNALS_MODE.USE_PLAY_API && manager != null)
            {
                manager.check (AgeSignalRequest.builder ().build ())
                    .addOnSuccessListener (result ->
                    {
                        // Success clears the previous error, and failure clears the previous
                        // result, so only the latest outcome is kept.
                        signalResult = result;
                        lastError = null;
                    })
                    .addOnFailureListener (error ->
                    {
                        lastError = error;
                        signalResult = null;
                        if (logger != null) { logger.log ("[UsAgSiIn] chkAgSi, fail, " + error); }
                    });
            }
        }
        catch (Exception e)
        {
            if (logger != null) { logger.log ("[UsAgSiIn] err, " + e); }
        }
    }

    /**
     * Returns true if user age signal information is known and available, otherwise false.
     */
    public boolean hasAgeSignal ()
    {
        // A missing mode, result or status, or any exception, gives false.
        try
        {
            // any user status other than 0 counts as an available signal
            return (mode == AGE_SIGNALS_MODE.USE_PLAY_API) &&
                (signalResult != null && signalResult.getUserStatus () != null) &&
                (signalResult.getUserStatus ().intValue () != 0);
        }
        catch (Exception e)
        {
            if (logger != null) { logger.log ("[UsAgSiIn] shoUsAgSig, " + e); }
            return false;
        }
    }
}
