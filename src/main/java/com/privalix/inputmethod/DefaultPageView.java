/*
 * Adds nothing to LinearLayout: the one- and two-argument constructors pass null attributes and a
 * default style of 0 down to the three-argument one.
 */
package com.privalix.inputmethod;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DefaultPageView extends LinearLayout {

    public DefaultPageView(Context context) {
        this(context, null);
    }

    public DefaultPageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }


    public DefaultPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
