/*
 * Palette of eleven basic colors followed by 53 fully saturated hues, 64 entries in total, which
 * the base class lays out as an 8x8 grid.
 */
package app.palette;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import java.util.Arrays;

public class DefaultPaletteView extends ColorPaletteView {

    public static final int [] basicColors = {
            Color.BLACK,
            Color.DKGRAY,
            Color.GRAY,
            Color.LTGRAY,
            Color.WHITE,
            Color.RED,
            Color.GREEN,
            Color.BLUE,
            Color.YELLOW,
            Color.CYAN,
            Color.MAGENTA
    };

    public DefaultPaletteView(Context context, AttributeSet att) {
        super(context, att, getSelectableColors());
    }

    public static int[] getSelectableColors(){
        final int [] colorWheel = generateHues(53);
        // Copies the basic colors into a longer array, then appends the hues after them.
        final int [] colors = Arrays.copyOf(basicColors, basicColors.length + colorWheel.length);
        System.arraycopy(colorWheel, 0, colors, basicColors.length, colorWheel.length);
        return colors;
    }

    /**
     * Hues are spaced 360/count degrees apart at full saturation and value; with 53 the step is
     * about 6.79. Hue 0 is pure red, equal to Color.RED, so lookups by value resolve to the
     * earlier basic entry.
     */
    static int[] generateHues(int count) {
        final double step = 360 / (1.0d * count);
        final int [] colorWheel = new int[count];
        for(int i = 0; i < count; i++){
            final float[] hsv = { (float) (i * step), 1.0f, 1.0f};
            final int color = Color.HSVToColor(hsv);
            colorWheel[i] = color;
        }
        return colorWheel;
    }
}
