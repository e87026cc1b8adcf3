/*
 * Keeps each shown float in a static map by tag, so every static call finds it through that map,
 * and a null tag means the default one.
 */
package com.lzf.easyfloat;

import android.animation.Animator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.lzf.easyfloat.anim.DefaultAnimator;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.interfaces.OnInvokeView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the EasyFloat library: each float is an overlay window added through the context's
 * WindowManager and kept by tag. Floats start not focusable; update(tag) lets one take focus (so
 * the clipboard can be read), update2(tag) gives it back, updateFloat(tag) lays it out again.
 * Dragging, side snapping and the show pattern are not kept: the project's floats need none.
 */
public class EasyFloat {
    private static final String DEFAULT_TAG = "default";
    private static final Map<String, Builder> floats = new HashMap<>();

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static void show(String tag) {
        Builder f = floats.get(tagOf(tag));
        if (f != null) {
            f.view.setVisibility(View.VISIBLE);
            if (f.callbacks != null) f.callbacks.show(f.view);
        }
    }

    public static void hide(String tag) {
        Builder f = floats.get(tagOf(tag));
        if (f != null) {
            f.view.setVisibility(View.GONE);
            if (f.callbacks != null) f.callbacks.hide(f.view);
        }
    }

    public static void dismiss(String tag) {
        Builder f = floats.remove(tagOf(tag));
        if (f != null) {
            // The view is removed at once and the animator's exitAnim is never played, unlike
            // EasyFloat, which plays the exit animation before removing the float.
            f.windowManager.removeView(f.view);
            if (f.callbacks != null) f.callbacks.dismiss();
        }
    }

    public static View getFloatView(String tag) {
        Builder f = floats.get(tagOf(tag));
        return f == null ? null : f.view;
    }

    /** The float may take focus. */
    public static void update(String tag) {
        setFocusable(tag, true);
    }

    /** The float gives focus back. */
    public static void update2(String tag) {
        setFocusable(tag, false);
    }

    /** Lays the float's window out again, e.g. after its content changed size. */
    public static void updateFloat(String tag) {
        Builder f = floats.get(tagOf(tag));
        if (f != null) f.windowManager.updateViewLayout(f.view, f.params);
    }

    private static void setFocusable(String tag, boolean focusable) {
        Builder f = floats.get(tagOf(tag));
        if (f == null) return;
        if (focusable) {
            f.params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            f.params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        f.windowManager.updateViewLayout(f.view, f.params);
    }

    private static String tagOf(String tag) {
        return tag == null ? DEFAULT_TAG : tag;
    }

    public static class Builder {
        private final Context context;
        private String tag;
        private DefaultAnimator animator;
        private SidePattern sidePattern = SidePattern.DEFAULT;
        private OnFloatCallbacks callbacks;
        private int layoutId;
        private OnInvokeView invokeView;
        private int gravity = Gravity.START | Gravity.TOP;
        private int x, y;
        private boolean matchWidth, matchHeight;
        private View view;
        private WindowManager.LayoutParams params;
        private WindowManager windowManager;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setAnimator(DefaultAnimator animator) {
            this.animator = animator;
            return this;
        }

        public Builder setShowPattern(ShowPattern showPattern) {
            return this;
        }

        /**
         * The argument is ignored; EasyFloat uses it to let a text field inside the float take
         * keyboard input.
         */
        public Builder hasEditText(boolean hasEditText) {
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setMatchParent(boolean width, boolean height) {
            matchWidth = width;
            matchHeight = height;
            return this;
        }

        public Builder setSidePattern(SidePattern sidePattern) {
            this.sidePattern = sidePattern;
            return this;
        }

        public Builder setLayoutChangedGravity(int gravity) {
            return this;
        }

        public Builder setLayout(int layoutId, OnInvokeView invokeView) {
            this.layoutId = layoutId;
            this.invokeView = invokeView;
            return this;
        }

        public Builder registerCallbacks(OnFloatCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setGravity(int gravity, int offsetX, int offsetY) {
            this.gravity = gravity;
            return setLocation(offsetX, offsetY);
        }

        public Builder setDragEnable(boolean dragEnable) {
            return this;
        }

        public Builder setLocation(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        /** Does nothing when a float with this tag is already shown. */
        public void show() {
            tag = tagOf(tag);
            if (floats.containsKey(tag)) return;
            view = LayoutInflater.from(context).inflate(layoutId, null);
            if (invokeView != null) invokeView.invoke(view);
            params = new WindowManager.LayoutParams(
                    matchWidth ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT,
                    matchHeight ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = gravity;
            params.x = x;
            params.y = y;
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // Added with no check for the overlay permission, unlike EasyFloat, which checks for
            // it before showing.
            windowManager.addView(view, params);
            floats.put(tag, this);
            if (animator != null) {
                Animator enter = animator.enterAnim(view, params, windowManager, sidePattern);
                if (enter != null) enter.start();
            }
            if (callbacks != null) callbacks.createdResult(true, null, view);
        }
    }
}
