/*
 * Draws ruled lines and line numbers for a TextView and keeps the view's left padding wide enough
 * for the numbers. applySettings reads preferences into paints and flags. The owning view then
 * calls drawDecorations from onDraw, and updateGutterPadding when its size or text changes.
 * drawDecorations takes either a fixed-stride path or, when cjkLayout is set, a path that measures
 * each line with getLineBounds. COUNT_ON_SCREEN numbers every drawn row, while COUNT_WRAPPED
 * numbers only the first layout line of each newline-separated line. lineRect and visibleRect are
 * scratch objects reused by all the drawing methods.
 */
package com.quanedex.notepat.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.widget.TextView;

import app.support.AppUtils;

import com.quanedex.notepat.R;
import com.quanedex.notepat.notes.FormatBarFragment;

import java.util.Locale;

public class CustomizableNoteView
{
    /**
     * readLineNumbering indexes these by ordinal from the stored string, so the order must match
     * stored values: 0 DO_NOT_SHOW, 1 COUNT_WRAPPED, 2 COUNT_ON_SCREEN.
     */
    public enum LineNumbering { DO_NOT_SHOW, COUNT_WRAPPED, COUNT_ON_SCREEN }

    private final TextView textView;
    private final Rect visibleRect = new Rect();

    /** Called from within onDraw() - avoid object instantiation here */
    private Rect lineRect;
    private Paint linePaint;

    /**
     * Boxed, but assigned in applySettings from the constructor, so it is non-null when the draw
     * methods unbox it.
     */
    private Boolean showLines;
    private LineNumbering lineNumbering;
    private boolean showNumbers;

    private Paint numberPaint;

    /**
     * True when the format bar is enabled or the default locale language is ja or ko; it selects
     * the per-line measuring draw path and changes visibleLineCount.
     */
    private boolean cjkLayout;

    /** Number of visible lines last time we calculated gutter padding */
    private int lastLineCount;

    CustomizableNoteView(Context context, TextView textView)
    {
        this.textView = textView;
        this.applySettings(context);
    }


    private void drawWrappedNumbers(Canvas canvas, int lineHeight)
    {
        CharSequence text = textView.getText();
        if (text == null) return;

        textView.getLocalVisibleRect(visibleRect);
        int firstVisibleLine = Math.max(0, visibleRect.top / lineHeight - 100);
        int lastVisibleLine = Math.min(visibleRect.bottom / lineHeight + 100, textView.getLayout().getLineCount());

        int currentLineNumber = 1;
        int y = textView.getLineBounds(0, lineRect);
        int wrappedOffset = 0;
        boolean endsWithNewline;

        for (int line = 0; line < lastVisibleLine; line++)
        {
            int lineEndPos = textView.getLayout().getLineEnd(line);
            endsWithNewline = (lineEndPos == 0 || (text.charAt(lineEndPos - 1) == '\n'));

            if (line >= firstVisibleLine && wrappedOffset == 0)
            {
                // draws number in line <this>, not <previous>
                canvas.drawText(String.valueOf(currentLineNumber), lineRect.left - 4, y, numberPaint);
            }

            if (endsWithNewline)
            {
                if (wrappedOffset > 0) wrappedOffset = 0;
                currentLineNumber++;
            }
            else
            {
                wrappedOffset++;
            }

            y += lineHeight;
        }
    }


    public static LineNumbering readLineNumbering(Context context)
    {
        // A stored value that is not a number, or is outside 0 to 2, throws from parseInt or from
        // the array index.
        LineNumbering lineNumbering = LineNumbering.values()
                [Integer.parseInt(AppUtils.PrefUtils.getPrefString(context,
                 context.getString(R.string.settings_key_line_numbering_type), "0"))];

        // The on-screen flag overrides whichever type is stored.
        if (AppUtils.PrefUtils.getPrefBoolean(context, context.getString(R.string.settings_key_line_numbering_onscreen), false))
        {
            lineNumbering = LineNumbering.COUNT_ON_SCREEN;
        }

        return lineNumbering;
    }


    private int visibleLineCount()
    {
        int lineHeight = textView.getLineHeight();
        // Slots that fit the view's height, minus one. Height 1000 and line height 50 give 19.
        // With 30 text lines the result becomes 30; with 5 lines it stays 19, unless cjkLayout is
        // set, in which case it drops to 5.
        int visibleLines = textView.getHeight() / lineHeight - 1;
        int totalLines = textView.getLineCount();

        // Use the text's line count when it is larger, and always for CJK layouts
        if ((cjkLayout && (visibleLines > totalLines)) || totalLines > visibleLines)
        {
            visibleLines = totalLines;
        }

        return visibleLines;
    }


    /**
     * Same counting as drawWrappedNumbers, but each numbered line re-reads its baseline and left
     * edge from getLineBounds, so numbers follow lines of differing heights; if that call throws,
     * y keeps the stride-based value.
     */
    private void drawWrappedNumbersSafely(Canvas canvas, int lineHeight)
    {
        CharSequence text = textView.getText();
        if (text == null) return;

        textView.getLocalVisibleRect(visibleRect);
        int firstVisibleLine = Math.max(0, visibleRect.top / lineHeight - 100);
        int lastVisibleLine = Math.min(visibleRect.bottom / lineHeight + 100, textView.getLayout().getLineCount());

        int currentLineNumber = 1;
        int y = textView.getLineBounds(0, lineRect);
        int wrappedOffset = 0;
        boolean endsWithNewline;

        for (int line = 0; line < lastVisibleLine; line++)
        {
            int lineEndPos = textView.getLayout().getLineEnd(line);
            endsWithNewline = (lineEndPos == 0 || (text.charAt(lineEndPos - 1) == '\n'));

            if (line >= firstVisibleLine && wrappedOffset == 0)
            {
                try
                {
                    y = textView.getLineBounds(line, lineRect);
                }
                catch (Exception e) { }

                // draws number in line <this>, not <previous>
                canvas.drawText(String.valueOf(currentLineNumber), lineRect.left - 4, y, numberPaint);
            }

            if (endsWithNewline)
            {
                if (wrappedOffset > 0) wrappedOffset = 0;
                currentLineNumber++;
            }
            else
            {
                wrappedOffset++;
            }

            y += lineHeight;
        }
    }

