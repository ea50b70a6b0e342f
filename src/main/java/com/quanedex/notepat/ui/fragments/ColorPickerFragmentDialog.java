package com.quanedex.notepat.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.DialogFragment;

import com.quanedex.notepat.R;

/**
 * Hosts a ColorPickerFragment and passes the picked color on under "clrRslt" only when the
 * positive button is pressed.
 */
public class ColorPickerFragmentDialog extends DialogFragment {

    public enum ColorTarget {
        HIGHLIGHT, TEXT_COLOR;
    }

    /**
     * Boxed, so null means nothing has been picked yet, and the positive button then sends no
     * result.
     */
    private Integer pickedColor;
    private ColorPickerSettings params;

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
    public void K0(Bundle savedInstanceState) {
        super.K0(savedInstanceState);
        if (savedInstanceState != null) {
            m2();
        } else {
            final ColorPickerFragmentDialog dialog = this;
            C().n1("clrRslt", this, (requestKey, result) ->
                dialog.pickedColor = result.getInt("clrRslt")
            );
        }
    }

    @Override
    public Dialog q2(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(M1());
        final ColorPickerFragmentDialog dialog = this;
        builder.m(2131820865, (dialogInterface, i) -> {
            if (dialog.pickedColor != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("clrRslt", dialog.pickedColor);
                // The target is sent as its ordinal, so receivers map it back through
                // ColorTarget.values(), and reordering the enum changes what a sent value means.
                bundle.putInt("clrTrgt", dialog.params.target.ordinal());
                dialog.T().m1("clrRslt", bundle);
            }
        }).i(2131820607, (dialogInterface, i) -> {
            // nothing to do
        });

        LinearLayoutCompat layout = new LinearLayoutCompat(M1());
        builder.t(layout);

        // Create the AlertDialog
        Dialog dialogInstance = builder.a();
        // A new picker fragment is added on every show event, not once per dialog.
        dialogInstance.setOnShowListener((dialogInterface) -> {
            // the picker fragment is added once the dialog is shown
            ColorPickerFragment cpFragment = ColorPickerFragment.newInstance(params);
            dialog.C().q().b(R.id.pickerContainerId, cpFragment, null).h();
        });
        return dialogInstance;
    }

    private void setParams(ColorPickerSettings params) {
        this.params = params;
    }
}
