/*
 * Lets the user pick a text size on a seek bar with a live preview. On OK the choice is posted to
 * the parent fragment manager under the "txtSize" result key. newInstance stores the current and
 * original sizes in plain fields, not in arguments, and an instance restored from saved state
 * dismisses itself in onCreate. onCreateDialog wires the seek bar, a reset button that returns to
 * the original size, and the OK button that builds the result.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.quanedex.notepat.R;

public class FontSizeDialog extends DialogFragment {
    /**
     * This is the starting seek position; it stays 18 unless setSizes supplies another value.
     */
    private int currentSize = 18;
    private int originalSize;

    public static FontSizeDialog newInstance(int currentSize, int originSize) {
        FontSizeDialog fragment = new FontSizeDialog();
        fragment.setSizes(currentSize, originSize);
        return fragment;
    }

    private void updatePreview(TextView target, int size) {
        String defaultText = getString(R.string.settings_font_size) + " " + size;
        SpannableString spannableString = new SpannableString(defaultText);
        // The true flag makes the size count in density-independent pixels, so the preview text is
        // drawn at the chosen size.
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(size, true);
        spannableString.setSpan(sizeSpan, 0, spannableString.length(), 0);
        target.setText(spannableString);
    }

    public void setSizes(int currentSize, int originSize) {
        this.originalSize = originSize;
        // A current size of -1 falls back to the original. For example, setSizes(-1, 16) starts at
        // 16 and setSizes(20, 16) starts at 20.
        this.currentSize = currentSize == -1 ? originSize : currentSize;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance is dismissed instead of being shown with the default sizes.
        if(savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        LayoutInflater inflater = getLayoutInflater();
        View contentView = inflater.inflate(R.layout.fragment_dialog_text_size, null);
        builder.setView(contentView);

        TextView preview = (TextView) contentView.findViewById(R.id.fontSizePreexample);
        SeekBar seek = (SeekBar) contentView.findViewById(R.id.fontSizeSeekBar);

        // setMin is only available from API 26; on older devices the bar can go down to 0.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            seek.setMin(6);
        }
        // Progress is set before the maximum of 64 is applied, and applying the maximum clamps a
        // larger progress down, so 80 ends up as 64.
        seek.setProgress(currentSize);
        seek.setMax(64);
        updatePreview(preview, currentSize);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updatePreview(preview, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        Button resetButton = contentView.findViewById(R.id.fontSizeResetButton);
        // With an original size of 16 the label ends in " (16)".
        resetButton.setText(String.format("%s (%d)", getString(R.string.generic_reset), originalSize));
        resetButton.setOnClickListener(v -> seek.setProgress(originalSize));

        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            Bundle results = new Bundle();
            // The size is put in the bundle only when it differs from the starting size, so an
            // unchanged size posts an empty bundle; the result is posted either way.
            int steppedProgress = seek.getProgress();
            if(currentSize != steppedProgress) {
                results.putInt("txtSize", steppedProgress);
            }
            getParentFragmentManager().setFragmentResult("txtSize", results);
        });

        // Cancel posts no fragment result at all.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
        });
        Dialog dialog = builder.create();

        dialog.setOnShowListener(dialog1 -> {
        });

        return dialog;
    }
}
