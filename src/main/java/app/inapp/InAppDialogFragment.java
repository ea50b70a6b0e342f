/*
 * Shows one in-app message as a dialog the user cannot cancel. onCreate restores the message id
 * and looks the message up in the cached messages of the activity-scoped NotesViewModel;
 * onCreateDialog then builds the title, the body or a web view, the buttons and a back-key handler
 * from that message. A button click records a read or a block through the view model. Only after
 * that succeeds does it log an analytics event on the main thread and run the button's action. The
 * id is saved under "id" so a recreated fragment finds the same message.
 */
package app.inapp;

import app.core.AppComponents;
import logging.Logger2;
import app.notes.list.NotesViewModel;
import io.reactivex.android.schedulers.AndroidSchedulers;

import com.quanedex.notepat.R;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.Locale;

public class InAppDialogFragment extends DialogFragment {

    private FirebaseAnalytics analytics;
    private NotesViewModel viewModel;
    /**
     * Null when the no-argument constructor was used and no saved bundle carried an id; the lookup
     * and the save below skip in that case.
     */
    private String messageId;

    private Logger2 logger;
    /**
     * Stays null when the id is missing or not in the cache; onCreateDialog then builds a dialog
     * with no title, body or buttons.
     */
    private InAppMessageEntry message;

    public String getMessageId() {
        return this.messageId;
    }

    public InAppDialogFragment(String messageId) {
        super();
        this.messageId = messageId;
    }

