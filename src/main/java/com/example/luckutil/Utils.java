/*
 * Static Android helpers: a photo-permission classifier that falls back to probing the media
 * store, an MD5 hex digest, a path extension extractor and a target SDK lookup. Each method
 * catches its own failures and returns a sentinel, such as "error", an empty string or the device
 * SDK level, instead of throwing.
 */
package com.example.luckutil;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.security.MessageDigest;

/**
 * 照片访问权限检测工具类
 */
public class Utils {

    /**
     * 检测应用对照片的访问权限状态
     *
     * @param context 应用上下文
     * @return 照片访问状态字符串:
     *         - "full": 完全访问权限
     *         - "partial": 有限访问权限
     *         - "none": 无访问权限
     *         - "error": 查询异常
     */
    public static String checkPhotoAccessStatus(Context context) {
        // Android 13 以下版本
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // READ_MEDIA_IMAGES exists only from API 33, so on older devices no permission check
            // is made at all.
            return "full"; // 系统版本较低，默认返回完全访问权限
        }

        // 已授予读取全部照片的权限即为完全访问权限，与照片的多少无关
        if (context.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
            return "full";
        }

        try {
            // 尝试查询照片媒体库
            Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Without READ_MEDIA_IMAGES, the number of image rows the resolver exposes is used to
            // tell limited access apart from no access.
            Cursor cursor = context.getContentResolver().query(
                    queryUri,
                    new String[]{MediaStore.Images.Media._ID},
                    null,
                    null,
                    null
            );

            if (cursor == null) {
                return "none"; // 查询结果为空，可能没有任何照片访问权限
            }

            int count = cursor.getCount();
            cursor.close();

            // Without full access, zero visible rows is treated like no permission.
            if (count == 0) {
                return "none"; // 没有照片，可能是没有权限
            }

            return "partial"; // 没有完全权限却能看到照片，只有有限权限

        } catch (Exception e) {
            e.printStackTrace();
            return "error"; // 查询异常
        }
    }

    /**
     * 计算字符串的MD5
     *
     * @param str 输入字符串
     * @return 32 位小写 MD5
     */
    public static String md5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(str.getBytes());
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two hex digits, negative bytes included, so the 16-byte MD5
            // always yields 32 characters; a null input throws inside the try and yields an empty
            // string.
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取路径的文件扩展名
     *
     * @param url 文件路径
     * @return 文件扩展名
     */
    public static String getFileExtensionFromUrl(String url) {
        try {
            String path = Uri.parse(url).getPath();
            if (path == null) return "";
            // Taking only the text after the last slash keeps dots in directory names from being
            // read as an extension.
            int slash = path.lastIndexOf('/');
            String name = path.substring(slash + 1);
            if (name.contains(".")) {
                String ext = name.substring(name.lastIndexOf('.') + 1);
                // Text after ! or ? is dropped and the result lowercased, so /x/photo.JPG!thumb
                // gives jpg; a name without a dot falls through to the empty string.
                return ext.split("[!\\?]")[0].toLowerCase();
            }
        } catch (Exception ignore) {
        }
        return "";
    }

    /**
     * 获取应用目标SDK版本
     *
     * @param context 应用上下文
     * @return 目标SDK版本号
     */
    public static int getTargetSdkVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    0
            );
            return packageInfo.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return Build.VERSION.SDK_INT; // 默认返回当前系统版本
        }
    }
}
