/*
 * Builds the color picker body from the config given to newInstance. It adds a palette view, a
 * clear button and, when showPalette is set, an opacity seek bar with a percentage label. A
 * palette pick or a seek-bar change applies the chosen opacity, updates the preview and publishes
 * the color. The last published value is kept in selectedColor, so opacity changes are reapplied
 * to it. The preview text is colored as a background span for HIGHLIGHT targets and as a
 * foreground span otherwise.
 */
package com.quanedex.notepat.ui.fragments;

import app.palette.ColorPaletteView;
import app.palette.ColorSelector;
import app.palette.DarkPaletteView;
import app.palette.DefaultPaletteView;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import com.quanedex.notepat.R;
import com.quanedex.notepat.ui.Themes;

/**
 * Shows a palette, a clear button and an optional opacity bar. Picks are passed to getParentFragmentManager().setFragmentResult as
 * "clrRslt", with the target ordinal as "clrTrgt". config must be set through newInstance before
 * onCreateView.
 */
public class ColorPickerFragment extends Fragment {

    /**
     * Read for target, paletteSet, showPalette and selectedColor. It is used from onCreateView
     * onward without null checks.
     */
    private ColorPickerSettings config;
    private TextView previewText;
    private TextView percentLabel;
    private AppCompatSeekBar alphaSeekBar;
    /**
     * The last published color, or the initial one from config. It is null until either exists,
     * and Integer.MIN_VALUE after a clear.
     */
    private Integer selectedColor;

    /**
     * Null values publish nothing. Each publish uses the same request key, so the parent's
     * listener receives every change, including each seek-bar step.
     */
    private void publishResult(Integer value) {
        if (value != null) {
            Bundle result = new Bundle();
            result.putInt("clrRslt", value);
            result.putInt("clrTrgt", config.target.ordinal());
            getParentFragmentManager().setFragmentResult("clrRslt", result);
            selectedColor = value;
        }
    }

    private ColorPaletteView addPaletteView(View rootView, PaletteColorsSet paletteSet) {
        ColorPaletteView paletteView = createPaletteView(paletteSet);
        ViewGroup container = rootView.findViewById(R.id.color_picker_view);
        container.addView(paletteView, new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
        return paletteView;
    }

    /**
     * PASTEL gets a DarkPaletteView, and DEFAULT or any other value gets a DefaultPaletteView.
     */
    private ColorPaletteView createPaletteView(PaletteColorsSet paletteSet) {
        ColorPaletteView result;
        switch (paletteSet) {
            case PASTEL:    result = new DarkPaletteView(requireContext(), null); break;
            case DEFAULT:
            default:
                result = new DefaultPaletteView(requireContext(), null);
        }
        return result;
    }

    /**
     * Scales a 0 to 100 percent value to an alpha byte using integer math. Example: 50 gives
     * 50*255/100 = 127. With a null or "no color" base, only the label and bar move and the base
     * is returned unchanged. setProgress fires the seek-bar listener when the value changes.
     */
    private Integer applyAlphaSelection(int alpha, Integer baseColor) {
        Integer result = baseColor;
        if (config.showPalette) {
            String percent = String.format("%s (%d%%):", getString(R.string.dialog_color_picker_opacity_label), alpha);
            percentLabel.setText(percent);
            alphaSeekBar.setProgress(alpha);
            // Integer.MIN_VALUE marks "no color"
            if (baseColor != null && baseColor != Integer.MIN_VALUE) {
                int alpha255 = (alpha * 255) / 100;
                result = ColorUtils.setAlphaComponent(baseColor, alpha255);
                updatePreview(result);
            }
        }
        return result;
    }

    private void updatePreview(Integer showColor) {
        if (previewText != null) {
            SpannableStringBuilder ssb = SpannableStringBuilder.valueOf(
                    getString(R.string.dialog_color_picker_preview_text));
            if (showColor == Integer.MIN_VALUE) {
                ssb.clearSpans();
            } else {
                // Darkening affects only the preview. The published value is the palette color
                // itself.
                if (config.paletteSet == PaletteColorsSet.PASTEL && Themes.isDarkThemeActive(requireContext())) {
                    showColor = DarkPaletteView.darken(showColor);
                }
                Object spanToAdd = config.target == ColorPickerFragmentDialog.ColorTarget.HIGHLIGHT ?
                        new BackgroundColorSpan(showColor) :
                        new ForegroundColorSpan(showColor);
                ssb.setSpan(spanToAdd, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            previewText.setText(ssb, TextView.BufferType.SPANNABLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.color_picker_view, container, false);

        ColorSelector paletteView = addPaletteView(rootView, config.paletteSet);
        View clearButton = rootView.findViewById(R.id.color_picker_clear_color);
        // Clear resets the preview, resets opacity to 100% and deselects the palette. Integer.MIN_VALUE
        // is published as the result and becomes selectedColor.
        clearButton.setOnClickListener(v -> {
            Integer color = Integer.MIN_VALUE;
            publishResult(color);
            updatePreview(color);
            applyAlphaSelection(100, color);
            paletteView.setSelectedColor(Integer.MIN_VALUE);
        });

        // publishResult gets the opacity-adjusted value returned by applyAlphaSelection, as previewed.
        paletteView.setOnSelectColor(selected -> {
            // Example: seek bar at 40 gives an alpha byte of 40*255/100 = 102 on the picked color.
            int alpha = alphaSeekBar.getProgress();
            Integer color = (Integer) selected;
            updatePreview(color);
            publishResult(applyAlphaSelection(alpha, color));
        });

        previewText = rootView.findViewById(R.id.color_picker_preview_text);
        percentLabel = rootView.findViewById(R.id.color_picker_percent_label);
        alphaSeekBar = rootView.findViewById(R.id.color_picker_alpha);
        if (config.showPalette) {
            alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Before anything is selected, selectedColor is null, so applyAlphaSelection
                    // returns null and publishResult publishes nothing.
                    Integer newAlphAplieied = applyAlphaSelection(progress, ColorPickerFragment.this.selectedColor);
                    publishResult(newAlphAplieied);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

        } else {
            // Without showPalette the opacity controls are hidden, no listener is attached, and
            // applyAlphaSelection leaves colors untouched.
            alphaSeekBar.setVisibility(View.GONE);
            percentLabel.setVisibility(View.GONE);
        }
        // Starts the label and bar at 100% with no color to apply.
        applyAlphaSelection(100, null);

        if (config.selectedColor != null) {
            paletteView.setSelectedColor(config.selectedColor);
            if (config.selectedColor != Integer.MIN_VALUE) {
                updatePreview(config.selectedColor);
                // Converts the stored alpha byte back to a percentage with integer division.
                // Example: 255 gives 100 and 127 gives 49.
                applyAlphaSelection(Color.alpha(config.selectedColor) * 100 / 255, config.selectedColor);
            }
            // Assigned last, so any seek-bar listener calls fired during setup still see null and
            // publish nothing.
            selectedColor = config.selectedColor;
        }

        return rootView;
    }

    /**
     * The only place config is set, so instances must be created through this factory.
     */
    public static ColorPickerFragment newInstance(ColorPickerSettings config) {
        ColorPickerFragment result = new ColorPickerFragment();
        result.setConfig(config);
        return result;
    }

    private void setConfig(ColorPickerSettings config) {
        this.config = config;
    }

    public enum PaletteColorsSet {
        DEFAULT, PASTEL;
    }

}
