package com.googlecode.tesseract.android;

/**
 * Stand-in for tess-two's ResultIterator over bytedeco's: it starts on the first element and
 * next(level) moves to the following one, returning false at the end.
 */
public class ResultIterator {
    private final org.bytedeco.tesseract.ResultIterator it;

    ResultIterator(org.bytedeco.tesseract.ResultIterator it) {
        this.it = it;
    }

    public boolean next(int level) {
        return it.Next(level);
    }

    public String getUTF8Text(int level) {
        return TessBaseAPI.text(it.GetUTF8Text(level));
    }

    /** {left, top, right, bottom} of the current element. */
    public int[] getBoundingBox(int level) {
        int[] left = new int[1], top = new int[1], right = new int[1], bottom = new int[1];
        it.BoundingBox(level, left, top, right, bottom);
        return new int[]{left[0], top[0], right[0], bottom[0]};
    }

    /** Frees the native iterator. */
    public void delete() {
        org.bytedeco.tesseract.global.tesseract.TessResultIteratorDelete(it);
    }
}
