package solrolin;

/**
 * Configuration object for the dummy ad network.
 */
public class DummyAdConfig {
    /** Consent state the consent manager starts with. */
    public int initialState = 0;
    public boolean consentKnown;
    public boolean consentDenied;
    /**
     * Defaults from DummyInterstitialAdapter: 100 ms load, 1000 ms show.
     */
    public long loadDelay = DummyInterstitialAdapter.defaultLoadDelay;
    public long showDelay = DummyInterstitialAdapter.defaultShowDelay;
    public boolean alreadyShown;
    public boolean failLoad;
    public boolean failShow;
    /**
     * DummyConsentManager uses loadError to fail the consent dialog and showError to fail
     * requestConsent.
     */
    public Throwable loadError;
    public Throwable showError;
    public boolean consentRequired = true;
}
