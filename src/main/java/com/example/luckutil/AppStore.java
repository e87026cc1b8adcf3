/*
 * Opens app-store pages for a package through ACTION_VIEW intents. Each helper reports success as
 * startActivity returning without an exception, and treats an exception as the store being absent.
 * Store version codes read through PackageManager decide between a comment deep link and a plain
 * details link. getHonorVersionCode is compared against a fixed threshold, and getOppoVersionCode
 * checks PKG_MK_HEYTAP before PKG_MK_OPPO against SUPPORT_MK_VERSION. The toHWMarket helpers leave
 * the package unset, so any activity handling the URI may open it.
 */
package com.example.luckutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * 功能：各个应用市场跳转到指定App
 * 说明：由于各个厂商的应用市场调用方式都不完全相同，可以结合渠道信息参照本工具类进行扩展。
 */
public class AppStore {
    private static final String PKG_MK_OPPO = "com.oppo.market";
    private static final String PKG_MK_HEYTAP = "com.heytap.market";
    /**
     * Minimum store version code for COMMENT_DEEPLINK_PREFIX. getOppoVersionCode returns -1 for a
     * store that is not installed, which is always below this value.
     */
    private static final int SUPPORT_MK_VERSION = 84000;
    //OPPO应用商店跳转到应用评论页的scheme，仅用于OPPO应用商店
    private static final String COMMENT_DEEPLINK_PREFIX = "oaps://mk/developer/comment?pkg=";



    /**
     * When the store is missing, getHonorVersionCode returns 0 and the details URI is chosen.
     * startActivity then throws because no activity matches the pinned package, and the method
     * returns false.
     */
    public static boolean jumpToHonorComment(Activity context,String pkgName) {
        try {

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            // 根据荣耀应用商店的版本号选择跳转方式
            long versionCode = getHonorVersionCode(context);
            if(versionCode >= 160036301) {
                // 新版本：跳转评论页
                intent.setData(Uri.parse("market://comment?id=" + pkgName));
            } else {
                // 旧版本：跳转详情页
                intent.setData(Uri.parse("market://details?id=" + pkgName));
            }
            intent.setPackage("com.hihonor.appmarket");
            context.startActivity(intent);

            return true;
        } catch (Exception e) {
            //有异常，说明没有安装荣耀应用市场。
            e.printStackTrace();
            return false;
        }
    }

    public static boolean jumpToVIVOComment(Activity context,String pkgName) {
        try {

            // Adds th_name=need_comment to the details URI to ask the pinned store to open its
            // comment view.
            Uri uri = Uri.parse("market://details?id=" + pkgName + "&th_name=need_comment");//跳转评论
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.bbk.appstore");
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            //有异常，说明没有安装vivo应用商店。
            e.printStackTrace();
            return false;
        }
    }

    // 依次尝试通过 heytap 和 oppo 应用商店跳转评论页，版本不支持时返回 false
    public static boolean jumpToOPPOComment(Activity context) {
        // The deep link always carries this app's own package name, not a caller-supplied one.
        String deeplink = COMMENT_DEEPLINK_PREFIX + context.getPackageName();
        long versionCode = getOppoVersionCode(context, PKG_MK_HEYTAP);
        // Example: PKG_MK_HEYTAP at 85000 opens there. PKG_MK_HEYTAP absent (-1) with PKG_MK_OPPO
        // at 90000 opens the latter. When both are below 84000 it returns false without starting
        // anything.
        if (versionCode >= SUPPORT_MK_VERSION) {
            return jumpOppoAppStore(context, Uri.parse(deeplink), PKG_MK_HEYTAP);
        }
        long versionCode_oppo = getOppoVersionCode(context, PKG_MK_OPPO);
        if (versionCode_oppo >= SUPPORT_MK_VERSION)
            return jumpOppoAppStore(context, Uri.parse(deeplink), PKG_MK_OPPO);
        return false;
    }



    private static long getOppoVersionCode(Activity context, String pkgName) {
        long currentVersionCode = -1;
        try {
            // A missing package raises NameNotFoundException, which is swallowed and leaves the
            // result at -1.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_META_DATA);
            if (packageInfo != null) {
                // getLongVersionCode exists only from API 28 (P). Older releases fall back to the
                // int versionCode field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    currentVersionCode = packageInfo.getLongVersionCode();
                } else {
                    currentVersionCode = packageInfo.versionCode;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return currentVersionCode;
    }

    /**
     * 跳转应用商店，调到指定页面
     *
     * @param context      上下文
     * @param deeplink     应用商店的deeplink
     * @param marketPkg 应用商店包名
     * @return 是否成功发起跳转
     */
    private static boolean jumpOppoAppStore(Activity context, Uri deeplink, String marketPkg) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setPackage(marketPkg);
            intent.setData(deeplink);
            // Started for a result with request code 100, so the calling Activity's
            // onActivityResult sees that code when the store returns.
            context.startActivityForResult(intent, 100);
            return true;
        } catch (Exception e) {
            //有异常，说明没有安装对应的应用商店。
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 跳转华为应用市场详情页
     *
     * @param context 上下文
     * @param pkgName 应用包名
     * @return 是否成功发起跳转
     */
    public static boolean toHWMarketByPkgname(Context context, String pkgName) {
        // Package-name form of the details link, as opposed to the appId applink form below.
        return toHWMarket(context, Uri.parse("appmarket://details?id=" + pkgName));
    }
    /**
     * 跳转华为应用市场详情页
     *
     * @param context 上下文
     * @param appID   应用的AppId
     * @return 是否成功发起跳转
     */
    public static boolean toHWMarketByAppId(Context context, String appID) {
        return toHWMarket(context, Uri.parse("market://com.huawei.appmarket.applink?appId=" + appID));
    }

    private static boolean toHWMarket(Context context, Uri uri) {
        try {
            Intent localIntent = new Intent(Intent.ACTION_VIEW, uri);
            // No package is set, so the system resolves any handler of the URI. A failure to start
            // is reported as false.
            context.startActivity(localIntent);
            return true;
        } catch (Exception e) {
            //有异常，说明没有安装华为应用市场。
            e.printStackTrace();
            return false;
        }
    }
    /**
     * 获取荣耀应用市场的VersionCode
     *
     * @param context 上下文
     * @return 返回获取的versionCode
     */
    public static long getHonorVersionCode(Context context) {
        // Stays 0 when the store is not installed or any exception occurs. jumpToHonorComment
        // treats 0 as an old store.
        long versionCode = 0L;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.hihonor.appmarket", 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = packageInfo.getLongVersionCode();
            } else {
                versionCode =  packageInfo.versionCode;
            }
        } catch (Exception e) {
            //有异常，说明没有安装荣耀应用市场。
        }
        return versionCode;
    }


}
