/*
 * Runs Tesseract OCR for uni-app JavaScript on an image file, using chi_sim language data copied
 * from the app's tessdata assets into its external files folder. init and every OCR method check
 * for that folder and call deepFile to copy the assets when it is missing; the OCR methods then
 * point the one shared TessBaseAPI at the folder's parent. ocr and ocr222 grayscale the image with
 * convertGray first, while ocr2 does not. ocr and ocr222 return a JSONObject, while ocr2 and
 * getScreenshot answer through a UniJSCallback. The shared baseApi, pic_path and result fields are
 * overwritten on each call, so overlapping calls on one instance would share them.
 */
package com.example.luckocr;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.googlecode.leptonica.android.Box;
import com.googlecode.leptonica.android.Pixa;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Main extends WXModule {
    /**
     * Tesseract looks for chi_sim.traineddata inside the tessdata folder under the path given to
     * init.
     */
    private static final String LANGUAGE = "chi_sim";
    /**
     * Static, so every instance sees the last path set; each call rebuilds it from
     * getExternalFilesDir with a trailing slash.
     */
    private static String LANGUAGE_PATH = "";
    private ColorMatrix colorMatrix;
    /**
     * One recognizer per module, re-initialised by each OCR call before use.
     */
    private TessBaseAPI baseApi = new TessBaseAPI();
    private String pic_path;
    private String result;
    /**
     * Created with the module, so it posts to the looper of the thread that built it.
     */
    private Handler handler = new Handler();
    // 识别 pic_path 中的图片（灰度化后）
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Recognises the grayscale image at pic_path and stores the text in result; a file
            // that can't be decoded gives null from convertGray and ends the run.
            Bitmap image = convertGray(BitmapFactory.decodeFile(pic_path));
            if (image == null) {
                return;
            }
            baseApi.setImage(image);
            result = baseApi.getUTF8Text();
            handler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };

    @UniJSMethod(uiThread = false)
    public JSONObject init(JSONObject options) {

        // Answers at once: data "init" when the copy had to be scheduled, "success" when the
        // tessdata folder already exists. Only failures set code, to "fail".
        JSONObject res = new JSONObject();
        String message = "";
        Context context;

        try{

            context = mUniSDKInstance.getContext();
            LANGUAGE_PATH = context.getExternalFilesDir("") + "/";

            // deepFile makes the folder before copying into it, so a check made while the delayed
            // copy is still running already sees the folder.
            if (!new File(LANGUAGE_PATH + "/tessdata/").exists()) {
                Handler handler = new Handler();
                // The copy runs about 10 ms later on this Handler, so it is not finished when init
                // returns.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        //延迟执行的方法
                        deepFile(context,"tessdata");
                    }
                }, 10);
                res.put("data", "init");
            }else {
                res.put("data", "success");
            }

        } catch (Exception e) {
            e.printStackTrace();
            message = e.getMessage();
            Log.e("ocr", "fail");
            res.put("code","fail");
            res.put("data", message);
        }

        return res;
    }

    @UniJSMethod(uiThread = false)
    public  Boolean hasGalleryPermission(JSONObject options) {
        try {
            if(hasGalleryPermission(mUniSDKInstance.getContext())){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ocr","fail");
            return false;
        }
        return false;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject ocr(JSONObject options) {
        // Recognises the grayscaled image at options.path with the page segmentation mode given in
        // options.mode.
        Log.e("ocr","ocr");
        Context context = mUniSDKInstance.getContext();
        JSONObject res = null;
        try{
            res = new JSONObject();

            pic_path = options.getString("path");
            // A missing mode unboxes null and throws, which lands in the fail branch.
            int pageSegMode = options.getInteger("mode");
            LANGUAGE_PATH = context.getExternalFilesDir("") + "/";

            if (!new File(LANGUAGE_PATH + "/tessdata/").exists()) {
                deepFile(context,"tessdata");
            }

            // Any asset copy above is synchronous, so the language file is in place before init
            // reads the folder.
            baseApi.init(LANGUAGE_PATH, LANGUAGE);//初始化，tessdata目录的父目录，language
            baseApi.setPageSegMode(pageSegMode);//设置分割模式，3普通设置，7单行，10单字

            //对图片进行灰度化处理

            Bitmap image = BitmapFactory.decodeFile(pic_path);
            image = this.convertGray(image);
            baseApi.setImage(image);//添加需要识别的图片

            result = baseApi.getUTF8Text(); //result是最终识别结果
            // The word boxes are fetched and released at once; only the full text is returned.
            Pixa words =  baseApi.getWords();
            words.recycle();
            res.put("data",result);
            res.put("code","success");
            Log.e("ocr",result);
        } catch (Exception e) {
            e.printStackTrace();
            String message = e.getMessage();
            Log.e("ocr", "fail");
            res.put("code", "fail");
            // Failures return code "fail" with a fixed prefix followed by the exception message.
            res.put("data", "\u672a\u77e5\u5931\u8d25" + message);
            Log.e("moveFile", "fail");
        }
        return res;
    }

    @UniJSMethod(uiThread = false)
    public void ocr2(JSONObject options,UniJSCallback callback) {
        Log.e("ocr","ocr");
        Context context = mUniSDKInstance.getContext();
        try{

            pic_path = options.getString("path");
            LANGUAGE_PATH = context.getExternalFilesDir("") + "/";

            if (!new File(LANGUAGE_PATH + "/tessdata/").exists()) {
                deepFile(context,"tessdata");
            }

            baseApi.init(LANGUAGE_PATH, LANGUAGE);
            baseApi.setPageSegMode(3);//设置模式，3普通设置
            // No convertGray here, so colour images go to Tesseract unchanged.
            Bitmap image = BitmapFactory.decodeFile(pic_path);

            baseApi.setImage(image);
            result = baseApi.getUTF8Text(); //result是最终识别结果
            Pixa words =  baseApi.getWords();
            words.recycle();

            JSONObject res = new JSONObject();
            res.put("data",result);
            res.put("code","success");
            Log.e("ocr",result);
            callback.invoke(res);
        } catch (Exception e) {
            e.printStackTrace();
            String message = e.getMessage();
            Log.e("ocr","fail");

            JSONObject res = new JSONObject();
            // On failure, data is the bare exception message with no prefix.
            res.put("data", message);
            res.put("code", "fail");
            callback.invoke(res);
        }
    }

    @UniJSMethod(uiThread = true)
    public void getScreenshot(JSONObject options,UniJSCallback callback) {
        // Runs on the UI thread and answers the path ScreenshotFetcher returns for options.min, or
        // code fail with data "not found" when it returns null.
        Log.e("ocr","ocr");
        Context context = mUniSDKInstance.getContext();
        try{

            JSONObject res = new JSONObject();

            // A missing min unboxes null and throws, which is answered as fail with the exception
            // message.
            String latestScreenshotPath = ScreenshotFetcher.fetchLatestScreenshot(context,options.getInteger("min"));

            if (latestScreenshotPath != null) {
                res.put("code","success");
                res.put("data",latestScreenshotPath);
                Log.e("ocr","\u6700\u65b0\u622a\u56fe\u8def\u5f84: " + latestScreenshotPath);
            }else{
                res.put("code","fail");
                res.put("data","not found");
                Log.e("ocr","\u672a\u627e\u5230\u7b26\u5408\u6761\u4ef6\u7684\u622a\u56fe");
            }

            callback.invoke(res);
        } catch (Exception e) {
            e.printStackTrace();
            String message = e.getMessage();
            Log.e("ocr","fail");

            JSONObject res = new JSONObject();
            res.put("data", message);
            res.put("code", "fail");
            callback.invoke(res);
        }
    }

    @UniJSMethod(uiThread = false)
    public JSONObject ocr222(JSONObject options) {
        Log.e("ocr","ocr");
        Context context = mUniSDKInstance.getContext();
        JSONObject res = null;
        try{

            res = new JSONObject();

            pic_path = options.getString("path");
            LANGUAGE_PATH = context.getExternalFilesDir("") + "/";

            if (!new File(LANGUAGE_PATH + "/tessdata/").exists()) {
                deepFile(context,"tessdata");
            }

            baseApi.init(LANGUAGE_PATH, LANGUAGE);//初始化，tessdata目录的父目录，language
            baseApi.setPageSegMode(3);//设置分割模式，3普通设置

            //对图片进行灰度化处理

            Bitmap image = BitmapFactory.decodeFile(pic_path);
            image = this.convertGray(image);
            baseApi.setImage(image);//添加需要识别的图片

            result = baseApi.getUTF8Text(); //result是最终识别结果
            Pixa words =  baseApi.getWords();
            // Each pass narrows recognition to one word's rectangle. That text is only printed,
            // while data keeps the full-page result read before the loop.
            for (int i = 0; i < words.size(); i++) {
                Box box =  words.getBox(i);
                Rect rect = box.getRect();
                System.out.println("\u6587\u5b57\u5757\u5750\u6807: " + rect.toString());
                System.out.println("x:"+box.getX());
                System.out.println("h:"+box.getY());
                System.out.println("w:"+box.getWidth());
                System.out.println("h:"+box.getHeight());
                baseApi.setRectangle(rect);
                String text = baseApi.getUTF8Text();
                System.out.println("\u8bc6\u522b\u6587\u5b57: " + text);
                // Each Box is released once its rectangle has been used, and the Pixa after the
                // loop.
                box.recycle();
            }
            words.recycle();
            res.put("data",result);
            res.put("code","success");
            Log.e("ocr",result);

        } catch (Exception e) {
            e.printStackTrace();
            String message = e.getMessage();
            Log.e("ocr","fail");
            res.put("code", "fail");
            res.put("data", "\u672a\u77e5\u5931\u8d25" + message);
            Log.e("moveFile", "fail");
        }
        return res;
    }


    /**
     * 此函数是bitmap 转灰白
     */
    public Bitmap convertGray(Bitmap bitmap) {
        // A null input gives a null output, so callers can pass the result of an undecodable file
        // straight through.
        if (bitmap == null) {
            return null;
        }
        // 创建一个相同尺寸的可变的位图区,用于绘制调色板
        this.colorMatrix = new ColorMatrix();
        // Saturation 0 maps each colour to its luminance, so the copy is gray and keeps its alpha.
        colorMatrix.setSaturation(0);// Remove color
        ColorMatrixColorFilter mColorFilter = new ColorMatrixColorFilter(colorMatrix);
        Paint mPaint = new Paint();
        mPaint.setColorFilter(mColorFilter);
        // The source is drawn onto a new bitmap and is left unchanged; the colorMatrix field is
        // replaced on each call.
        Bitmap bmpGrayScale = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(bmpGrayScale);
        mCanvas.drawBitmap(bitmap, 0, 0, mPaint);

        return bmpGrayScale;
    }



    // 图片二值化，大于阈值的灰度转为255，反之为0
    private Bitmap binaryzation(Bitmap img, final int gray) {
        // Returns a mutable copy in which each pixel is black or white, with its alpha kept.
        int width = img.getWidth();
        int height = img.getHeight();

        Bitmap binarymap;
        binarymap = img.copy(Bitmap.Config.ARGB_8888, true);

        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                int col = binarymap.getPixel(i, j);
                int alpha = col & 0xFF000000;
                int red = (col & 0x00FF0000) >> 16;
                int green = (col & 0x0000FF00) >> 8;
                int blue = (col & 0x000000FF);
                // Each channel is first cut to 0 or 255 against gray (strictly greater), then the
                // results are weighted 0.3/0.59/0.11, and a sum over 95 becomes white. With gray
                // 128, pixel (200,200,50) gives 76+150=226, white, and (200,100,50) gives 76,
                // black. So white needs green over the threshold, or red and blue together (104).
                int average = (int)((red > gray?255:0)*0.3 + (green > gray?255:0)*0.59
                        + (blue > gray?255:0)*0.11);
                average = average > 95 ? 255 : 0;
                binarymap.setPixel(i, j, alpha | (average << 16) | (average << 8) | average);
            }
        }
        return binarymap;
    }


    /**
     * Copies the asset path src, whether a file or a folder, to the same relative path under the
     * external files folder, recursing into folders.
     */
    public void deepFile(Context context,String src) {
        String storageDirectory = context.getExternalFilesDir(null) +"/" ;
        try {
            AssetManager manager = context.getAssets();
            // AssetManager.list returns no names for a file, or for an empty folder, so an empty
            // array sends src to the copy branch.
            String[] files = manager.list(src); //tessdata
            if (files.length > 0) {   // 目录
                new File(storageDirectory + src).mkdirs();
                for (String file : files) {
                    deepFile(context, src + "/" + file);
                    // These two steps append the entry and strip it again, leaving src unchanged:
                    // tessdata becomes tessdata/chi_sim.traineddata, then tessdata again.
                    src = src + "/" + file;
                    src = src.substring(0, src.lastIndexOf('/'));
                }
            } else {                  // 文件
                try (InputStream inputStream = manager.open(src);
                     FileOutputStream outputStream = new FileOutputStream(new File(storageDirectory + src))) {
                    byte[] buffer = new byte[1024];
                    int length;
                    // Copies in 1 KB chunks; try-with-resources closes both streams even when a
                    // read or write fails.
                    while ((length = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A partial copy is removed, so the next call finds no folder and copies again.
            File dir = new File(storageDirectory + src.split("/")[0]);
            // For a failure under tessdata/..., the first path segment names the tessdata folder;
            // the files directly inside it are deleted before the folder itself.
            File[] copied = dir.listFiles();
            for (int i = 0; copied != null && i < copied.length; i++) {
                copied[i].delete();
            }
            dir.delete();
        }

    }

    /**
     * True only when both READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE are granted; if either
     * is missing, the result is false.
     */
    public static boolean hasGalleryPermission(Context context) {
        // 检查读写外部存储权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

}
