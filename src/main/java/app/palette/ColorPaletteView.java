/*
 * Renders a color palette as a grid bitmap shown in an image view, and turns touches on it into
 * color selections. updateBitmap builds the bitmap from the colors array, drawing each cell with
 * getColorAt, which subclasses can override to show a different color than the one they report. A
 * touch reads the bitmap pixel under the finger, finds its index among those shown colors, and
 * selects the colors entry at that index. setSelectedColor stores the color, snaps the selector
 * cross to the cell center and notifies the listener. onDraw then paints the cross at
 * selectedX/selectedY.
 */
package app.palette;

import com.quanedex.notepat.utils.functional.Consumer;
import app.core.AppComponents;
import logging.Logger2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public abstract class ColorPaletteView extends AppCompatImageView implements ColorSelector {
    private final Logger2 logger;
    /**
     * Built by updateBitmap; touch and position math scale between its pixel size and the view's
     * size.
     */
    private Bitmap paletteBitmap;
    private final Paint paint;
    /**
     * View coordinates of the selector cross; null means no cross is drawn.
     */
    private Integer selectedX;
    private Integer selectedY;
    /**
     * Integer.MIN_VALUE stands for "no selection"; passing it to setSelectedColor clears the
     * cross.
     */
    private int selectedColor = Integer.MIN_VALUE;
    private Consumer<Integer> onSelectColorListener;

    /**
     * Logical palette values that the listener receives; the drawn pixels come from getColorAt and
     * may differ.
     */
    private final int [] colors;

    public ColorPaletteView(final Context context, final AttributeSet att, int [] colors) {
        super(context, att);
        final AppComponents c = AppComponents.getInstance(context);
        logger = c.getDataCache();
        this.colors = colors;
        paint = new Paint();
        setAdjustViewBounds(true);

        // Runs before layout, so getWidth() is 0 and the 1024-pixel fallback width is used.
        updateBitmap();

        this.setOnTouchListener((v, m) -> onTouch(v, m));


    }

    /**
     * Returns false so the touch event is not consumed. Exceptions, such as getPixel rejecting a
     * point outside the bitmap, are only logged.
     */
    private boolean onTouch(View v, MotionEvent m) {
        try {
            final int[] viewPosition = new int[2];
            getLocationOnScreen(viewPosition);
            final int touchX = (int) (m.getRawX() - viewPosition[0]);
            final int touchY = (int) (m.getRawY() - viewPosition[1]);
            // Bitmap-to-view ratio, e.g. bitmap 1024 wide in a 512-wide view gives 2, so a touch
            // at x=100 with no padding reads bitmap column 200.
            final float scalingRatioX = (float) paletteBitmap.getWidth() / (float) getWidth();
            final float scalingRatioY = (float) paletteBitmap.getHeight() / (float) getHeight();
            final int px = Math.max(0, getPaddingLeft());
            final int py = Math.max(0, getPaddingTop());
            final int pickedColor = paletteBitmap.getPixel((int) (scalingRatioX * (touchX - px)), (int) (scalingRatioY * (touchY - py)));
            // This raw touch point is replaced by the cell center when moveSelectorTo runs through
            // setSelectedColor.
            selectedX = touchX;
            selectedY = touchY;
            // fetch the index of the current picked color in this palette by
            // searching image pixels for it
            final Integer folderColorIndex = findMappedColorIndex(pickedColor);
            // The pixel holds a shown (mapped) color, so the lookup matches getColorAt values and
            // the index then picks the logical color. Transparent cells match nothing and leave
            // the selection unchanged.
            if (folderColorIndex != null) {
                setSelectedColor(colors[folderColorIndex]);
                invalidate();
            }
        } catch (Exception ex) {
            logger.log("[GrCoPaVi] onTou, ex" + ex);
        }
        return false;
    }

    /**
     * Identity mapping by default; subclasses override it to change what is drawn.
     */
    protected int getColorAt(int i) {
        return this.colors[i];
    }

    private Integer findMappedColorIndex(final int pickedColor) {
        return findColorIndex(pickedColor, true);
    }

    Integer findColorIndex(final int color){
        return findColorIndex(color, false);
    }

    /**
     * Linear search; with duplicate values the first index wins, and an absent color gives null.
     */
    private Integer findColorIndex(final int color, boolean useMappedColors){
        for (int i = 0; i < colors.length; i++) {
            final int paletteColor  = useMappedColors ? getColorAt(i) : colors[i];
            if (paletteColor == color) {
                return i;
            }
        }
        return null;
    }

    public int getSelectedColor() {
        return selectedColor;
    }



    /**
     * Height is always half the width, e.g. 800 wide gives an 800x400 bitmap.
     */
    protected void updateBitmap() {
        int viewWidth = getWidth();
        if (viewWidth == 0) {
            viewWidth = 1024;
        }

        final int viewHeight = (int) ((float) viewWidth * 0.5f);
        if(viewWidth > 0 && viewHeight > 0){

            final int[] pixels = buildBitmapPixels(colors, viewWidth, viewHeight);
            paletteBitmap = Bitmap.createBitmap(pixels, viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            setImageBitmap(paletteBitmap);

            // restore the selector position once the view has been laid out

            if (getWidth() != 0 && selectedColor != Integer.MIN_VALUE && selectedX == null && selectedY == null) {
                moveSelectorTo(selectedColor);
            }
        }
    }

    private void moveSelectorTo(int color) {
        final Integer index = findColorIndex(color);
        if (index != null) {
            final int viewColor = getColorAt(index);
            final int[] xy = getColorPosition(viewColor);
            if (xy.length > 0) {
                selectedX = xy[0];
                selectedY = xy[1];
                postInvalidate();
            }

        }
    }

    /**
     * Lays colors out row by row in a grid of ceil(sqrt(n)) columns. For example, 26 colors in
     * 1024x512 give 6 columns by 5 rows with cells 170x102. Only the first two cells of the last
     * row are filled.
     */
    private int[] buildBitmapPixels(int [] colorPalette, final int width, int height) {
        final int columns = columnCount(colorPalette);
        final int blockWidth = width / columns;
        final int blockHeight = height / rowCount(colorPalette);
        final int [] pixels = new int[width * height];

        for (int i = 0; i < pixels.length; i++) {
            final int x = i % width;
            final int y = i / width;
            // The clamp puts leftover right-edge pixels from integer division into the last
            // column, e.g. x 1020..1023 when cells are 170 wide. Leftover bottom rows are not
            // clamped; their index is at least rows*columns, so they stay transparent.
            final int blockStartX = Math.min(x / blockWidth, columns - 1);
            final int blockStartY = y / blockHeight;
            final int colorIndex = blockStartX + (blockStartY * columns);
            /*
            the grid can have more cells than there are colors,
            the remaining cells stay transparent
            */
            if(colorIndex < colorPalette.length){
                final int mappedColor = getColorAt(colorIndex);
                pixels[i] = mappedColor;
            }
        }

        return pixels;

    }



    private int columnCount(int [] cp) {
        return (int) Math.ceil(Math.sqrt(cp.length));
    }

    private int rowCount(int [] cp) {
        final int colCount = columnCount(cp);
        return (int) Math.ceil(cp.length / (double) colCount);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw selection indicator
        final Integer x = selectedX;
        final Integer y = selectedY;
        if (x != null && y != null) {
            drawSelector(canvas, x, y);
        }

    }

    /**
     * Draw selection indicator
     *
     * @param x      New selection point x
     * @param y      New selection point y
     */
    private void drawSelector(final Canvas canvas, final int x, final int y) {
        if (paletteBitmap != null && colors != null) {
            // The arm length is 60% of a cell's height in bitmap pixels, e.g. 512/5 rows * 0.6 =
            // 61.
            final int radius = (int) ((((float) paletteBitmap.getHeight() / (float) rowCount(colors)) * 0.6f));
            paint.setStyle(Paint.Style.STROKE);
            // draw outer line
            paint.setStrokeWidth(12);
            paint.setColor(0xFFFFFFFF);
            canvas.drawLine(x, y - radius, x, y + radius, paint);
            canvas.drawLine(x - radius, y, x + radius, y, paint);
            // draw inner line
            paint.setStrokeWidth(8);
            paint.setColor(0xFF000000);
            canvas.drawLine(x, y - radius, x, y + radius, paint);
            canvas.drawLine(x - radius, y, x + radius, y, paint);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        
        // Rebuilds once the window has focus, when the real laid-out width is usually known, and
        // lets subclasses re-read state such as the theme.
        updateBitmap();
    }

    /**
     * The argument is matched against shown (mapped) colors. The result is an empty array if there
     * is no bitmap, the view is not laid out, the color is absent, or an exception occurs. For
     * example, 64 colors give an 8x8 grid; index 10 is row 1, column 2. In a 1024x512 bitmap the
     * cells are 128x64, and in a 512x256 view the scale is 0.5, giving (64+64, 32+32) = (128, 64)
     * with no padding.
     */
    public int[] getColorPosition(int selectedColor) {
        int[] result = new int[]{};
        try {
            if (paletteBitmap != null && getWidth() != 0) {

                int colorIndex = -1;
                for (int i = 0; i < colors.length; i++) {
                    if (getColorAt(i) == selectedColor) {
                        colorIndex = i;
                        break;
                    }
                }

                if (colorIndex >= 0) {
                    result = new int[2];
                    int colCount = columnCount(colors);
                    final int ci = colorIndex / colCount;
                    final int cj = colorIndex % colCount;
                    final int blockWidth = (paletteBitmap.getWidth() / colCount);
                    final int blockHeight = paletteBitmap.getHeight() / rowCount(colors);
                    final int px = Math.max(0, getPaddingLeft());
                    final int py = Math.max(0, getPaddingTop());
                    // Half-cell offsets are in bitmap units and are not scaled, unlike the cell
                    // origin.
                    final int hw = blockWidth / 2;
                    final int hh = blockHeight / 2;
                    final float scaleFactorX = getWidth() != 0 ? getWidth() / (float) paletteBitmap.getWidth() : 1f;
                    final float scaleFactorY = getHeight() != 0 ? getHeight() / (float) paletteBitmap.getHeight() : 1f;
                    final int y = (int) (scaleFactorY * (ci * blockHeight));
                    final int x = (int) (scaleFactorX * (cj * blockWidth));
                    result[0] = x + px + hw;
                    result[1] = y + py + hh;
                }

            }
        } catch (Exception ex) {
            logger.log("[GrCoPaVi] onTou, ex" + ex);
        }
        return result;
    }

    @Override
    public void setOnSelectColor(Consumer<Integer> listener) {
        onSelectColorListener = listener;
    }

    @Override
    public void setSelectedColor(int color) {
        // Matches raw colors; unknown colors other than Integer.MIN_VALUE are ignored without
        // notifying. Reselecting the current color still calls the listener.
        final Integer index = findColorIndex(color);
        if (index != null) {
            int selected = colors[index];
            selectedColor = selected;
            moveSelectorTo(selected);
            if(onSelectColorListener != null) {
                onSelectColorListener.accept(selectedColor);
            }
        }else if(color == Integer.MIN_VALUE){
            selectedX = null;
            selectedY = null;
            postInvalidate();
            if(onSelectColorListener != null) {
                onSelectColorListener.accept(color);
            }
        }
    }
}
