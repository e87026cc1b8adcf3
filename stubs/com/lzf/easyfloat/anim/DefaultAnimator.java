package com.lzf.easyfloat.anim;

import android.animation.Animator;
import android.view.View;
import android.view.WindowManager;

import com.lzf.easyfloat.enums.SidePattern;

/**
 * Stand-in for EasyFloat's animator. By default a float has no animation (null); subclasses
 * return their own. The stand-in plays the enter animation when a float is shown.
 */
public class DefaultAnimator {
    public Animator enterAnim(View view, WindowManager.LayoutParams params, WindowManager windowManager, SidePattern sidePattern) {
        return null;
    }

    public Animator exitAnim(View view, WindowManager.LayoutParams params, WindowManager windowManager, SidePattern sidePattern) {
        return null;
    }
}
