/*
 * Wraps one shared Tesseract engine held in a static field. initializeTesseract must run first: on
 * first use it copies the bundled tessdata assets into app-internal storage, then initializes the
 * engine from there. Afterwards recognizeText returns the whole-image text, and
 * recognizeTextWithCoords returns each recognized symbol with its bounding box. Both return an
 * empty result while the engine is absent. getBitmapFromPath turns a file path into the Bitmap
 * those methods take.
 */
package com.example.luckocr;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TesseractOCRUtil {
    // 使用 Tesseract OCR 进行文本识别的工具
    // 需要在 assets 中提供 tessdata 文件夹
    private static final String LANG = "chi_sim"; // 中文简体
    /**
     * Stays null until initializeTesseract runs, and is reset to null when init reports failure.
     * Both recognition methods test this field to decide whether the engine is usable.
     */
    private static TessBaseAPI tessBaseAPI;
    /**
     * 初始化 Tesseract OCR 引擎
     * @param context 上下文
     */
    public static void initializeTesseract(Context context) {
        try {
            // 初始化 TessBaseAPI 对象
            tessBaseAPI = new TessBaseAPI();
            // 获取设备上的存储路径
            String dataPath = context.getFilesDir() + "/tesseract/";
            // The copy runs only when the tessdata directory is missing, so an existing directory
            // is taken as already filled. That is why copyTesseractFiles removes the directory
            // when a copy fails.
            File dir = new File(dataPath + "tessdata");
            if (!dir.exists()) {
                dir.mkdirs(); // 确保tessdata目录存在
                copyTesseractFiles(context, dataPath);   // 初始化时拷贝一次
            }
            // init looks for the traineddata file named by the language argument under dataPath +
            // "tessdata". The path must therefore end with the separator added above.
            if (!tessBaseAPI.init(dataPath, "chi_sim_vert")) {// 初始化TessBaseAPI
                tessBaseAPI = null; // 初始化失败，识别方法按未初始化处理
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TesseractInit", "初始化Tesseract出现错误", e);
        }
    }
    /**
     * 复制Tesseract训练库文件到设备的内部存储
     * @param context 上下文
     * @param dataPath 设备上的存储路径
     */
    public static void copyTesseractFiles(Context context, String dataPath) {
        try {
            AssetManager assetManager = context.getAssets(); // 获取应用程序的AssetManager对象
            String[] files = assetManager.list("tessdata"); // 获取assets目录下的tessdata文件夹中的所有文件
            for (String filename : files) {
                File file = new File(dataPath + "tessdata/" + filename);
                // Each asset becomes a same-named file in dataPath/tessdata. Both streams are
                // closed by try-with-resources even when a read or write fails.
                try (InputStream inputStream = assetManager.open("tessdata/" + filename);
                     OutputStream outputStream = new FileOutputStream(file)) {
                    // 开始复制文件
                    byte[] buffer = new byte[1024];
                    int length;
                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                    while ((length = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }
                    outputStream.flush();
                }
            }
        } catch (IOException e) {
            // On any IOException the partly filled directory is emptied and then removed. Its
            // files are deleted first because File.delete only removes an empty directory. The
            // existence check in initializeTesseract then triggers a fresh copy next time.
            e.printStackTrace();
            // 拷贝失败时删除已拷贝的文件和目录，下次初始化时重新拷贝
            File dir = new File(dataPath + "tessdata");
            File[] copied = dir.listFiles();
            for (int i = 0; copied != null && i < copied.length; i++) {
                copied[i].delete();
            }
            dir.delete();
        }
    }

    /**
     * 拷贝训练数据文件到设备存储
     * @param context 上下文
     * @param assetFolder assets目录下的训练数据文件夹
     */
    private static void copyTrainedDataFromAssets(Context context, String assetFolder) throws IOException {
        // 获取设备存储目录
        File directory = new File(context.getFilesDir().getAbsolutePath() + File.separator + assetFolder);
        // 如果目录不存在，则创建
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // 获取assets目录下的训练数据文件夹内容
        String[] files = context.getAssets().list(assetFolder);
        // 遍历assets目录下的训练数据文件夹内容，将文件拷贝到设备存储
        if (files != null) {
            // The asset path and the destination path both concatenate assetFolder and filename
            // with no separator between them. assetFolder must therefore end with a separator, for
            // example "tessdata/", for both paths to land inside the folder.
            for (String filename : files) {
                // 获取文件输入流
                InputStream in = context.getAssets().open(assetFolder + filename);
                // 获取文件输出流
                FileOutputStream out = new FileOutputStream(context.getFilesDir().getAbsolutePath() + File.separator + assetFolder + filename);
                // 拷贝文件内容
                byte[] buffer = new byte[1024];
                int read;
                // The loop stops at the first read that returns 0 or -1. Streams are flushed and
                // closed only after it finishes normally.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.flush();
                out.close();
                in.close();
            }
        }
    }

    /**
     * Runs recognition on the bitmap and walks the result at symbol level, adding one map per
     * symbol. Each map has "text" and a "coords" map with left, top, right and bottom. The list is
     * empty when the engine is uninitialized or no iterator is returned.
     */
    public static List<Map<String, Object>> recognizeTextWithCoords(Bitmap bitmap) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (tessBaseAPI == null) {
            Log.e("TesseractError", "Tesseract尚未初始化，请先调用initializeTesseract方法");
            return result;
        }
        tessBaseAPI.setImage(bitmap);
        // Must follow setImage: the iterator reflects recognition of the image set just above.
        ResultIterator iterator = tessBaseAPI.getResultIterator();
        if (iterator != null) {
            try {
                // 按字符逐个获取识别结果
                    do {
                        String text = iterator.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_SYMBOL);
                        int[] coords = iterator.getBoundingBox(TessBaseAPI.PageIteratorLevel.RIL_SYMBOL);
                        // 检查坐标数组长度，确保其不为null且长度为4
                        if (coords != null && coords.length == 4) {
                            // The int box values are widened to float, so the coords map holds
                            // Float objects. Callers reading them must expect Float, not Integer.
                            float left = coords[0]; // 左上角x坐标
                            float top = coords[1]; // 左上角y坐标
                            float right = coords[2]; // 右下角x坐标
                            float bottom = coords[3]; // 右下角y坐标
                            Map<String, Object> wordInfo = new HashMap<>();
                            wordInfo.put("text", text);
                            Map<String, Object> coordInfo = new HashMap<>();
                            coordInfo.put("left", left);
                            coordInfo.put("top", top);
                            coordInfo.put("right", right);
                            coordInfo.put("bottom", bottom);
                            wordInfo.put("coords", coordInfo);
                            result.add(wordInfo);
                        }
                    } while (iterator.next(TessBaseAPI.PageIteratorLevel.RIL_SYMBOL));
            } catch (Exception e) {
                // An exception ends the walk but keeps the symbols already collected, so a partial
                // list is returned.
                Log.e("TesseractCoords", "Error in getting coords", e);
            }
            // Frees the native iterator. It sits after the try/catch, so it also runs after a
            // caught exception.
            iterator.delete();
        }
        return result;
    }
    /**
     * Returns the recognized text of the whole image, or an empty string when the engine is not
     * initialized.
     */
    public static String recognizeText(Bitmap bitmap) {
        if (tessBaseAPI == null) {
            Log.e("TesseractError", "Tesseract尚未初始化，请先调用initializeTesseract方法");
            return "";
        }
        tessBaseAPI.setImage(bitmap);
        // Recognition happens here, on the image set by the line above.
        return tessBaseAPI.getUTF8Text();
    }
    /**
     * 从指定路径获取 Bitmap 对象
     * @param path 图片路径
     * @return Bitmap 对象，若路径不存在或不是有效的图片文件则返回 null
     */
    public static Bitmap getBitmapFromPath(String path) {
        Bitmap bitmap = null;
        File imageFile = new File(path);
        // The null result covers both a missing file and a file that BitmapFactory cannot decode.
        if (imageFile.exists()) {
            // 若文件存在，尝试解码为 Bitmap
            bitmap = BitmapFactory.decodeFile(path);
        }
        return bitmap;
    }
}
