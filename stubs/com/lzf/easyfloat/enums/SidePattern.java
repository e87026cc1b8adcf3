package com.lzf.easyfloat.enums;

/**
 * Stand-in for EasyFloat's side pattern: which edge a float belongs to. The stand-in keeps no
 * snapping; the value is handed to the float's animator.
 */
public enum SidePattern {
    DEFAULT, RESULT_SIDE, AUTO_SIDE, BOTTOM, TOP
}
