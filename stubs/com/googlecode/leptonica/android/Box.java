package com.googlecode.leptonica.android;

import android.graphics.Rect;

/**
 * Stand-in for tess-two's Box: one rectangle (x, y, width, height) from Leptonica.
 */
public class Box {
    private final int x, y, width, height;

    public Box(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rect getRect() {
        return new Rect(x, y, x + width, y + height);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** tess-two frees the native box here; this box holds no native memory, so nothing is left to free. */
    public void recycle() {
    }
}
