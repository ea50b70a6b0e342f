/*
 * Checks whether weak-class biometrics can be used, and runs a BiometricPrompt inside an RxJava
 * Single. isAvailable only asks the BiometricManager for a status. authenticate builds the prompt
 * on each subscription; its success callback completes the Single with true and its error callback
 * fails it. Disposing the subscription cancels the prompt.
 */
package app.security;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.quanedex.notepat.R;

import io.reactivex.Single;

/**
 * Unlock with the device's biometrics (androidx.biometric).
 */
public class BiometricAuth {

    public boolean isAvailable(Context context) {
        // True only for BIOMETRIC_SUCCESS; every other status, such as no hardware or nothing
        // enrolled, gives false.
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Emits true when the user is recognised; an error or a cancelled prompt ends with an error.
     * The activity must be a FragmentActivity.
     */
    public Single<Boolean> authenticate(Activity activity, boolean needConfirm) {
        return Single.create(emitter -> {
            // If the activity is not a FragmentActivity, the cast throws here, and Single.create
            // turns that into an error of the Single. The callbacks run on the main thread.
            BiometricPrompt prompt = new BiometricPrompt((FragmentActivity) activity,
                    ContextCompat.getMainExecutor(activity),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                            emitter.onSuccess(true);
                        }

                        @Override
                        public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                            // tryOnError does nothing once the Single has already succeeded or
                            // been disposed, so an error that arrives after a cancel is dropped
                            // instead of thrown.
                            emitter.tryOnError(new IllegalStateException("biometric error " + errorCode + ": " + errString));
                        }
                    });
            BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(activity.getString(R.string.biometric_prompt_title))
                    .setNegativeButtonText(activity.getString(R.string.cancel))
                    .setConfirmationRequired(needConfirm)
                    .build();
            // Registered before authenticate, so disposing while the prompt is showing closes it.
            emitter.setCancellable(prompt::cancelAuthentication);
            prompt.authenticate(info);
        });
    }
}
