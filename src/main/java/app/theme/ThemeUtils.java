/*
 * Wraps a context for a view in the overlay style named by materialThemeOverlay, taken from the
 * view's attributes or its default style. It then applies any android:theme or app theme attribute
 * on top of that overlay. wrapWithTheme calls resolveStyleResId first and resolveThemeResId only
 * when a new wrapper is created. Both resolvers return 0 when their attribute is absent.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.quanedex.notepat.R;

public abstract class ThemeUtils {

    /**
     * Index 0 is android:theme and index 1 the app theme attribute; resolveThemeResId reads them
     * by these positions.
     */
    private static final int[] themeAttrs = {
            android.R.attr.theme, R.attr.theme,
    };

    private static final int[] styleAttrs = {
            R.attr.materialThemeOverlay,
    };

    // The android:theme attribute wins over the app's own theme attribute
    private static int resolveThemeResId(Context context, AttributeSet attrs)
    {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, themeAttrs);
        int androidThemeResId = typedArray.getResourceId(0, 0);
        int appThemeResId = typedArray.getResourceId(1, 0);
        // Recycled before returning, after both ids have been read.
        typedArray.recycle();
        if (androidThemeResId != 0) {
            appThemeResId = androidThemeResId;
        }
        return appThemeResId;
    }
    private static int resolveStyleResId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
        // 0 when the overlay attribute appears in neither the view's attributes, the default style
        // attribute nor the default style resource.
        int resId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return resId;
    }

    /**
     * Returns the context unchanged when no overlay style resolves, or when it is already a
     * ContextThemeWrapper with that same style id, so repeated calls do not stack wrappers.
     */
    public static Context wrapWithTheme(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        int styleResId = resolveStyleResId(context, attrs, defStyleAttr, defStyleRes);
        boolean isAlreadyWrappedWithTheme;
        if (((context instanceof ContextThemeWrapper)) && (((ContextThemeWrapper)context).getThemeResId() == styleResId)) {
            isAlreadyWrappedWithTheme = true;
        } else {
            isAlreadyWrappedWithTheme = false;
        }
        Context wrapped = context;
        if ((styleResId != 0) && (!isAlreadyWrappedWithTheme))
        {
            wrapped = new ContextThemeWrapper(context, styleResId);
            int styleResIdFallback = resolveThemeResId(context, attrs);
            if (styleResIdFallback != 0) {
                // Forced application lets the view's own theme values override overlay values for
                // the same attributes. If both set a primary color, the theme's value wins.
                wrapped.getTheme().applyStyle(styleResIdFallback, true);
            }
        }
        return wrapped;
    }
}
