/*
 * TextView that draws CustomizableNoteView's ruled lines and numbers under its text, and updates
 * the gutter padding whenever its size or text changes.
 */
package com.quanedex.notepat.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class NoteTextView extends AppCompatTextView
{
    private CustomizableNoteView noteView;

    public NoteTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        /* Lines and numbers */
        noteView = new CustomizableNoteView(context, this);
        noteView.applySettings(context);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Drawn before super.onDraw so the text lies over the lines and numbers.
        if (null != noteView)
        {
            noteView.drawDecorations(canvas);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (null != noteView)
        {
            noteView.updateGutterPadding();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (null != noteView)
        {
            noteView.updateGutterPadding();
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type)
    {
        super.setText(text, type);
        // noteView is still null if setText or onTextChanged runs from the superclass constructor,
        // which is why each hook checks it.
        if (null != noteView)
        {
            noteView.updateGutterPadding();
        }
    }
}