    /**
     * The framework uses this constructor when it recreates the fragment; the id then comes from
     * the saved bundle in onCreate.
     */
    public InAppDialogFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey("id")) {
            this.messageId = savedInstanceState.getString("id");
        }

        this.viewModel = new ViewModelProvider(this.requireActivity()).get(NotesViewModel.class);
        var messages = this.viewModel.getInAppMessages();
        var id = this.getMessageId();
        // A missing or unknown id leaves message null instead of throwing.
        if (id != null && messages.containsKey(this.getMessageId())) {
            this.message = (InAppMessageEntry) messages.get(this.getMessageId());
        }

        this.analytics = FirebaseAnalytics.getInstance(this.requireContext());
        this.logger = AppComponents.getInstance(this.requireContext()).getDataCache();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.getMessageId() != null) {
            outState.putString("id", this.getMessageId());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        var builder = new AlertDialog.Builder(this.requireActivity());

        if (this.message != null) {
            builder.setTitle(this.message.getTitle());
            addContent(builder);
            var contents = this.message.getContents();
            var locale = this.getResources().getConfiguration().locale;
            addButtons(builder, contents, locale);

            addOkButton(builder, contents, locale);
        }

        setKeyHandler(builder);

        var dialog = builder.create();
        // With both flags off, the user must press a button to leave; the back key is handled
        // separately by setKeyHandler.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * The first content entry is the OK button. Its localized text labels the positive button, or
     * the default OK string is used when that text is empty.
     */
    private void addOkButton(AlertDialog.Builder builder, List<MessageContent> contents, Locale locale) {
        if (contents.size() > 0) {
            var ok = contents.get(0);
            var okMessage = TextUtils.isEmpty(ok.getLocalizedText(locale)) ?
                    this.getString(R.string.dialog_inapp_ok) : ok.getLocalizedText(locale);
            builder.setPositiveButton(okMessage, (dialog, which) -> {
                var host = this.requireActivity();
                if (this.getMessageId() != null) {
                    // The action runs only after the read is recorded; if recording fails, only
                    // the error is logged and the action is skipped.
                    this.viewModel.recordInAppAction(this.getMessageId())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(() -> {
                                // Index 1 marks the OK button in the analytics id; for example,
                                // message "m7" logs "m7_1".
                                this.logButtonClick(1);
                                var action = ok.getAction();

                                // The activity is taken at the click: the dialog's dismissal
                                // detaches this fragment before this callback runs.
                                if (action != null) {
                                    action.execute(host, this.logger);
                                } else {
                                    this.logger.log("[InApMeDi] seOkBu, err?, action=" +
                                            action + " getAct=" + this.getActivity());
                                }

                            }, error -> {
                                this.logger.log("[InApMeDi] seOkBu " + error);
                            });
                }
            });
        }
    }

    /**
     * Without a target URL, the plain body becomes the dialog message. With one, a WebView with
     * JavaScript on loads that URL and replaces the body as the dialog's custom view.
     */
    private void addContent(AlertDialog.Builder builder) {
        if (this.message != null) {
            var targetUrl = this.message.getTargetUrl();
            if (targetUrl == null) {
                builder.setMessage(this.message.getBody());
            } else {
                var view = new WebView(this.requireActivity());
                view.getSettings().setJavaScriptEnabled(true);
                view.loadUrl(this.message.getTargetUrl());
                builder.setView(view);
            }
        }
    }

    /**
     * The negative button is chosen by the message's enabled flag. When the flag is set, a hide
     * button blocks the message. Otherwise the second content entry, if it exists and has
     * non-empty localized text, becomes a cancel button with its own action.
     */
    private void addButtons(AlertDialog.Builder builder,
                            List<MessageContent> contents,
                            Locale locale) {
        if (this.message != null) {
            if (this.message.isEnabled()) {
                builder.setNegativeButton(R.string.dialog_inapp_hide, (dialog, which) -> {
                    if (this.getMessageId() != null) {
                        this.viewModel.dismissMessage(this.getMessageId())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(() -> {
                                    // Index 2 marks the hide button.
                                    this.logButtonClick(2);
                                }, error -> {
                                    this.logger.log("[InApMeDi] seCaBu " + error);
                                });
                    }
                });
            } else {
                // A list with 0 or 1 entries gets no cancel button, so a single-button message
                // shows only OK.
                var cancel = contents.size() > 1 ? contents.get(1) : null;
                if (cancel != null && !TextUtils.isEmpty(cancel.getLocalizedText(locale))) {
                    builder.setNegativeButton(cancel.getLocalizedText(locale), (dialog, which) -> {
                        var host = this.requireActivity();
                        this.viewModel.recordInAppAction(this.getMessageId())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(() -> {
                                    // Index 3 marks the cancel button.
                                    this.logButtonClick(3);
                                    var action = cancel.getAction();

                                    if (action != null) {
                                        action.execute(host, this.logger);
                                    } else {
                                        this.logger.log("[InApMeDi] seCaBu, err?, action=" +
                                                action + " getAct=" + this.getActivity());
                                    }
                                }, error -> {
                                    this.logger.log("[InApMeDi] seOkBu " + error);
                                });
                    });
                }
            }
        }
    }

    /**
     * Logs the event "msg_clkd" with "<id>_<index>". Any exception is caught and logged, so a
     * failed log never reaches the click subscriber.
     */
    private void logButtonClick(int buttonIndex) {
        try {
            if (!TextUtils.isEmpty(this.getMessageId())) {
                var buttonBundle = new Bundle();
                var msgId = this.getMessageId() + "_" + buttonIndex;
                buttonBundle.putString("msg_id_btn", msgId);
                this.analytics.logEvent("msg_clkd",
                        buttonBundle);
                this.logger.log("[InApMeDi] lgBtCl " + msgId);
            }
        } catch (Exception ex) {
            this.logger.log("[InApMeDi] lgBtCl " + ex);
        }
    }

    private void setKeyHandler(AlertDialog.Builder builder) {
        builder.setOnKeyListener((dialog, keyCode, event) -> {
            // Consumes the back key; finishes the activity only when the message has no buttons
            if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
                // With no contents there are no buttons and the dialog cannot be cancelled, so
                // finishing the host is the only way out. Only ACTION_UP is acted on, so one press
                // acts once.
                if (this.message != null && this.message.getContents().isEmpty()) {
                    this.requireActivity().finish();
                }
                return true;
            } else {
                return false;
            }
        });
    }
}
