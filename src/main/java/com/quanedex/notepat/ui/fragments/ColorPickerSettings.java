/*
 * Holds the options handed to the color picker: the color target, the starting color, the palette
 * set and whether the palette is shown, with defaults of Integer.MIN_VALUE, DEFAULT and true.
 */
package com.quanedex.notepat.ui.fragments;

/**
 * A container for {@link ColorPickerFragment} configuration options.
 */
public class ColorPickerSettings {

    public ColorPickerFragmentDialog.ColorTarget target;

    public Integer selectedColor = Integer.MIN_VALUE;

    public ColorPickerFragment.PaletteColorsSet paletteSet = ColorPickerFragment.PaletteColorsSet.DEFAULT;

    public boolean showPalette = true;
}