    private void drawLinesSafely(Canvas canvas)
    {
        if (!showLines && !showNumbers) return;

        int lineHeight = textView.getLineHeight();
        // This path runs only when cjkLayout is set, where visibleLineCount equals the text's line
        // count, so every index is a real layout line and ruled lines stop at the end of the text.
        final int numberOfLines = visibleLineCount();
        int y;

        textView.getLineBounds(0, lineRect);

        for (int i = 0; i < numberOfLines; i++ )
        {
            // Each row is guarded on its own, so a failing getLineBounds skips only that row.
            try
            {
                y = textView.getLineBounds(i, lineRect);
                int lineY = y + 3;  // push line down a bit from text baseline
                // Keeps the height of the last measured line, which becomes the stride handed to
                // drawWrappedNumbersSafely.
                lineHeight = lineRect.bottom - lineRect.top;

                if (showLines)
                {
                    canvas.drawLine(lineRect.left, lineY, lineRect.right, lineY, linePaint);
                }

                if ((lineNumbering == LineNumbering.COUNT_ON_SCREEN) && showNumbers)
                {
                    canvas.drawText(String.valueOf(i + 1), lineRect.left - 4, y, numberPaint);
                }
            }
            catch (Exception e) { }

        }

        if (lineNumbering == LineNumbering.COUNT_WRAPPED)
        {
            drawWrappedNumbersSafely(canvas, lineHeight);
        }
    }


    void applySettings(Context context)
    {
        // Fresh objects are built on each call, so calling again picks up changed theme colors and
        // preferences.
        lineRect = new Rect();

        linePaint = new Paint();
        int lineColor = AppUtils.getThemeColor(context, R.attr.emphasizeColor);
        linePaint.setColor(lineColor);
        linePaint.setAlpha(100);
        linePaint.setStyle(Paint.Style.STROKE);

        showLines = AppUtils.PrefUtils.getPrefBoolean(context, context.getString(R.string.settings_key_show_note_line), false);

        lineNumbering = readLineNumbering(context);
        showNumbers = (lineNumbering != LineNumbering.DO_NOT_SHOW);

        // Copies the line paint's color and alpha of 100, then fills glyphs at 75% of the line
        // height, right-aligned; a line height of 40 gives a text size of 30.
        numberPaint = new Paint(linePaint);

        int textSize = (int)(textView.getLineHeight() * 0.75f);
        numberPaint.setStyle(Paint.Style.FILL);
        numberPaint.setTextSize(textSize);
        numberPaint.setTextAlign(Paint.Align.RIGHT);

        boolean formatBarEnabled = FormatBarFragment.isFormatBarEnabled(context.getApplicationContext());
        String language = Locale.getDefault().getLanguage();
        cjkLayout = (formatBarEnabled || (!TextUtils.isEmpty(language) && (language.equals("ja") || language.equals("ko"))));
    }


    void drawDecorations(Canvas canvas)
    {
        // The measuring path draws everything itself, so the fixed-stride loop below is skipped.
        if (cjkLayout)
        {
            drawLinesSafely(canvas);
            return;
        }

        if (!showLines && !showNumbers) return;

        final int lineHeight = textView.getLineHeight();
        // Ruled lines sit 10% of the line height below each baseline, so a line height of 40 puts
        // them 4 px down.
        final int underlineOffset = (int)(lineHeight * 0.1f);
        final int numberOfLines = visibleLineCount();

        int y = textView.getLineBounds(0, lineRect);

        for (int i = 0; i < numberOfLines; i++)
        {
            if (showLines)
            {
                // real line
                canvas.drawLine(lineRect.left, y + underlineOffset, lineRect.right, y + underlineOffset, linePaint);
            }

            if ((lineNumbering == LineNumbering.COUNT_ON_SCREEN) && showNumbers)
            {
                // line numbers
                canvas.drawText(String.valueOf(i + 1), lineRect.left - 4, y, numberPaint);
            }

            y += lineHeight;
        }

        if (lineNumbering == LineNumbering.COUNT_WRAPPED)
        {
            drawWrappedNumbers(canvas, lineHeight);
        }
    }

    public void updateGutterPadding()
    {
        if (!showNumbers) return;

        // Recomputes only when the count changes; lastLineCount starts at 0, so a count of 0 never
        // sets padding.
        int lineCount = visibleLineCount();
        if (lineCount != lastLineCount)
        {
            lastLineCount = lineCount;

            float sidePadding = 8;
            int respectLeftEdge = 4;
            // Width of the count's digits plus 12 px: a count of 120 whose text measures 30 px
            // gives a left padding of 42. The count is never below the number of layout lines, so
            // it also covers every COUNT_WRAPPED number.
            int maxNumWidth = (int)(numberPaint.measureText(String.valueOf(lineCount)) + sidePadding + respectLeftEdge);

            // Posted so setPadding runs after the current callback, such as onTextChanged or
            // onSizeChanged, has returned; the top, right and bottom padding are kept.
            textView.post(() ->
            {
                textView.setPadding(maxNumWidth, textView.getPaddingTop(), textView.getPaddingRight(), textView.getPaddingBottom());
            });
        }
    }
}
