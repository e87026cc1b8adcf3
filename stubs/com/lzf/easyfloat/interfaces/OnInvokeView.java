package com.lzf.easyfloat.interfaces;

import android.view.View;

/**
 * Stand-in for EasyFloat's layout hook: gets the float's inflated view before it is shown.
 */
public interface OnInvokeView {
    void invoke(View view);
}
