/*
 * Color helpers built on Android and Material attribute resolution. They scale a color's alpha,
 * resolve theme attributes to colors with or without a fallback, test lightness, and composite one
 * color over another.
 */
package app.theme2;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import com.google.android.material.resources.MaterialAttributes;

public abstract class ColorUtils {

    public static int withAlpha(int inputColor, int alpha) {
        int outputColor = inputColor;
        int xAlpha = Color.alpha(outputColor);
        // Scales the existing alpha rather than replacing it. With an existing alpha of 128, an
        // alpha of 255 keeps 128, while an alpha of 128 gives 128*128/255 = 64 after integer
        // division.
        int newAlpha = (xAlpha * alpha) / 255;
        outputColor = androidx.core.graphics.ColorUtils.setAlphaComponent(outputColor, newAlpha);
        return outputColor;
    }

    public static int resolveColor(Context context, int key, int fallback) {
        TypedValue typedValue = MaterialAttributes.resolve(context, key);
        // If the theme lacks the attribute, the fallback is returned; otherwise typedValue.data is
        // returned as the color without checking its type.
        return (typedValue == null) ? fallback : typedValue.data;
    }

    public static int getColor(Context context, int key, String errorMessage) {
        return MaterialAttributes.resolveOrThrow(context, key, errorMessage);
    }

    public static int getColor(View view, int key) {
        return MaterialAttributes.resolveOrThrow(view, key);
    }

    public static int resolveColor(View view, int key, int fallback) {
        return resolveColor(view.getContext(), key, fallback);
    }

    public static boolean isLight(int color) {
        // Zero, which is fully transparent black, counts as not light; any other color counts as
        // light when its luminance is above 0.5.
        return color != 0 && androidx.core.graphics.ColorUtils.calculateLuminance(color) > 0.5d;
    }

    public static int blendColor(int fgColor, int bgColor) {
        return androidx.core.graphics.ColorUtils.compositeColors(bgColor, fgColor);
    }

    public static int blendWithAlpha(int fgColor, int bgColor, float alpha) {
        // Only the background's alpha is scaled; an opaque background with 0.25 gets alpha
        // round(255*0.25) = 64 before blending.
        int alphaBgColor = androidx.core.graphics.ColorUtils.setAlphaComponent(bgColor, Math.round(Color.alpha(bgColor) * alpha));
        return ColorUtils.blendColor(fgColor, alphaBgColor);
    }


    /**
     * percent multiplies the background's alpha, so values from 0 to 1 keep it within 0..255; both
     * attributes must resolve, or resolveOrThrow throws.
     */
    public static int blendAttrs(View v, int attrIdFg, int attrIdBg, float percent) {
        int fgColor = getColor(v, attrIdFg);
        int bgColor = getColor(v, attrIdBg);
        return blendWithAlpha(fgColor, bgColor, percent);
    }

}
