/*
 * Runs a view's text drawing inside a try block on API levels O and O_MR1, the only ones
 * hasDrawBug() flags. The flag is computed once in the constructor and read through
 * needsSafeDraw(), and the owner calls drawSafely only when it is true.
 */
package com.quanedex.notepat.ui.views;

import android.graphics.Canvas;
import android.os.Build;
import android.view.View;

import com.quanedex.notepat.utils.functional.Consumer;

public class SafeDrawHelper
{
    private final View view;
    private final boolean hasDrawBug;
    /**
     * Optional; when it is null, a caught exception only switches the layer type.
     */
    private Consumer exceptionHandler;
    private Consumer drawAction;

    public SafeDrawHelper(View view, Consumer drawAction)
    {
        this.view = view;
        this.drawAction = drawAction;
        this.hasDrawBug = hasDrawBug();
    }

    public static boolean hasDrawBug()
    {
        return ((Build.VERSION.SDK_INT == Build.VERSION_CODES.O /*8.0*/) ||
                (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1 /*8.1*/));
    }

    protected void drawSafely(Canvas canvas)
    {
        try
        {
            drawAction.accept(canvas);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            // On a hardware-accelerated canvas, the view switches to a software layer for later
            // draws and the handler is told; on a software canvas, the exception is dropped and
            // nothing else happens.
            if (canvas.isHardwareAccelerated())
            {
                // fall back to software rendering
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                if (null != exceptionHandler)
                {
                    exceptionHandler.accept(e);
                }
            }
        }
    }

    public void setExceptionHandler(Consumer exceptionHandler)
    {
        this.exceptionHandler = exceptionHandler;
    }

    public void setDrawAction(Consumer drawAction)
    {
        this.drawAction = drawAction;
    }


    boolean needsSafeDraw()
    {
        return this.hasDrawBug;
    }
}
