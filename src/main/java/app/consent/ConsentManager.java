package app.consent;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.internal.consent_sdk.zza;
import com.google.android.gms.internal.consent_sdk.zzbm;
import com.google.android.gms.internal.consent_sdk.zzbo;
import com.google.android.gms.internal.consent_sdk.zzcs;
import com.google.android.ump.ConsentInformation;

/**
 * Every call fetches its objects from zza.a with the given context; this class keeps no state.
 */
public abstract class ConsentManager {
  /**
   * Reports no error at once when the consent information allows it; otherwise
   * hands the callback to the form loader.
   */
  public static void loadForm(
      Activity activity, ConsentForm.LoadCallback callback) {

    var consentInformation = zza.a(activity).b();
    if (consentInformation.a()) {
      // Null reports success without loading a form.
      callback.onResult(null);
      return;
    }

    zzbo formLoader = zza.a(activity).c();

    zzcs.a();

    // The same callback goes in twice: wrapped in zzbm and as a method reference.
    formLoader.b(new zzbm(activity, callback),
            callback::onResult);
  }

  /** Returns the ConsentInformation instance for consent related APIs. */
  public static ConsentInformation getConsentInformation(Context context) {
    return zza.a(context).b();
  }

  /**
   * Unlike loadForm, there is no early return, so the loader is asked even when loadForm would
   * skip it.
   */
  public static void showForm(
      Activity activity, ConsentForm.LoadCallback callback) {
    zza builder = zza.a(activity);
    zzbo formLoader = builder.c();
    formLoader.e(activity, callback);
  }

    public interface FormCallback {
      void onFormLoaded(ConsentForm consentForm);
    }


    public interface ErrorCallback {
    void onError(FormError error);
  }

}
