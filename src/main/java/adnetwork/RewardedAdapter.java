package adnetwork;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * A rewarded ad of one network.
 */
public interface RewardedAdapter {
    boolean isLoaded();

    /** True when show may be called now; see RewardedDefaults. */
    boolean isEligible();

    Completable load(Context context);

    /** Emits true when the reward was earned. */
    Single<Boolean> show(AppCompatActivity activity);

    boolean isRewarded();
}
