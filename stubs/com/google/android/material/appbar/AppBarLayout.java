// Stand-in for the material AppBarLayout (com.google.android.material is not served here):
// a vertical linear layout.
package com.google.android.material.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * No scrolling behaviour, unlike material's AppBarLayout.
 */
public class AppBarLayout extends LinearLayout {
    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
