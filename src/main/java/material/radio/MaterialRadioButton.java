/*
 * A radio button whose button tint comes either from a radioButtonTint attribute or from a
 * four-state list derived from the theme's primary, on-surface and surface colors. The constructor
 * applies any explicit tint and stores the useMaterialThemeColors flag. The flag takes effect on
 * attach to a window or through setUseMaterialThemeColors.
 */
package material.radio;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;

import app.theme.ThemeUtils;
import app.theme2.ColorUtils;
import res.ids.AppAttrs;
import res.ids.AppStyleables;
import res.ids.AppStyles;

import resources.ResourceUtils;

public class MaterialRadioButton extends AppCompatRadioButton {

    private static final int DEF_STYLE_RES = AppStyles.radioButtonDefaultStyle;

    private ColorStateList tintList;
    private boolean useMaterialThemeColors;

    /**
     * Order matters because ColorStateList uses the first entry whose states match, and a negated
     * attribute means that state must be absent; indices line up with the colors array built
     * below.
     */
    private static final int[][] ENABLED_STATES = new int[][] {
            new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}
    };

    public MaterialRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, AppAttrs.radioButtonStyle);
    }

    /**
     * Builds the tint on first use and caches it, so later theme changes are not picked up once
     * tintList is set. Enabled and checked blends primary over surface at 1.0, enabled and
     * unchecked uses on-surface at 0.54, and both disabled states use on-surface at 0.38.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (tintList == null) {
            int primaryColor = ColorUtils.getColor(this, AppAttrs.colorPrimary);
            int onSurfaceColor = ColorUtils.getColor(this, AppAttrs.colorOnSurface);
            int surfaceColor = ColorUtils.getColor(this, AppAttrs.colorSurface);

            int[] colors = new int[ENABLED_STATES.length];
            colors[0] = ColorUtils.blendWithAlpha(surfaceColor, primaryColor, 1.0f);
            colors[1] = ColorUtils.blendWithAlpha(surfaceColor, onSurfaceColor, 0.54f);
            colors[2] = ColorUtils.blendWithAlpha(surfaceColor, onSurfaceColor, 0.38f);
            colors[3] = ColorUtils.blendWithAlpha(surfaceColor, onSurfaceColor, 0.38f);

            tintList = new ColorStateList(ENABLED_STATES, colors);
        }
        return tintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applies the theme tint only when the flag is set and no tint exists yet, so a tint from
        // the XML attribute or from code is kept.
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }


    public MaterialRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(
            ThemeUtils.wrapWithTheme(context, attrs, defStyleAttr, DEF_STYLE_RES),
            attrs, defStyleAttr
        );

        // Rebinds context to the themed wrapper so the attributes below resolve against the same
        // theme the superclass received.
        context = getContext();

        TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(context, attrs, AppStyleables.radioButton,
                defStyleAttr, DEF_STYLE_RES);

        if (attributes.hasValue(AppStyleables.radioButtonTint)) {
            CompoundButtonCompat.setButtonTintList(
                    this,
                    ResourceUtils.getColorStateList(
                            context, attributes, AppStyleables.radioButtonTint
                    )
            );
        }

        useMaterialThemeColors = attributes.getBoolean(AppStyleables.radioButtonUseMaterialThemeColors,
                false);
        attributes.recycle();
    }

}
