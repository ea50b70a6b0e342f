/*
 * Routes touches on a TextView so that taps on ClickableSpans fire, while other touches keep the
 * inherited arrow-key caret and selection behaviour. A press over a span selects its text range,
 * and the matching release runs its onClick. Any other event type, or a position with no span,
 * falls through to the base class.
 */
package com.quanedex.notepat.notes;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class ClickableMovementMethod extends ArrowKeyMovementMethod {
    private static ClickableMovementMethod instance;

    /**
     * Creates one shared instance lazily on the first call and returns that same instance on every
     * later call.
     */
    public static MovementMethod getInstance() {
        if (instance == null)
            instance = new ClickableMovementMethod();

        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Subtracting padding and adding scroll turns view-relative touch coordinates into
            // layout coordinates. For example, a touch at x=50 with 16px left padding and 100px
            // horizontal scroll maps to layout x=134.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] clickableSpans = buffer.getSpans(off, off, ClickableSpan.class);

            if (clickableSpans.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    clickableSpans[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(clickableSpans[0]),
                            buffer.getSpanEnd(clickableSpans[0]));
                }
                // Returning true consumes the event, so the base class does not also move the
                // caret for this touch.
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
