/*
 * Draws a grid of selectable colors, the eleven base colors followed by 53 evenly spaced hues at
 * full saturation and brightness, 64 cells in an 8 by 8 grid, into a bitmap twice as wide as it is
 * high. A touch is mapped from screen coordinates to a bitmap pixel, and that pixel's color is
 * selected only if it exactly equals one of the selectable colors, in which case the listener is
 * notified. A white and black crosshair is drawn at the last touch point. The bitmap is built in
 * the constructor and rebuilt whenever window focus changes, and the color list is built once and
 * shared by all instances.
 */
package com.quanedex.notepat.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import app.core.AppComponents;

import com.quanedex.notepat.utils.functional.Consumer;

import java.util.Arrays;

import logging.Logger;

import app.palette.ColorSelector;

/**
 * Palette view containing color picker and some predefined colors.
 */
public class BasicColorPaletteView extends AppCompatImageView implements ColorSelector {

    public final static int[] BASE_COLORS = new int[]{
            Color.BLACK, Color.DKGRAY, Color.GRAY, Color.LTGRAY, Color.WHITE, Color.RED,
            Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA
    };

    private final Logger logger;
    private final Paint paint;
    /**
     * Replaced on each rebuild; the touch handler reads its pixels and its size.
     */
    private Bitmap paletteBitmap;

    /**
     * 64 minus the 11 base colors gives 53 generated hues.
     */
    private static final int ADDITIONAL_COLORS_COUNT = 64 - BASE_COLORS.length;
    private int selectedColor;
    /**
     * Both coordinates are null until the first touch, so nothing is drawn over the palette before
     * then.
     */
    private Integer selectorX;
    private Integer selectorY;

    private Consumer<Integer> selectListener;

    public BasicColorPaletteView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.logger = AppComponents.getInstance(context).getLogger();
        paint = new Paint();

        setAdjustViewBounds(true);
        updateBitmap();

