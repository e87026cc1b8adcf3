package com.googlecode.leptonica.android;

import org.bytedeco.leptonica.BOXA;
import org.bytedeco.leptonica.global.leptonica;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for tess-two's Pixa: the boxes of a Leptonica BOXA (copied, then the BOXA is freed).
 */
public class Pixa {
    private final List<Box> boxes = new ArrayList<>();

    public Pixa(BOXA boxa) {
        if (boxa == null || boxa.isNull()) return;
        int[] x = new int[1], y = new int[1], w = new int[1], h = new int[1];
        for (int i = 0; i < leptonica.boxaGetCount(boxa); i++) {
            leptonica.boxaGetBoxGeometry(boxa, i, x, y, w, h);
            boxes.add(new Box(x[0], y[0], w[0], h[0]));
        }
        leptonica.boxaDestroy(boxa);
    }

    public int size() {
        return boxes.size();
    }

    public Box getBox(int index) {
        return boxes.get(index);
    }

    /** tess-two frees the native Pixa here; the Leptonica boxes are already freed, so the copies go. */
    public void recycle() {
        boxes.clear();
    }
}
