/*
 * Converts a WebP file on disk into a JPEG written beside it and reports the outcome as a
 * ConvertResult instead of throwing. The source is checked, its dimensions are read in a
 * bounds-only pass, and the full bitmap is decoded and compressed to a timestamp-named file whose
 * length is returned. IO failures become error results, and the finally block closes both streams
 * on every return path.
 */
package com.example.luckutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 图片格式转换工具类
 * 支持WebP转JPG功能
 */
public class ImageConverter {

    /**
     * 将WebP图片文件转换为JPG格式，并保存到原文件所在目录
     * @param webpPath 源WebP图片路径
     * @param quality JPG压缩质量
     * @return 返回ConvertResult对象，包含转换结果信息
     */
    public static ConvertResult convertWebpToJpg(String webpPath, int quality) {
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            // 检查源文件
            File webpFile = new File(webpPath);
            if (!webpFile.exists()) {
                return new ConvertResult("源文件不存在: " + webpPath);
            }

            // 获取图片尺寸
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels, and the
            // reported dimensions come from this pass.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(webpPath, options);
            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;

            // 解码WebP文件
            options.inJustDecodeBounds = false;
            fis = new FileInputStream(webpFile);
            // The flag must already be false here, because the same options object with it still
            // set would make this decode return null.
            Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);

            if (bitmap == null) {
                return new ConvertResult("无法解码WebP文件: " + webpPath);
            }

            // 生成JPG文件名
            String dateStr = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault()).format(new Date());
            String jpgFileName = dateStr + ".jpg";
            File parentDir = webpFile.getParentFile();
            File jpgFile = new File(parentDir, jpgFileName);

            // 压缩并保存JPG
            fos = new FileOutputStream(jpgFile);
            // Quality is passed straight to Bitmap.compress, where 0 favours size and 100 favours
            // fidelity.
            boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);

            if (!success) {
                return new ConvertResult("JPG压缩失败: " + jpgFile.getAbsolutePath());
            }

            long fileSize = jpgFile.length();
            return new ConvertResult(jpgFile.getAbsolutePath(), originalWidth, originalHeight, fileSize);

        } catch (IOException e) {
            e.printStackTrace();
            return new ConvertResult("IO异常: " + e.getMessage());
        } finally {
            try {
                if (fis != null) fis.close();
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
