/*
 * Shows a password entry screen whose text goes to PasswordViewModel on every edit; when the
 * model's password-set state becomes true, the host activity is finished. Pressing Enter while
 * that state is false shows an error label, and other keys hide it. A reset button sends a reset
 * email behind a progress dialog, and a support button sends a support email. On first use it asks
 * whether to enable biometric unlock; when enabled and available, a successful check calls
 * viewModel.savePassword. onCreate, onCreateView and onActivityCreated must run in that order,
 * since each uses fields set by the one before.
 */
package app.password;

import app.core.AppComponents;
import logging.Logger2;
import net.HttpResponse2;
import app.security.BiometricAuth;
import app.support.AppUtils;
import app.support.SupportMailer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.quanedex.notepat.R;
import com.quanedex.notepat.ui.fragments.CustomDialogFragment;
import com.quanedex.notepat.ui.fragments.ProgressBarDialogFragment;
import com.quanedex.notepat.ui.password.PasswordSettingsFragment;

public class PasswordFragment extends Fragment {

    /**
     * Assigned only in onActivityCreated; the text watcher, the Enter handler and the biometric
     * success path all dereference it, so they rely on that method having run.
     */
    private PasswordViewModel viewModel;
    private EditText passwordInput;
    private View errorView;
    private BiometricAuth biometricHelper;
    /**
     * Log lines written here record only the length of the input, never its text.
     */
    private Logger2 logger;

    public static PasswordFragment newInstance() {
        return new PasswordFragment();
    }

