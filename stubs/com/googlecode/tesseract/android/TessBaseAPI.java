package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.googlecode.leptonica.android.Pixa;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.tesseract.global.tesseract;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for tess-two's TessBaseAPI (its natives are Android-only): hands each call on to
 * bytedeco's Tesseract. init takes the parent folder of tessdata, as tess-two does. Tesseract
 * crashes the process when asked to read without loaded data, so then the calls throw instead.
 */
public class TessBaseAPI {
    public static final class PageIteratorLevel {
        public static final int RIL_SYMBOL = 4;
    }

    private final org.bytedeco.tesseract.TessBaseAPI api = new org.bytedeco.tesseract.TessBaseAPI();
    private boolean initialized;

    public boolean init(String datapath, String language) {
        initialized = api.Init(new File(datapath, "tessdata").getPath(), language) == 0;
        return initialized;
    }

    public void setPageSegMode(int mode) {
        api.SetPageSegMode(mode);
    }

    public void setImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        setPixels(argb, width, height);
    }

    /** Gives Tesseract the ARGB pixels as 24-bit RGB rows; alpha is dropped. */
    void setPixels(int[] argb, int width, int height) {
        byte[] rgb = new byte[argb.length * 3];
        for (int i = 0; i < argb.length; i++) {
            rgb[i * 3] = (byte) (argb[i] >> 16);
            rgb[i * 3 + 1] = (byte) (argb[i] >> 8);
            rgb[i * 3 + 2] = (byte) argb[i];
        }
        api.SetImage(rgb, width, height, 3, width * 3);
    }

    public void setRectangle(Rect rect) {
        api.SetRectangle(rect.left, rect.top, rect.width(), rect.height());
    }

    public String getUTF8Text() {
        checkInit();
        return text(api.GetUTF8Text());
    }

    /** The word boxes of the page. */
    public Pixa getWords() {
        checkInit();
        return new Pixa(api.GetWords((PointerPointer) null));
    }

    /** Recognizes the page and returns an iterator standing on its first element, or null. */
    public ResultIterator getResultIterator() {
        checkInit();
        if (api.Recognize(null) != 0) return null;
        org.bytedeco.tesseract.ResultIterator it = api.GetIterator();
        return it == null || it.isNull() ? null : new ResultIterator(it);
    }

    private void checkInit() {
        if (!initialized) throw new IllegalStateException("Tesseract is not initialized");
    }

    /** Reads and frees a text Tesseract allocated. */
    static String text(BytePointer p) {
        if (p == null || p.isNull()) return null;
        String s = p.getString(StandardCharsets.UTF_8);
        tesseract.TessDeleteText(p);
        return s;
    }
}
