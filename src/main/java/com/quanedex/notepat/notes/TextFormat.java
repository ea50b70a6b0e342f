package com.quanedex.notepat.notes;

import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ParagraphStyle;
import android.text.style.StyleSpan;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

/**
 * Wrapper for a style that can be applied to portions of text.
 * The underlying style is either a {@link CharacterStyle} or a {@link ParagraphStyle}.
 */
public class TextFormat {

    private ParagraphStyle paragraphStyle;
    private final CharacterStyle characterStyle;

    public TextFormat(CharacterStyle characterStyle) {
        // getUnderlying unwraps wrapper spans, so type checks and comparisons see the actual span
        // class.
        this.characterStyle = characterStyle.getUnderlying();
    }

    /**
     * Creates a TextFormat instance whose style is of the same type as the style
     * of [toBeImitated] but carries a default value: Integer.MIN_VALUE for
     * background and foreground colors, -1 for absolute size.
     * @param toBeImitated text format instance to be "imitated"
     * @return default text format instance having style of same type
     * as [toBeImitated], or null for other style types
     */
    public static TextFormat createDefault(TextFormat toBeImitated) {
        final CharacterStyle commonStyle;
        if (toBeImitated.getUnderlyingStyle() instanceof BackgroundColorSpan) {
            commonStyle = new BackgroundColorSpan(Integer.MIN_VALUE);
        } else if (toBeImitated.getUnderlyingStyle() instanceof ForegroundColorSpan) {
            commonStyle = new ForegroundColorSpan(Integer.MIN_VALUE);
        } else if (toBeImitated.getUnderlyingStyle() instanceof AbsoluteSizeSpan) {
            commonStyle = new AbsoluteSizeSpan(-1);
        } else {
            commonStyle = null;
        }
        return commonStyle != null ? new TextFormat(commonStyle) : null;
    }

    /**
     * Returns the value of wrapped CharacterStyle instance as {@link String}.
     * If format does not have any parameter (default value) like e.g. Strikethrough
     * then an empty string will be returned instead.
     * @return value of wrapped CharacterStyle as String
     */
    public String getParamValue() {
        // A failure reading the parameter gives "", the same result as a style with no parameter.
        try {
            if (characterStyle != null) {
                if (getUnderlyingStyle() instanceof StyleSpan) {
                    // For a StyleSpan the value is the typeface style constant, such as
                    // Typeface.BOLD.
                    return String.valueOf(((StyleSpan) getUnderlyingStyle()).getStyle());
                } else if (getUnderlyingStyle() instanceof BackgroundColorSpan) {
                    return String.valueOf(((BackgroundColorSpan) getUnderlyingStyle()).getBackgroundColor());
                } else if (getUnderlyingStyle() instanceof ForegroundColorSpan) {
                    return String.valueOf(((ForegroundColorSpan) getUnderlyingStyle()).getForegroundColor());
                } else if (getUnderlyingStyle() instanceof AbsoluteSizeSpan) {
                    return String.valueOf(((AbsoluteSizeSpan) getUnderlyingStyle()).getSize());
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    public Object getUnderlyingStyle() {
        return characterStyle != null ? characterStyle : paragraphStyle;
    }

    /**
     * Creates a TextFormat whose character style is of the same type as the one
     * of the given {@link TextFormat}, with its parameter set to the given value.
     * An empty value uses the style's no-argument constructor.
     */
    public TextFormat(TextFormat toBeImitated, String valueAsString) throws
            IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        if (toBeImitated.characterStyle != null) {
            if (TextUtils.isEmpty(valueAsString)) {
                // A style class without a public no-argument constructor throws
                // NoSuchMethodException here.
                this.characterStyle = toBeImitated.characterStyle.getClass().getConstructor().newInstance();
            } else if (toBeImitated.characterStyle instanceof AbsoluteSizeSpan) {
                // Built with dip set to true, so the number is read as density-independent pixels.
                // A non-numeric value throws NumberFormatException.
                this.characterStyle = new AbsoluteSizeSpan(Integer.parseInt(valueAsString), true);
            } else {
                // Other styles need a public (int) constructor, such as BackgroundColorSpan(int).
                // The value is parsed as a decimal int.
                this.characterStyle = toBeImitated.characterStyle
                        .getClass()
                        .getConstructor(int.class)
                        .newInstance(Integer.valueOf(valueAsString));
            }
        } else {
            // If the imitated format has no character style, this one has none either.
            this.characterStyle = null;
        }
    }

    @Override
    public String toString() {
        return "[TextFormat] params=" + getParamValue() +
                " charStyle=" + characterStyle +
                ", pgrphStyle=" + paragraphStyle;
    }

    /* NOTE: only the classes of the underlying styles are compared, plus the style
    of a StyleSpan; other parameters such as font sizes are not compared.
     */

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TextFormat that = (TextFormat) o;
        // Example: bold and italic StyleSpans differ, but two BackgroundColorSpans with different
        // colors are equal.
        if (getUnderlyingStyle().getClass().equals(that.getUnderlyingStyle().getClass())) {
            if (getUnderlyingStyle() instanceof StyleSpan) {
                StyleSpan curr = (StyleSpan) getUnderlyingStyle();
                StyleSpan toCompare = (StyleSpan) that.getUnderlyingStyle();
                return curr.getStyle() == toCompare.getStyle();
            } else return true;
        } else return false;
    }

    @Override
    public int hashCode() {
        if (characterStyle != null) {
            if (getUnderlyingStyle() instanceof StyleSpan) {
                // Hashes the class plus the style, matching what equals compares for a StyleSpan.
                return Objects.hash(getUnderlyingStyle().getClass(), ((StyleSpan) getUnderlyingStyle()).getStyle());
            }
            getUnderlyingStyle().getClass().hashCode();
        }
        return Objects.hashCode(paragraphStyle);
    }
}