        setOnTouchListener(this::onPaletteTouch);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (null != selectorX && null != selectorY) {
            drawSelector(canvas, selectorX, selectorY);
        }
    }


    /**
     * A white ring and lines are drawn offset by one pixel in one direction and black ones offset
     * the other way, so the crosshair stays visible on both light and dark cells; each line is 48
     * px long.
     */
    private void drawSelector(final Canvas canvas, final int x, final int y) {
        paint.setStyle(Paint.Style.STROKE);
        int strokeColor = Color.WHITE;
        paint.setColor(strokeColor);
        canvas.drawCircle(selectorX, selectorY, 12, paint);
        canvas.drawLine(x - 1, y - 24, x - 1, y + 24, paint);
        canvas.drawLine(x - 24, y - 1, x + 24, y - 1, paint);

        paint.setColor(Color.BLACK);
        canvas.drawCircle(selectorX, selectorY, 10, paint);
        canvas.drawLine(x + 1, y - 24, x + 1, y + 24, paint);
        canvas.drawLine(x - 24, y + 1, x + 24, y + 1, paint);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        updateBitmap();
    }


    /**
     * An empty array marks "not yet built", so the first call to getSelectableColors fills it and
     * later calls return the same array.
     */
    private static int[] selectableColorsCache = new int[0];

    public static int[] getSelectableColors() {
        if (selectableColorsCache.length == 0) {
            int[] hsvColors = buildHsvColors(ADDITIONAL_COLORS_COUNT);
            selectableColorsCache = Arrays.copyOf(BASE_COLORS, BASE_COLORS.length + hsvColors.length);
            int hsvStart = BASE_COLORS.length;
            System.arraycopy(hsvColors, 0, selectableColorsCache, hsvStart, hsvColors.length);
        }

        return selectableColorsCache;
    }

    private static int[] buildHsvColors(final int count) {
        // Hues are spaced evenly around the 360 degree wheel; with 53 colors the step is about
        // 6.79 degrees, so index 0 is hue 0 and index 52 is about 353.2.
        final double delta = 0d + 360d / (count * 1d);
        final int[] colors = new int[count];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.HSVToColor(new float[]{(float) (delta * (i * 1)), 1.0f, 1.0f});
        }
        return colors;
    }

    private void updateBitmap() {
        // Before layout getWidth is 0, so a 1024 px width is used; the height is half the width,
        // 512 px in that case.
        final int width = getWidth() == 0 ? 1024 : getWidth();
        final int height = (int) (0.5f * width);
        if (width <= 0 || height <= 0) {
            return;
        }

        final int[] hsvColors = getSelectableColors();

        final int[] bitmapPixels = buildBitmapPixels(hsvColors, width, height);

        paletteBitmap = Bitmap.createBitmap(bitmapPixels, width, height, Bitmap.Config.ARGB_8888);
        setImageBitmap(paletteBitmap);
    }

    private int[] buildBitmapPixels(final int[] hsvColors, final int width, final int height) {
        // For 64 colors this gives 8 columns, ceil(sqrt(64)), and 8 rows, ceil(64 / 8).
        final int cols = gridColumns(hsvColors);
        final int rows = gridRows(hsvColors);
        final int colorWidth = width / cols;
        final int colorHeight = height / rows;

        final int pixelCount = height * width;
        final int[] bitmapPixels = new int[pixelCount];

        for (int pixel = 0; pixel < pixelCount; pixel++) {
            final int x = pixel % width;
            final int y = pixel / width;
            // The long arithmetic keeps x * cols from overflowing on wide bitmaps. For example, at
            // 1024 by 512 the pixel (300, 100) gets column 300 * 8 / 1024 = 2 and row 100 * 8 /
            // 512 = 1, so index 2 + 8 * 1 = 10, which is magenta.
            final int ind = (int) ((long) x * cols / width) + cols * (int) ((long) y * rows / height);
            // In a grid with more cells than colors, the extra cells keep their 0 pixel value and
            // show as transparent.
            if (ind < hsvColors.length) {
                bitmapPixels[pixel] = hsvColors[ind];
            }
        }
        return bitmapPixels;
    }

    private int gridColumns(final int[] hsvColors) {
        return (int) Math.ceil(Math.sqrt(hsvColors.length));
    }

    private int gridRows(final int[] hsvColors) {
        return (int) Math.ceil(hsvColors.length / ((double) gridColumns(hsvColors)));
    }

    private boolean onPaletteTouch(final View v, final MotionEvent event) {
        try {
            final int[] location = new int[2];
            // Subtracting the view's screen position from the raw event coordinates gives
            // coordinates relative to the view.
            getLocationOnScreen(location);

            final int x = (int) (event.getRawX() - location[0]);
            final int y = (int) (event.getRawY() - location[1]);

            // For example, a 512 by 256 view showing a 1024 by 512 bitmap has a scale of 2, so a
            // touch at (100, 50) reads bitmap pixel (200, 100), which lies in cell 9, cyan; the
            // centring offset is clamped to 0 when the bitmap is larger than the view.
            final float scaleX = paletteBitmap.getWidth() / (float) getWidth();
            final float scaleY = paletteBitmap.getHeight() / (float) getHeight();
            final int paddingLeft = Math.max(0, getPaddingLeft() + (getWidth() - paletteBitmap.getWidth()) / 2);
            final int paddingTop = Math.max(0, getPaddingTop() + (getHeight() - paletteBitmap.getHeight()) / 2);
            final int pixel = paletteBitmap.getPixel(paddingLeft + (int) (scaleX * x), paddingTop + (int) (scaleY * y));

            // The crosshair moves to the touch point even when the pixel's color is not accepted,
            // for example a transparent empty cell.
            selectorX = x;
            selectorY = y;
            setSelectedColor(pixel);
            invalidate();
        } catch (final Exception ex) {
            logger.log("[BaCoPaVi] onTou, ex" + ex);
        }

        // The event is always reported as not consumed by this listener.
        return false;
    }

    @Override
    public void setOnSelectColor(final Consumer<Integer> listener) {
        selectListener = listener;
    }

    @Override
    public void setSelectedColor(final int color) {
        final int[] selectableColors = BasicColorPaletteView.getSelectableColors();
        // A linear scan over the selectable colors; a color not in the list is ignored, leaving
        // selectedColor unchanged and the listener uncalled, while a match notifies the listener
        // even if it equals the current selection.
        for (final int cl : selectableColors) {
            if (color == cl) {
                selectedColor = color;
                if (selectListener != null) {
                    selectListener.accept(color);
                }
                return;
            }
        }
    }

    /**
     * Stays 0 until a color from the list has been selected.
     */
    public int getSelectedColor() {
        return selectedColor;
    }
}
