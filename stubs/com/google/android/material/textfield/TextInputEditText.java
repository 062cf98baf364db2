// Stand-in for the material TextInputEditText (com.google.android.material is not served here):
// a plain AppCompat edit text.
package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class TextInputEditText extends AppCompatEditText {
    public TextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
