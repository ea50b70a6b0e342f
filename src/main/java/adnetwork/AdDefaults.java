package adnetwork;

/**
 * Shared rule for interstitial adapters.
 */
public class AdDefaults {
    /** An interstitial may be shown once it is loaded. */
    public static boolean isEligible(InterstitialAdapter adapter) {
        return adapter.isLoaded();
    }
}
