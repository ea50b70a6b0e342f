package com.quanedex.notepat.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.quanedex.notepat.R;

import app.support.AppUtils;

public class LinedEditText extends AppCompatEditText {

    public enum LineNumbering {
        DO_NOT_SHOW,
        COUNT_WRAPPED,
        COUNT_ON_SCREEN
    }

    // Strategy that describes way of numbering lines based on its value.
    private LineNumbering lineNumbering;

    // A flag that indicates whether line of text should be drawn in the background.
    private Boolean showLinesInBackground;

    // Line count for which the left padding was last computed.
    private int lastLineCount;

    // Rectangles that stores bounds of drawn rows.
    private Rect bounds;
    private Rect visibleRect = new Rect();

    // Paint used to draw lines of text on the background.
    private Paint linePaint;

    // Paint used to draw line numbers.
    private Paint numberPaint;
    private boolean showLineNumbers;

    /**
     * Class constructor.
     *
     * @param context Reference to the context needed to load data and resources.
     * @param attrs   Set of attributes retrieved from xml file.
     */
    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    // Methods used for Text drawing.

    @Override
    protected void onDraw(Canvas canvas) {

        if (showLinesInBackground || showLineNumbers) {

            // Variables declarations used during paint initialization.
            int lineHeight = getLineHeight();
            // Magic constant used to offset lines to be drawn further down from text baseline.
            int magicConst = (int) (lineHeight * 0.1f);
            // Variable stores number of lines that should be drawn in given space.
            int lineNumber = getNumberOfLines();
            // Used during preparation of startY parameter for drawLine method.
            int baseline = getLineBounds(0, bounds);

            for (int i = 0; i < lineNumber; i++) {

                // Draw line
                if (showLinesInBackground) {
                    canvas.drawLine(bounds.left, baseline + magicConst, bounds.right, baseline + magicConst, linePaint);
                }

                // Draw the number (for simple number counting directly next to appropriate line)
                if (lineNumbering == LineNumbering.COUNT_ON_SCREEN && showLineNumbers) {
                    // Numbers are right-aligned, so each one ends 4 px left of the text start,
                    // inside the left padding made by updateLinePadding.
                    canvas.drawText(String.valueOf(i + 1), bounds.left - 4, baseline, numberPaint);
                }

                baseline += lineHeight;
            }

            // Second algorithm for line numbering. Based on finding line end and checking whether
            // it should be numbered.
            if (lineNumbering == LineNumbering.COUNT_WRAPPED) {
                drawWrappedLineNumbers(canvas, lineHeight);
            }
        }

        // The superclass draws after the lines and numbers, so the text paints over them.
        super.onDraw(canvas);
    }

    /**
     * Gathers necessary data, finds appropriate numbers of line and draws them on canvas
     *
     * @param canvas     Canvas on which lines should be drawn.
     * @param lineHeight Shared value describing height of one line.
     */
    private void drawWrappedLineNumbers(Canvas canvas, int lineHeight) {
        Layout layout;
        Editable editable = getText();

        if (editable != null) {

            // Variables used to calculate visible line numbers.
            int baseline, topOfFirstVisibleRow, bottomOfLastVisibleRow, firstLine, lastLine;

            // Calculates the range of lines to perform the algorithm in.
            // Shifts the window by 100 lines in both directions.
            getLocalVisibleRect(visibleRect);
            topOfFirstVisibleRow = visibleRect.top;
            bottomOfLastVisibleRow = visibleRect.bottom;
            // The range is the visible rows plus 100 rows on each side, clamped to the layout. For
            // example, with a visible top of 2000 and a line height of 50, this gives max(0, 40 -
            // 100) = 0.
            firstLine = Math.max(0, topOfFirstVisibleRow / lineHeight - 100);
            lastLine = Math.min(bottomOfLastVisibleRow / lineHeight + 100, getLayout().getLineCount());

            // Get bounds of first row in order to set first baseline to render text on.
            layout = getLayout();
            baseline = getLineBounds(0, bounds);
            int lineCounter = 1, lineEnd, wrappedLineCounter = 0;
            boolean isInRange, hasOnlyOneLine, hasCharOnLineEnd;

            // This starts at row 0 even when firstLine is higher, so lineCounter has already
            // counted every earlier logical line when the window is reached.
            for (int row = 0; row < lastLine; row++) {

                // Initializes necessary flags.
                lineEnd = layout.getLineEnd(row);
                // lineEnd is 0 only for the single row of empty text; treating it as a line end
                // avoids reading charAt(-1).
                hasOnlyOneLine = (lineEnd == 0);
                hasCharOnLineEnd = hasOnlyOneLine || editable.charAt(lineEnd - 1) == '\n';
                // wrappedLineCounter is 0 only on a row that starts a logical line, so wrapped
                // continuation rows get no number.
                isInRange = ((row >= firstLine) && wrappedLineCounter == 0);

                // Calculates line count and draws numbers, if necessary.
                if (isInRange) {
                    canvas.drawText(String.valueOf(lineCounter), bounds.left - 4, baseline, numberPaint);
                }
                if (hasCharOnLineEnd) {
                    lineCounter++;
                    // This always gives 0, so the next row starts a new logical line.
                    wrappedLineCounter = wrappedLineCounter > 0 ? 0 : wrappedLineCounter;
                } else {
                    wrappedLineCounter++;
                }

                // Rows are assumed to share one height, so baselines are not read from the layout
                // for each row.
                baseline += lineHeight;
            }
        }
    }

