/*
 * Behaves like AppCompatEditText except that its autofill type is always AUTOFILL_TYPE_NONE, so
 * the Android autofill framework gets no value from it to fill or save.
 */
package com.quanedex.notepat.ui.password;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextDisablingGooglePasswordManager extends AppCompatEditText
{
    public EditTextDisablingGooglePasswordManager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public int getAutofillType()
    {
        return View.AUTOFILL_TYPE_NONE;
    }
}
