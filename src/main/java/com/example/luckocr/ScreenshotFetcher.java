/*
 * Finds the newest image in shared external storage that looks like a screenshot and was added
 * within the last `period` minutes, and returns its file path or null. It queries MediaStore
 * newest-first. It returns the first row that passes both the size/path test in isScreenshot and
 * the age check. The test compares against the screen size that getScreenResolution reads from the
 * window manager.
 */
package com.example.luckocr;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Date;

public class ScreenshotFetcher {

    /**
     * 获取最近一次 N 分钟内的系统截图。
     * @param context Application 或 Activity Context
     * @param period  最近时间窗口，单位：分钟
     * @return 如果找到符合条件的截图，返回其绝对路径；否则返回 null
     */
    public static String fetchLatestScreenshot(Context context, int period) {
        ContentResolver resolver = context.getContentResolver();
        Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // 要查询的字段：图片文件路径、宽、高、入库时间
        String[] proj = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.DATE_ADDED
        };
        // 按入库时间倒序
        String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

        // The cursor is closed by try-with-resources on every return path. Any exception thrown
        // during the query or the loop is printed, and the method falls through to return null.
        try (Cursor cursor = resolver.query(imagesUri, proj, null, null, sortOrder)) {
            if (cursor == null) return null;
            // An empty result set returns null before the screen metrics are read.
            if (!cursor.moveToFirst()) return null;

            // 获取屏幕分辨率，准备和截图尺寸做比对
            DisplayMetrics dm = getScreenResolution(context);
            int screenW = dm.widthPixels;
            int screenH = dm.heightPixels;

            // 遍历查询到的所有图片
            do {
                String path   = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                int    width  = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                int    height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                // DATE_ADDED is stored in seconds. Multiplying by 1000 puts it on the same
                // millisecond scale as Date.getTime().
                long   added  = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)) * 1000;

                // Example: with period 5 the window is 300000 ms, so an image added 120 s ago
                // passes and one added 400 s ago fails. A row that fails either test does not end
                // the loop, so older rows are still examined.
                if (isScreenshot(screenW, screenH, width, height, path) &&
                        ((new Date()).getTime() - added) <= (1000 * 60 * period)) {
                    return path;
                }
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 判断是否为截图：
     * 1. 文件路径包含 "Screen" 或 "screen"
     * 2. 或者图片的宽、高任一与屏幕的宽或高相等
     */
    private static boolean isScreenshot(
            int screenWidth, int screenHeight,
            int width, int height,
            String path) {
        if (path != null) {
            // Either case variant counts, but only when it starts after the first character of the
            // path, because the test is > 0 rather than >= 0.
            if (path.indexOf("Screen") > 0 || path.indexOf("screen") > 0) {
                return true;
            }
        }
        // Each image side is compared with both screen sides, so a rotated capture also matches
        // and one equal side is enough. Example: on a 1080x2400 screen, an image of 500x1080
        // passes.
        if (screenWidth == width || screenHeight == height ||
                screenWidth == height || screenHeight == width) {
            return true;
        }
        return false;
    }

    /**
     * 获取当前设备屏幕的 DisplayMetrics
     */
    private static DisplayMetrics getScreenResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // Without a window service the DisplayMetrics keeps its default zero sizes, so the size
        // test then matches only images with a zero side.
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
        }
        return dm;
    }
}
