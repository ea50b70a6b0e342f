package adnetwork;

/**
 * Shared rule for rewarded adapters.
 */
public class RewardedDefaults {
    /** A rewarded ad may be shown once it is loaded. */
    public static boolean isEligible(RewardedAdapter adapter) {
        return adapter.isLoaded();
    }
}
