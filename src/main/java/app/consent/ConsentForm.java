/*
 * Loads a consent form for an activity and reports the outcome through a callback.
 */
package app.consent;

import android.app.Activity;

public interface ConsentForm{

  void load(Activity activity, LoadCallback callback);

  interface LoadCallback {
    void onResult(FormError error);
  }
}
