package com.lzf.easyfloat.interfaces;

import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for EasyFloat's float life-cycle callbacks. The stand-in fires createdResult, show, hide
 * and dismiss; it has no dragging, so drag, dragEnd and touchEvent are never called.
 */
public interface OnFloatCallbacks {
    void createdResult(boolean isCreated, String msg, View view);

    void dismiss();

    void drag(View view, MotionEvent event);

    void dragEnd(View view);

    void hide(View view);

    void show(View view);

    void touchEvent(View view, MotionEvent event);
}
