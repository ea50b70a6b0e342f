/*
 * Rewarded-ad adapter whose load clears both of its flags, sleeps 100 ms, and then sets loaded
 * unless failLoad is on. show fails when failShow is set and yields false at once when
 * alreadyShown is set. Otherwise it shows an OK message and, when that message is closed, sets
 * rewarded and reports true.
 */
package solrolin;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.quanedex.notepat.ads.AdNetworkException;
import com.quanedex.notepat.ui.fragments.CustomDialogFragment;

import adnetwork.RewardedAdapter;
import adnetwork.RewardedDefaults;

import io.reactivex.Completable;
import io.reactivex.Single;

public class DummyRewardedAdapter implements RewardedAdapter {

    private final DummyAdConfig config;
    private boolean rewarded;
    private boolean loaded = false;

    DummyRewardedAdapter(DummyAdConfig config) {
        this.config = config;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public boolean isEligible() {
        return RewardedDefaults.isEligible(this);
    }

    @Override
    public Completable load(Context context) {
        return Completable.fromAction(() -> {
            // Both flags are cleared first, so a failed reload leaves isLoaded and isRewarded
            // false.
            loaded = false;
            rewarded = false;
            Thread.sleep(100);
            if (config.failLoad) {
                throw new AdNetworkException("Dummy load exception", 3);
            }
            loaded = true;
        });

    }

    @Override
    public boolean isRewarded() {
        return rewarded;
    }

    @Override
    public Single<Boolean> show(AppCompatActivity activity) {
        // failShow is checked first, so it takes precedence over alreadyShown; both flags are read
        // when show is called.
        if (config.failShow) {
            return Single.error(new AdNetworkException("Dummy show failed", 3));
        }
        if (config.alreadyShown) {
            // A false result leaves the rewarded flag unchanged.
            return Single.just(Boolean.FALSE);
        }
        return Single.create(emitter -> {
            CustomDialogFragment.showMessageWithDefaults(activity, "Dummy video ad shown", CustomDialogFragment.ButtonConfig.OK, result -> {
                // rewarded is set before onSuccess, so an observer that reads isRewarded in its
                // handler sees true.
                rewarded = true;
                emitter.onSuccess(Boolean.TRUE);
            });
        });
    }
}