    // Looks up the biometric helper and the logger.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        biometricHelper = AppComponents.getInstance(requireContext()).getBiometricAuth();
        logger = AppComponents.getInstance(requireContext()).getLogger();
    }

    // Wires the input to the view model and starts the biometric check.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The watcher calls viewModel.checkPassword, but viewModel is assigned just below, so no
        // text change may reach the watcher before that assignment.
        passwordInput.addTextChangedListener(new PasswordTextWatcher());
        passwordInput.requestFocus();
        AppUtils.showKeyboard(requireContext(), passwordInput);

        viewModel = new ViewModelProvider(this).get(PasswordViewModel.class);
        // Observed with the view's lifecycle owner, so updates stop once the view is destroyed; a
        // true value finishes the host activity.
        viewModel.getPasswordSetState().observe(getViewLifecycleOwner(), isSet -> {
            if (isSet) {
                closeActivity();
            }
        });

        // Runs last because the biometric success path calls viewModel.savePassword, which needs
        // the view model assigned above.
        checkBiometricSetup();
    }

    // Inflates the layout and restores the masking state of the input.
    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_password, container, false);
        passwordInput = view.findViewById(R.id.f_password_input);
        errorView = view.findViewById(R.id.f_password_error_label);

        // A stored true, and also a missing preference, shows the password in plain text and checks
        // the box; the checkbox listener must keep the same mapping when the box changes.
        final boolean showPassword = AppUtils.PrefUtils.getPrefBoolean(getContext(), getString(R.string.pref_showPassword), true);
        passwordInput.setInputType(showPassword ? InputType.TYPE_CLASS_TEXT :
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        CheckBox checkboxShowPassword = view.findViewById(R.id.f_password_checkbox_showPassword);
        checkboxShowPassword.setChecked(showPassword);

        setupListeners(view);
        return view;
    }

    private void setupListeners(View view) {
        CheckBox checkBox = view.findViewById(R.id.f_password_checkbox_showPassword);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            passwordInput.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT :
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Storing every toggle lets the next onCreateView restore the same choice.
            AppUtils.PrefUtils.putPrefBoolean(getContext(), getString(R.string.pref_showPassword), isChecked);
        });

        passwordInput.setOnKeyListener((v, keyCode, event) -> {
            // Only the key-up half of Enter is judged, so one press is handled once; the error
            // shows only when the model reports false, and a null state (not yet known) falls
            // through unhandled.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                final Boolean isPasswordSet = viewModel.getPasswordSetState().getValue();
                if (isPasswordSet != null && !isPasswordSet) {
                    errorView.setVisibility(View.VISIBLE);
                    logger.log("[PaFr] entr, inpFldLen:" + passwordInput.getText().toString().length());
                    // Returning true consumes the key-up, so the field does not process it
                    // further.
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                //NOOP, error label keeps its visibility
            } else {
                // INVISIBLE keeps the label's layout space, so hiding it does not shift the
                // screen.
                errorView.setVisibility(View.INVISIBLE);
            }
            return false;
        });

        Button resetButton = view.findViewById(R.id.reset_password_button);
        resetButton.setOnClickListener(v -> {
            if (AppUtils.isFeatureEnabled(requireContext())) {
                if (getActivity() instanceof AppCompatActivity) {
                    // Disabled while a request runs, so repeated taps cannot start several sends;
                    // verifyRemotely runs the callback on its early returns and on success or
                    // error, which re-enables it.
                    resetButton.setClickable(false);
                    logger.log("[PaFr] rst, inpFldLen:" + passwordInput.getText().toString().length());
                    verifyRemotely(() -> resetButton.setClickable(true));
                }
            } else {
                showMessage(R.string.message_featureNotEnabled);
            }
        });

        Button supportButton = view.findViewById(R.id.f_password_support_button);
        supportButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                logger.log("[PaFr] sprt, inpFldLen:" + passwordInput.getText().toString().length());
                SupportMailer.sendSupportEmail(getActivity(), true, true);
            }
        });
    }

    /**
     * Checks first that an account email exists, then that the sender still allows a reset email,
     * showing a specific message and running callback at the first failed check. Otherwise it
     * wraps the send in a progress dialog and reports the outcome through createCallback or the
     * error handler, both of which run callback.
     */
    private void verifyRemotely(Runnable callback) {
        PasswordResetEmailSender emailSender = new PasswordResetEmailSender(getContext());
        if (!emailSender.hasAccountEmail()) {
            showMessage(R.string.message_accountNotConfigured);
            callback.run();
            return;
        }
        if (!emailSender.canSendResetEmail()) {
            showMessage(R.string.message_passwordRecoveryLimit);
            callback.run();
            return;
        }

        final FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ProgressBarDialogFragment.show((AppCompatActivity) activity, emailSender.sendResetEmail().toObservable(), "")
                    .subscribe(createCallback(callback, emailSender), e -> {
                        // The activity may have been destroyed while the request ran; the message
                        // is then skipped, but callback still runs.
                        if (getActivity() != null && !getActivity().isDestroyed()) {
                            showMessage(R.string.message_accountVerificationFailed);
                        }
                        callback.run();
                    });
        }
    }

    private void showMessage(int message) {
        showDialog(getString(message));
    }

    private void showDialog(String message) {
        // The empty listener means the button the user pressed is ignored.
        CustomDialogFragment.showMessageWithDefaults((AppCompatActivity) getActivity(), message, CustomDialogFragment.ButtonConfig.OK, selected -> {});
    }

    private void closeActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * The chosen button's value, cast to Boolean, is stored under pref_biometric, and commit
     * writes it synchronously. Once stored, checkBiometricSetup stops asking. Choosing to enable
     * does not start authentication now.
     */
    private void askEnableBiometric(SharedPreferences prefs) {
        final AppCompatActivity activity = (AppCompatActivity) requireActivity();
        CustomDialogFragment.showMessage(activity, getString(R.string.message_enableBiometric),
                CustomDialogFragment.ButtonConfig.OK_CANCEL,
                R.string.message_fingerprintGroup, R.string.message_fingerprintGroup_2, selected -> {
                    prefs.edit().putBoolean(getString(R.string.pref_biometric), (Boolean)selected).commit();
                });
    }

    /**
     * Three cases: if the key is missing, ask the user; if it is stored as true and biometrics are
     * available, authenticate; otherwise do nothing.
     */
    private void checkBiometricSetup() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        if (prefs.contains(getString(R.string.pref_biometric))) {
            boolean enabled = prefs.getBoolean(getString(R.string.pref_biometric), PasswordSettingsFragment.promptEnabled);
            if (enabled && biometricHelper.isAvailable(requireContext())) {
                startBiometricAuth();
            }
        } else {
            askEnableBiometric(prefs);
        }
    }

    /**
     * Only code 200 counts as success and shows the sent-to message with the account email. Any
     * other code, for example 429, shows the server's message, or the generic verification-failure
     * text when that message is null or empty.
     */
    private io.reactivex.functions.Consumer<Object> createCallback(Runnable actionCallback, PasswordResetEmailSender sender) {
        return result -> {
            final HttpResponse2 response = (HttpResponse2)result;
            if (getActivity() != null && !getActivity().isDestroyed()) {
                boolean isSuccess = response.code == 200;
                String message = isSuccess ? String.format(getString(R.string.message_email_sent), sender.getAccountEmail()) : TextUtils.isEmpty(response.message) ? getString(R.string.message_accountVerificationFailed) : response.message;
                showDialog(message);
            }
            // Runs even when the activity is gone, so the caller's cleanup, such as re-enabling
            // the reset button, still happens.
            actionCallback.run();
        };
    }

    /**
     * Only afterTextChanged acts, passing the whole current text, so each edit triggers exactly
     * one check.
     */
    private class PasswordTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            viewModel.checkPassword(s.toString());
        }
    }

    /**
     * Dims the toolbar while the prompt is up and restores it on either outcome. needConfirm is
     * true only when the launching intent carries the bioNeedConfirm extra, whatever its value.
     */
    private void startBiometricAuth() {
        Toolbar toolbar = requireActivity().findViewById(R.id.toolbar);
        toolbar.setAlpha(0.25f);
        Intent i = requireActivity().getIntent();
        boolean needConfirm = i != null && i.hasExtra("bioNeedConfirm");
        biometricHelper.authenticate(requireActivity(), needConfirm)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            toolbar.setAlpha(1f);
                            if (result) {
                                // A false result only restores the toolbar; the password is saved
                                // only after a successful check.
                                viewModel.savePassword();
                            }
                        },
                        error -> {
                            toolbar.setAlpha(1f);
                            // Errors are only logged; the password field stays available for
                            // manual entry.
                            logger.log("[PaFr] err, " + error);
                        });
    }
}
