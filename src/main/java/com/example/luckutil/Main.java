/*
 * Exposes device helpers to script through the WXModule/UniJSMethod bridge. Methods return a
 * JSONObject with a "code" field or deliver one through a UniJSCallback. moveFile copies a file
 * into the public Downloads directory under a new base name and then deletes the source.
 * refreshMedia broadcasts a media-scanner request for a path. getAppList reports installed
 * non-system apps, and getAndroidId returns ANDROID_ID cached in SharedPreferences. goToMarket
 * chooses a store package from the device manufacturer and brand, tries AppStore's store-specific
 * links first, and falls back to a generic market intent. moveFile, refreshMedia and getAppList
 * report "success"/"fail", while getAndroidId and goToMarket use 0 and -1.
 */
package com.example.luckutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Main extends WXModule {

    /**
     * 移动文件到系统下载目录
     *
     * @param options {
     *                 path: string,  // 原始的文件路径
     *                 title: string, // 文件名
     *                }
     * @return 处理结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject moveFile(JSONObject options) {
        Log.e("moveFile", "moveFile"); // 记录日志，表示开始移动文件

        try {
            // 从传递过来的参数中获取原始的文件路径以及文件名
            String srcPath = options.getString("path");
            String fileName = options.getString("title");
            File src = new File(srcPath);

            String fullName = src.getName();
            // The title supplies the base name and the source file supplies the extension.
            // Example: path /x/a.pdf with title "report" gives "report.pdf". When the source has
            // no extension, such as "a" or ".nomedia", fullName stays the source name and the
            // title is ignored.
            String fileExt = getFileExtension(fullName); // 获取原始文件的扩展名

            // 如果扩展名为 null 或空字符串，则使用原始的文件名，否则拼接文件名和扩展名生成新的文件名
            if (fileExt != null && !fileExt.isEmpty()) {
                fullName = fileName + "." + fileExt;
            }
            Log.e("moveFile", "fileName"); // 记录日志，表示生成文件名完成

            // 获取系统的下载目录，并在该目录下创建一个新文件
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File dst = new File(downloadDir, fullName);
            // Compares canonical paths, so a title containing "../" that resolves outside
            // Downloads throws here. Example: title "../r" with a pdf source resolves to the
            // parent of Downloads. The catch below turns the exception into a "fail" result.
            if (!isInsideDirectory(downloadDir, dst)) {
                throw new IOException("Target file is not inside the download directory");
            }

            String newPath = dst.getPath();
            Log.e("moveFile", "newPath"); // 记录日志，表示生成新文件路径完成

            // 将原始文件复制到新创建的文件中
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                byte[] buffer = new byte[1024];

                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            }

            // 删除原始文件
            src.delete();

            // 返回处理结果
            JSONObject jsonD = new JSONObject();
            jsonD.put("code", "success");
            jsonD.put("file_path", newPath);
            Log.e("moveFile", "success"); // 记录日志，表示移动文件成功

            return jsonD;

        } catch (IOException e) {
            // Catches IOException only, which includes FileNotFoundException for a missing source
            // or an unwritable destination.
            e.printStackTrace();

            // 返回处理结果
            JSONObject jsonD = new JSONObject();
            jsonD.put("code", "fail");
            Log.e("moveFile", "fail"); // 记录日志，表示移动文件失败

            return jsonD;
        }
    }

    /**
     * 刷新媒体信息
     *
     * @param options {
     *                 path: string,  // 要刷新媒体文件信息的文件路径
     *                }
     * @return 处理结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject refreshMedia(JSONObject options) {
        String path="";
        // The result reports only that the broadcast was sent, not that the scan finished.
        Context mContext = mWXSDKInstance.getContext();

        try {
            // 从传递过来的参数中获取文件路径
            path = options.getString("path");

            // 记录日志
            Log.e("refreshMedia", path);

            // 创建File对象
            File file = new File(path);

            // 创建Intent对象，调用媒体库扫描程序扫描该文件，以更新媒体库
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent.setData(Uri.fromFile(file));
            mContext.sendBroadcast(scanIntent);

        } catch (Exception e) {
            e.printStackTrace();

            // 返回处理结果
            JSONObject jsonD = new JSONObject();
            jsonD.put("code", "fail");
            Log.e("refreshMedia", "fail"); // 记录日志，表示刷新媒体失败

            return jsonD;
        }

        // 返回处理结果
        JSONObject jsonD = new JSONObject();
        jsonD.put("code", "success");
        Log.e("refreshMedia", "success"); // 记录日志，表示刷新媒体成功

        return jsonD;
    }

    /**
     * 判断文件是否位于指定目录之内
     *
     * @param dir  目录
     * @param file 文件
     * @return 文件位于目录内时返回 true
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        // The separator is appended before prefix matching so a sibling such as /Download2/a does
        // not count as inside /Download. The directory itself also fails, because its canonical
        // path lacks the trailing separator.
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * 获取文件扩展名
     *
     * @param filename 文件名
     * @return 文件扩展名
     */
    private String getFileExtension(String filename) {
        // A dot at index 0 counts as no extension. A trailing dot, as in "a.", yields an empty
        // extension, which moveFile treats the same way.
        if (filename.lastIndexOf(".") == -1 || filename.lastIndexOf(".") == 0) {
            return "";
        } else {
            return filename.substring(filename.lastIndexOf(".") + 1);
        }
    }

    /**
     * 获取本机安装的所有非系统应用信息，通过回调返回
     */
    @UniJSMethod
    public void getAppList(UniJSCallback callback) {
        Context mContext = mWXSDKInstance.getContext();

        // 创建一个列表，用于存储应用程序信息
        List<JSONObject> apps = new ArrayList<>();
        try {
            // 获取设备中安装的所有应用程序的信息
            PackageManager packageManager = mContext.getPackageManager();
            List<ApplicationInfo> applicationInfos = packageManager
                    .getInstalledApplications(PackageManager.GET_META_DATA);

            // 遍历应用程序信息，将应用名称和包名存储到列表中
            for (ApplicationInfo info : applicationInfos) {
                // 跳过系统应用以及已更新的系统应用
                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                    // Reached only when FLAG_SYSTEM and FLAG_UPDATED_SYSTEM_APP are both clear, so
                    // preinstalled apps that were later updated are excluded too.
                    String name = info.loadLabel(packageManager).toString();
                    String pkgname = info.packageName;
                    JSONObject app = new JSONObject();
                    app.put("name", name);
                    app.put("package", pkgname);
                    apps.add(app);
                }
            }
        } catch (Exception e) {
            // On failure the callback still receives the apps gathered before the exception,
            // marked "fail".
            e.printStackTrace();
            JSONObject jsonD = new JSONObject();
            jsonD.put("code", "fail");
            jsonD.put("data", apps);
            callback.invoke(jsonD);
            return;
        }

        // 构建成功的 JSON 对象并返回成功回调
        JSONObject jsonD = new JSONObject();
        jsonD.put("code", "success");
        jsonD.put("data", apps);
        callback.invoke(jsonD);
    }

    /**
     * 获取设备的 ANDROID_ID
     *
     * @param options 未使用
     * @return code 为 0 时 msg 为设备 ID，为 -1 时 msg 为失败信息
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getAndroidId(JSONObject options) {
        // options is ignored. The code is 0 with the ID in msg, or -1 when getDeviceID returns
        // null.
        JSONObject result = new JSONObject();
        // 获取上下文环境
        Context context = mWXSDKInstance.getContext();
        // 调用工具方法获取设备 ID
        String deviceID = getDeviceID(context);
        // 判断是否获取到了设备 ID
        if (deviceID != null) {
            // 如果获取到了设备 ID，将结果封装到 JSONObject 中并返回
            result.put("code", 0);
            result.put("msg", deviceID);
            return result;
        } else {
            // 如果未获取到设备 ID，返回失败信息
            result.put("code", -1);
            result.put("msg", "获取安卓id失败了");
            return result;
        }
    }


    /**
     * The first successful call reads Settings.Secure.ANDROID_ID and stores it under
     * "KEY_ANDROID_ID" in the private "cache" preferences. Later calls return the stored value
     * without reading the system again. A null system value is not stored, so the lookup repeats
     * next time. Null is also returned on any exception.
     */
    public String getDeviceID(Context context) {
        try {
            // 获取保存设备 ID 的 SharedPreferences 对象
            SharedPreferences sharedPreferences = context.getSharedPreferences("cache", Context.MODE_PRIVATE);
            // 从 SharedPreferences 中读取 ANDROID_ID 的值
            String androidId = sharedPreferences.getString("KEY_ANDROID_ID", null);
            // 如果 ANDROID_ID 已存在，直接返回
            if (androidId != null) {
                return androidId;
            }
            // 获取当前设备的 ANDROID_ID
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // 将 ANDROID_ID 保存到 SharedPreferences 中
            if (androidId != null) {
                // apply persists asynchronously; the value is returned without waiting for the
                // write.
                sharedPreferences.edit().putString("KEY_ANDROID_ID", androidId).apply();
            }
            return androidId;
        } catch (Exception e) {
            // 错误处理
            e.printStackTrace();

            return null;
        }
    }

    /**
     * 跳转到应用商店评论页面
     *
     * @param options { hw_appid: string } 可选，华为应用 ID
     * @return 处理结果
     */
    @UniJSMethod(uiThread = false)
    public JSONObject goToMarket(JSONObject options) {
        JSONObject result = new JSONObject();

        // 获取上下文环境
        Context context = mUniSDKInstance.getContext();

        // 获取应用包名
        String pkgName = context.getPackageName();

        // 获取设备厂商和品牌
        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
        // Both strings are lowercased so the contains checks below match regardless of case.
        String brand = Build.BRAND.toLowerCase();

        // 获取华为应用 ID
        String hwAppId = "";
        try {
            // fastjson getString returns null for an absent key, and a null options throws and is
            // caught. hwAppId may therefore be null or empty, and both cases are checked before it
            // is used.
            hwAppId = options.getString("hw_appid");
        } catch (Exception ex) {
            //没有找到参数
        }

        // 应用商店跳转链接
        Uri uri = Uri.parse("market://details?id=" + pkgName);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets the generic intent start even when the instance context is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            boolean isHuaWei = false;
            boolean isOppo = false;
            boolean isHonor = false;
            boolean isVivo = false;

            // 根据厂商设置应用商店跳转包名和相关参数
            if (manufacturer.contains("huawei") || brand.contains("huawei")) {
                // 包名：com.huawei.appmarket
                isHuaWei = true;
                // The branches are tested in order and only the first match applies. A device
                // whose manufacturer and brand match different branches takes the earlier one.
                intent.setPackage("com.huawei.appmarket");
            } else if (manufacturer.contains("honor") || brand.contains("honor")) {
                // 包名：com.hihonor.appmarket
                isHonor = true;
                intent.setPackage("com.hihonor.appmarket");
            } else if (manufacturer.contains("xiaomi") || brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("blackshark")) {
                // 包名：com.xiaomi.market
                intent.setPackage("com.xiaomi.market");
            } else if (manufacturer.contains("oppo") || brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus")) {
                // 包名：com.heytap.market
                isOppo = true;
                intent.setPackage("com.heytap.market");
            } else if (manufacturer.contains("vivo") || brand.contains("vivo")) {
                // 包名：com.bbk.appstore
                isVivo = true;
                intent.setPackage("com.bbk.appstore");
            } else if (manufacturer.contains("meizu") || brand.contains("meizu")) {
                // 包名：com.meizu.mstore
                intent.setPackage("com.meizu.mstore");
            } else if (manufacturer.contains("samsung") || brand.contains("samsung")) {
                // 包名：com.sec.android.app.samsungapps
                intent.setPackage("com.sec.android.app.samsungapps");
            } else {
                // 恢复到系统默认状态
                intent.setPackage(null);
            }

            // 是否已经通过专用方式完成跳转
            boolean jumped = false;

            // 华为手机：传了华为appId，则跳转华为详情页面
            if (isHuaWei && hwAppId != null && !"".equals(hwAppId)) {
                // Used only when an appId was passed. Without one, this store falls through to the
                // generic details intent pinned to its package.
                jumped = toHWMarketByAppId(context, hwAppId);
            }

            // 尝试通过vivo应用商店跳转评论
            if (isVivo) {
                // This cast and the two below require the instance context to be an Activity. Any
                // other context throws ClassCastException, reported below as code -1.
                jumped = AppStore.jumpToVIVOComment((Activity) context, pkgName);
            }

            // 尝试通过OPPO评论接口跳转评论
            if (isOppo) {
                // Returns false when neither store meets SUPPORT_MK_VERSION. The generic intent
                // pinned to com.heytap.market is then tried.
                jumped = AppStore.jumpToOPPOComment((Activity) context);
            }

            // 尝试通过荣耀应用市场跳转评论
            if (isHonor) {
                jumped = AppStore.jumpToHonorComment((Activity) context, pkgName);
            }

            // 专用方式未成功时，使用通用的应用商店跳转
            if (!jumped) {
                context.startActivity(intent);
            }

            // Code 0 means an activity start was requested without an exception, not that a store
            // page was shown.
            result.put("code", 0);
            result.put("msg", "success");
        } catch (Exception ex) {
            result.put("code", -1);
            result.put("msg", ex.getMessage());
            ex.printStackTrace();
        }

        return result;
    }

    //通过华为应用市场的 appId 跳转应用详情页
    public boolean toHWMarketByAppId(Context context, String appID) {
        // Instance wrapper that goToMarket calls. It reports only whether startActivity returned
        // without an exception.
        return AppStore.toHWMarketByAppId(context, appID);
    }
}
