package com.lzf.easyfloat.enums;

/**
 * Stand-in for EasyFloat's show pattern: the project only uses floats shown at all times.
 */
public enum ShowPattern {
    ALL_TIME
}
