/*
 * Note editor that hands ruled lines, numbers and gutter padding to a CustomizableNoteView, and
 * draws its text through a SafeDrawHelper on the API levels that the helper flags. The config from
 * AppComponents.getAdConfig() decides whether autofill is turned off. Through
 * FormatCorrectingInputConnection.shouldFixComposition, it also decides whether the keyboard's
 * input connection is wrapped. Size and text changes keep the gutter current, large edits
 * re-evaluate emoji compat, and selection changes reach an optional SelectionListener.
 */
package com.quanedex.notepat.ui.views;

import com.quanedex.notepat.utils.functional.Consumer;
import callbacks.SelectionListener;
import app.config.ConfigSource;
import app.core.AppComponents;
import logging.Logger2;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.quanedex.notepat.customfixes.DisableGrammarlyFix;
import com.quanedex.notepat.notes.FormatCorrectingInputConnection;
import com.quanedex.notepat.settings.AppConfigParam;

// Custom note EditText:
// * Fires onSelectionChanged() listener
// * Draws lines - real lines and/or number lines
// * Works around a draw bug on some API levels
// * Toggles emoji compat for long texts
// * Grammarly fix
public class NoteEditText extends AppCompatEditText
{
    /**
     * Read once from config in the constructor and consulted by getAutofillType.
     */
    private boolean autofillNone = false;
    private final CustomizableNoteView noteView;
    private SafeDrawHelper drawHelper;
    private SelectionListener selectionListener;

    private ConfigSource settings;
    private Logger2 logger;

    public NoteEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        /* Draws lines and numbers */
        noteView = new CustomizableNoteView(context, this);
        noteView.applySettings(context);

        // The default draw action is TextView's own onDraw, run inside SafeDrawHelper's try block
        // so its exceptions can be caught there.
        drawHelper = new SafeDrawHelper(this, (canvas) -> super.onDraw((Canvas) canvas));

        // settings must be set before loadAutofillSetting and before any input connection is
        // created, since both read it.
        settings = AppComponents.getInstance(context).getAdConfig();
        logger = AppComponents.getInstance(context).getDataCache();
        applyGrammarlyFix(context);
        loadAutofillSetting();

        // Content capture importance for newer API levels
        Integer importance = contentCaptureImportance(Build.VERSION.SDK_INT);
        // setImportantForContentCapture exists only from API R, hence the second check; a null
        // importance keeps the platform default.
        if(null != importance && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            setImportantForContentCapture(importance);
        }
    }

    private void loadAutofillSetting()
    {
        this.autofillNone = settings.getBoolean(AppConfigParam.NOTE_EDIT_AUTOFILL_NONE);
    }

    private void applyGrammarlyFix(Context context)
    {
        try
        {
            DisableGrammarlyFix grammarlyFix = new DisableGrammarlyFix(context);
            if (grammarlyFix.needsFix())
            {
                grammarlyFix.applyToView(this);
            }
        }
        catch (Exception e)
        {
            AppComponents.getInstance(context).getDataCache().log("[NoEdTe] apGrFi, " + e);
        }
    }


    /** Content capture importance for the running API level, or null to keep the default **/
    @Nullable
    public static Integer contentCaptureImportance(int apiLevel)
    {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.VANILLA_ICE_CREAM)
        {
            return IMPORTANT_FOR_CONTENT_CAPTURE_NO;
        }
        return null;
    }

    @Override
    public int getAutofillType()
    {
        int autofillType = super.getAutofillType();
        // Autofill types exist only from API O; below that, or when the config flag is off, the
        // inherited type is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && autofillNone)
        {
            return View.AUTOFILL_TYPE_NONE;
        }
        return autofillType;
    }

    @Nullable
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttributes)
    {
        InputConnection ic = super.onCreateInputConnection(outAttributes);
        // When required, wraps the base connection and gives the wrapper this view, the listener
        // set at this moment and the logger.
        if(FormatCorrectingInputConnection.shouldFixComposition(settings, getContext()))
        {
            return new FormatCorrectingInputConnection(ic, this, selectionListener, logger);
        }
        return ic;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if(null != noteView)
        {
            // Decorations are drawn before the text, so the text paints over the ruled lines and
            // numbers.
            noteView.drawDecorations(canvas);
        }

        // On flagged API levels the text is drawn through drawHelper instead of the direct super
        // call below.
        if (drawHelper.needsSafeDraw())
        {
            drawHelper.drawSafely(canvas);
            return;
        }

        super.onDraw(canvas);
    }


    @Override
    protected void onSelectionChanged(int selStart, int selEnd)
    {
        super.onSelectionChanged(selStart, selEnd);
        if (null != selectionListener)
        {
            selectionListener.onSelectionChanged(selStart, selEnd);
        }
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

        try
        {
            // after a large change, enable emoji compat only for short texts
            int lengthDiff = lengthAfter - lengthBefore;
            // Only an edit that changes the length by more than 2500 chars re-evaluates emoji
            // compat. Pasting 3000 chars into an empty note disables it, and deleting 2600 of 2700
            // chars enables it; smaller edits never toggle it.
            if (Math.abs(lengthDiff) > 2500)
            {
                boolean updatedEmojiVal = text.length() < 2500;
                if(updatedEmojiVal != isEmojiCompatEnabled())
                {
                    this.setEmojiCompatEnabled(updatedEmojiVal);
                }
            }
        }
        catch (Exception e) { }
    }


    /**
     * Replaces the draw action set in the constructor, so on flagged API levels super.onDraw runs
     * only if the callback calls it.
     */
    public void setOnDrawExceptionSuperOnDraw(Consumer callback)
    {
        drawHelper.setDrawAction(callback);
    }

    /**
     * The handler receives the ArrayIndexOutOfBoundsException after drawHelper has switched the
     * view to a software layer.
     */
    public void setOnDrawNoteExceptionAction(Consumer callback)
    {
        drawHelper.setExceptionHandler(callback);
    }

    /**
     * onSelectionChanged forwards every change to this listener, and a null listener stops
     * forwarding.
     */
    public void setOnSelectionChangedListener(SelectionListener selectionListener)
    {
        this.selectionListener = selectionListener;
    }

    @Override
    public void setText(CharSequence text, BufferType type)
    {
        super.setText(text, type);
        // noteView is still null while the superclass constructor runs, and TextView can call
        // setText and onTextChanged from there; these null checks cover that window.
        if (null != noteView)
        {
            noteView.updateGutterPadding();
        }
    }
}
