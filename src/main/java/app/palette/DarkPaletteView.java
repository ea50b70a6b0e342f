/*
 * Pastel palette that draws darkened variants of its colors while the dark theme is active. It
 * still reports and accepts the original values, and it re-reads the theme on every bitmap
 * rebuild.
 */
package app.palette;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.graphics.ColorUtils;

import com.quanedex.notepat.ui.Themes;

import java.util.HashMap;
import java.util.Map;

public class DarkPaletteView extends ColorPaletteView {
    private boolean isDarkTheme;

    public static int[] DARK_COLORS = {
            0xFFFFADAD,
            0xFFFFD6A5,
            0xFFFDFFB6,
            0xFFCAFFBF,
            0xFF9BF6FF,
            0xFFA0C4FF,
            0xFFBDB2FF,
            0xFFFFC6FF,
            0xFFFFFFFC,
            0xFFD6E6FF,
            0xFFD7F9F8,
            0xFFFFFFEA,
            0xFFFFF0D4,
            0xFFFBE0E0,
            0xFFE5D4EF,
            0xFF809BCE,
            0xFF95B8D1,
            0xFFB8E0D4,
            0xFFD6EADF,
            0xFFEAC4D5,
            0xFF8A508F,
            0xFFBC5090,
            0xFFFF6361,
            0xFFFF8531,
            0xFFFFA600,
            0xFFFFD380
    };

    /**
     * Maps each color to its index; with duplicate colors the last index would be kept.
     */
    public static Map darkIndexMap = buildIndexMap(DARK_COLORS);

    /**
     * Computed once when the class loads, parallel by index to DARK_COLORS.
     */
    public static int [] darkerColors = darkenAll(DARK_COLORS);

    /**
     * Converts to HSL and keeps 20% of the lightness, leaving hue and saturation unchanged. For
     * example, 0xFFFFADAD has lightness about 0.84, which becomes about 0.17.
     */
    public static int darken(final int color){
        // scale the lightness component
        final float amount = 0.2f;
        final float[] hsv = new float[3];
        ColorUtils.colorToHSL(color, hsv);
        hsv[2] *= amount;
        return ColorUtils.HSLToColor(hsv);
    }

    public static int[] darkenAll(final int [] colors){
        final int [] darkColors = new int[colors.length];
        for(int i = 0; i < colors.length; i++){
            darkColors[i] = darken(colors[i]);
        }
        return darkColors;
    }

    public DarkPaletteView(Context context, AttributeSet att) {
        super(context, att, DARK_COLORS);
    }

    private static Map buildIndexMap(final int[] colors){
        final Map indexMap = new HashMap();
        for(int i = 0; i < colors.length; i++){
            indexMap.put(colors[i], i);
        }
        return indexMap;
    }

    @Override
    protected int getColorAt(int i){
        // While dark, touch lookups and getColorPosition compare against these darkened values.
        return isDarkTheme ? darkerColors[i]: DARK_COLORS[i];
    }

    @Override
    protected void updateBitmap() {
        // Must be set before super builds the pixels, since that calls getColorAt.
        isDarkTheme = Themes.isDarkThemeActive(getContext());
        super.updateBitmap();
    }
}
