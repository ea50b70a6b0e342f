/*
 * Shows an alert dialog that hosts a color picker child fragment and passes the picked color up to
 * the parent fragment manager when OK is pressed. newInstance keeps the settings in a plain field.
 * onCreate registers a child result listener that records the picked color. onCreateDialog builds
 * the dialog around an empty container, and the show listener adds the picker into that container.
 * OK posts a bundle with the color and the target ordinal under "clrRslt" only if a color was
 * picked; Cancel posts nothing.
 */
package com.quanedex.notepat.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.DialogFragment;

import com.quanedex.notepat.R;

public class ColorPickerFragmentDialog extends DialogFragment {

    public enum ColorTarget {
        HIGHLIGHT, TEXT_COLOR;
    }

    private Integer pickedColor;
    private ColorPickerSettings params;

    /**
     * Convenience overload: it wraps the color and target in a ColorPickerSettings that uses the
     * DEFAULT palette set.
     */
    public static ColorPickerFragmentDialog newInstance(int selectedColor, ColorTarget target) {
        ColorPickerSettings params = new ColorPickerSettings();
        params.selectedColor = selectedColor;
        params.target = target;
        params.paletteSet = ColorPickerFragment.PaletteColorsSet.DEFAULT;
        return newInstance(params);
    }

    public static ColorPickerFragmentDialog newInstance(ColorPickerSettings params) {
        ColorPickerFragmentDialog fragment = new ColorPickerFragmentDialog();
        fragment.setParams(params);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the fragment was recreated, and params is set only by
        // newInstance, so nothing would restore it. The restored dialog dismisses itself instead
        // of being rebuilt.
        if (savedInstanceState != null) {
            dismiss();
        } else {
            final ColorPickerFragmentDialog dialog = this;
            // Any result posted under "clrRslt" to this fragment's child manager, such as one from
            // the picker added in onCreateDialog, overwrites pickedColor, so the latest pick wins.
            getChildFragmentManager().setFragmentResultListener("clrRslt", this, (requestKey, result) ->
                dialog.pickedColor = result.getInt("clrRslt")
            );
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        final ColorPickerFragmentDialog dialog = this;
        builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
            // pickedColor stays null until a child result arrives, so pressing OK before any pick
            // behaves like Cancel and posts no result.
            if (dialog.pickedColor != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("clrRslt", dialog.pickedColor);
                // The target travels as its ordinal, which follows declaration order (HIGHLIGHT is
                // 0, TEXT_COLOR is 1), so reordering ColorTarget changes what receivers decode.
                bundle.putInt("clrTrgt", dialog.params.target.ordinal());
                dialog.getParentFragmentManager().setFragmentResult("clrRslt", bundle);
            }
        }).setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
            // nothing to do
        });

        LinearLayoutCompat layout = new LinearLayoutCompat(requireContext());
        // The show listener finds this container by its id and adds the picker fragment into it.
        layout.setId(R.id.pickerContainerId);
        builder.setView(layout);

        // Create the AlertDialog
        Dialog dialogInstance = builder.create();
        dialogInstance.setOnShowListener((dialogInterface) -> {
            // the picker fragment is added once, when the dialog is first shown
            if (dialog.getChildFragmentManager().findFragmentById(R.id.pickerContainerId) == null) {
                // The picker receives the same settings object, including the initially selected
                // color and the palette set.
                ColorPickerFragment cpFragment = ColorPickerFragment.newInstance(params);
                dialog.getChildFragmentManager().beginTransaction().add(R.id.pickerContainerId, cpFragment, null).commit();
            }
        });
        return dialogInstance;
    }

    private void setParams(ColorPickerSettings params) {
        this.params = params;
    }
}
