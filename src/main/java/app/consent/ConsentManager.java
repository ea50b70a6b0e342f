package app.consent;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Every call goes to UserMessagingPlatform with the given context; this class keeps no state.
 */
public abstract class ConsentManager {
  /**
   * Reports no error at once when the consent information allows it; otherwise
   * hands the callback to the form loader.
   */
  public static void loadForm(
      Activity activity, ConsentForm.LoadCallback callback) {

    var consentInformation = UserMessagingPlatform.getConsentInformation(activity);
    if (consentInformation.canRequestAds()) {
      // Null reports success without loading a form.
      callback.onResult(null);
      return;
    }

    UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, error -> callback.onResult(toFormError(error)));
  }

  /** Returns the ConsentInformation instance for consent related APIs. */
  public static ConsentInformation getConsentInformation(Context context) {
    return UserMessagingPlatform.getConsentInformation(context);
  }

  /**
   * Unlike loadForm, there is no early return, so the loader is asked even when loadForm would
   * skip it.
   */
  public static void showForm(
      Activity activity, ConsentForm.LoadCallback callback) {
    UserMessagingPlatform.showPrivacyOptionsForm(activity, error -> callback.onResult(toFormError(error)));
  }

  private static FormError toFormError(com.google.android.ump.FormError error) {
    return error == null ? null : new FormError(error.getErrorCode(), error.getMessage());
  }

    public interface FormCallback {
      void onFormLoaded(ConsentForm consentForm);
    }


    public interface ErrorCallback {
    void onError(FormError error);
  }

}