    // Methods used for initialisation and configuration

    /**
     * Load value of field used to describe a way of numbering lines in this view.
     *
     * @param context Context used for accessing SharedPreferences.
     * @return Strategy of line numbering.
     */
    static LineNumbering loadLineNumbering(Context context) {

        // Load the value of preferences and seek the proper value of enums.
        String keyForLineNumberingValue = context.getString(R.string.settings_key_line_numbering_type);
        String defaultValueForLineNumbering = "0";
        String lineNumberingValue = AppUtils.PrefUtils.getPrefString(context, keyForLineNumberingValue, defaultValueForLineNumbering);
        // The stored string is an ordinal: "0" is DO_NOT_SHOW, "1" is COUNT_WRAPPED and "2" is
        // COUNT_ON_SCREEN. A non-numeric value or one outside 0..2 throws.
        LineNumbering result = LineNumbering.values()[Integer.parseInt(lineNumberingValue)];

        // Checks the older boolean setting.
        String oldLineNumberingKey = context.getString(R.string.settings_key_line_numbering_onscreen);
        boolean defaultOldLineNumbering = false;

        // If the older option is on, it overrides the value loaded above.
        boolean isOldLineNumberingOptionOn = AppUtils.PrefUtils.getPrefBoolean(context, oldLineNumberingKey, defaultOldLineNumbering);
        // The old boolean wins over the newer setting whenever it is true.
        if (isOldLineNumberingOptionOn)
            result = LineNumbering.COUNT_ON_SCREEN;

        return result;
    }

    /**
     * Initialise Paint, Color and Rect objects used for drawing text and lines by this view.
     *
     * @param context Context needed to access resources and methods.
     */
    private void initPaints(Context context) {
        // Initialises Rect for storing bounds of text lines.
        bounds = new Rect();

        // Initialise Paint used to paint lines in the background
        linePaint = new Paint();
        int defaultTextColor = AppUtils.getThemeColor(context, R.attr.noteTextColor);
        linePaint.setColor(defaultTextColor);
        int defaultFilterAlpha = 100;

        linePaint.setAlpha(defaultFilterAlpha);
        linePaint.setStyle(Paint.Style.STROKE);

        // Configure background lines visibility.
        String keyForBgndLineVisibility = context.getString(R.string.settings_key_show_note_line);
        boolean defaultLineVisibility = false;
        showLinesInBackground = AppUtils.PrefUtils.getPrefBoolean(context, keyForBgndLineVisibility, defaultLineVisibility);

        // Configure the way of numbering lines.
        lineNumbering = loadLineNumbering(context);
        showLineNumbers = lineNumbering != LineNumbering.DO_NOT_SHOW;

        // Configure Paint storing information about numbering of lines.
        numberPaint = new Paint(linePaint);
        float textSizeFraction = 0.75f;
        // Numbers are 75% of the line height. For example, a line height of 40 gives a text size
        // of 30.
        int textSize = (int) (getLineHeight() * textSizeFraction);
        numberPaint.setStyle(Paint.Style.FILL);
        numberPaint.setTextSize(textSize);
        numberPaint.setTextAlign(Paint.Align.RIGHT);
    }

    /**
     * Change size of left padding to make space for line numbers.
     */
    private void updateLinePadding() {

        if (showLineNumbers) {

            int lineCount = getNumberOfLines();

            // Padding is reset only when the count changes, because setPadding starts a new layout
            // pass.
            if (lineCount != lastLineCount) {
                lastLineCount = lineCount;
                String lineNum = String.valueOf(lineCount);
                // The padding fits the widest number plus 12 px: 4 px between number and text, and
                // 8 px to its left. For example, 120 lines reserve the width of "120" plus 12.
                int marginWidth = (int) (numberPaint.measureText(lineNum) + 8f + 4f);
                setPadding(
                        marginWidth,
                        getPaddingTop(),
                        getPaddingRight(),
                        getPaddingBottom()
                );
            }
        }
    }

    /**
     * Gets number of lines of text to be drawn on the screen.
     *
     * @return Number of lines that can be drawn in given space.
     */
    private int getNumberOfLines() {
        int lineHeight = getLineHeight();

        // Calculate number of lines that could be drawn on screen
        int numberOfLines = getHeight() / lineHeight - 1;

        // If number of lines that could fit in given space are lower than present,
        // set line number to present number of lines.
        if (getLineCount() > numberOfLines)
            numberOfLines = getLineCount();
        return numberOfLines;
    }

    // View methods

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateLinePadding();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateLinePadding();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        updateLinePadding();
    }
}
