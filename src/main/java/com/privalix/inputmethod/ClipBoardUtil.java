/*
 * Static helpers for clipboard access, event delivery to a JS callback, app metadata, cached
 * preferences and intents that open vendor permission or privacy screens. backApp stores an event
 * in the "backAppTime" preferences and sends it through sendEvent to the one static callback.
 * About 100 ms later it brings the app's task to the front. Events sent before setEventCallBack
 * has stored a callback are dropped. paste and clear work on the system clipboard directly, and
 * ClipboardWriteService calls paste to check a write it has just made.
 */
package com.privalix.inputmethod;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;

public class ClipBoardUtil {

    /**
     * One callback for the whole process. setEventCallBack replaces any earlier value, and
     * sendEvent reads it on every event.
     */
    private static JSCallback eventCallBack = null;

    public static void setEventCallBack(JSCallback callback) {
        eventCallBack = callback;
    }

    public static JSCallback getCb() {
        return eventCallBack;
    }

    /**
     * Lets a caller test an explicit component before starting it. An empty query result, for
     * example when the package is not installed, gives false.
     */
    public static boolean isActivityAvailable(Context context, String packageName, String className) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, className));
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfos.size() > 0;
    }

    /**
     * Shows a long toast first. Then it tries the vendor action, limited to the security-center
     * package. If that start throws, it opens the explicit privacy activity instead, and an
     * exception from that second start reaches the caller.
     */
    public static void openMiPrivacySafe(Context context) {
        Toast.makeText(context, "请关闭屏幕共享防护，否则微信截图可能模糊无法识别", Toast.LENGTH_LONG).show();
        try {
            Intent intent = new Intent("miui.intent.action.ELECTRIC_RISK");
            intent.setPackage("com.miui.securitycenter");
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent fallbackIntent = new Intent();
            fallbackIntent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.privacycenter.PrivacySafetyActivity"));
            context.startActivity(fallbackIntent);
        }

    }

    /**
     * Opens only the explicit activity used as the fallback above, with no retry. Any exception
     * from startActivity reaches the caller.
     */
    public static void openMiPrivacySafe2(Context context) {
        Toast.makeText(context, "请关闭屏幕共享防护，否则微信截图模糊无法识别", Toast.LENGTH_LONG).show();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.privacycenter.PrivacySafetyActivity"));
        context.startActivity(intent);
    }

    /**
     * Uses reflection because SystemProperties is not in the public SDK. Any failure to reflect or
     * invoke returns defaultValue, so the caller can't tell a missing key from an unavailable API.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class, String.class);
            return (String) method.invoke(clazz, key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Two tests, either of which gives true: a case-sensitive "OS1" or "OS2" substring, or "hyper"
     * in any case. For example "ABC.OS2.1" passes the first test and "xHYPERx" the second. A null
     * INCREMENTAL gives false.
     */
    public static boolean isHyperOSByIncremental() {
        String incremental = Build.VERSION.INCREMENTAL;
        if (incremental != null && (incremental.contains("OS1") || incremental.contains("OS2"))) {
            return true;
        }
        return incremental != null && incremental.toLowerCase().contains("hyper");
    }

    /**
     * Looks up the label of this app's own package. "Unknown" is returned only when that lookup
     * throws NameNotFoundException.
     */
    public static String getAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            return packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "Unknown";
        }
    }


    /**
     * Returns the text of the first clip item, or "" whenever the clipboard can be read but holds
     * no non-empty text. This includes a null ClipboardManager.
     */
    public static String paste(final Context context) throws Exception {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            // With no primary clip, it writes an empty plain-text clip and checks again. If the
            // clip is still missing, the process is taken to lack clipboard access and an
            // exception is thrown. If the probe succeeds, the clipboard now holds that empty clip
            // and "" is returned.
            if (!clipboardManager.hasPrimaryClip()) {

                clipboardManager.setPrimaryClip(ClipData.newPlainText(null, ""));
                if (!clipboardManager.hasPrimaryClip()) {
                    Log.e("no perssion", "paste no perssion");
                    throw new Exception();
                }
            } else {
                // Only item 0 is read, and any further items are ignored.
                if (clipboardManager.getPrimaryClip().getItemCount() > 0) {
                    // A non-text item has no text and counts as empty.
                    String query = Objects.toString(clipboardManager.getPrimaryClip().getItemAt(0).getText(), "");
                    if (!TextUtils.isEmpty(query)) {
                        return query;
                    }
                }
            }
        }
        return "";
    }


    /**
     * Overwrites the primary clip with an empty plain-text clip. Returns true unless the clipboard
     * service is null, in which case the call throws NullPointerException.
     */
    public static boolean clear(final Context context) throws Exception {

        ClipboardManager service = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        service.setPrimaryClip(ClipData.newPlainText("", ""));
        return true;

    }

    /**
     * The event, code, message and time are written with commit, which is synchronous, before
     * sendEvent runs. The task switch is then posted on a Handler of the calling thread, so that
     * thread needs a Looper.
     */
    @SuppressLint("ServiceCast")
    public static void backApp(Context context, String event, int code, String msg) {
        // Seconds since the epoch, not milliseconds. For example, 12345678 ms is stored and sent
        // as 12345.
        long time = System.currentTimeMillis() / 1000L;
        SharedPreferences prefs = context.getSharedPreferences("backAppTime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("type", event);
        editor.putInt("code", code);
        editor.putLong("timestamp", time);
        editor.putString("msg", msg);
        editor.commit();
        sendEvent(event, code, msg, time);
        new Handler().postDelayed(() -> {
            ActivityManager systemService = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (systemService != null) {
                List<ActivityManager.AppTask> appTasks = systemService.getAppTasks();
                if (appTasks != null && !appTasks.isEmpty()) {
                    for (ActivityManager.AppTask appTask : appTasks) {
                        ActivityManager.RecentTaskInfo taskInfo = appTask.getTaskInfo();
                        // indexOf >= 0 is a substring match. The first task whose base activity
                        // class name contains the text is moved to the front, and the lambda
                        // returns.
                        if (taskInfo.baseActivity != null && taskInfo.baseActivity.getClassName()
                                .indexOf("PandoraEntryActivity") >= 0) {
                            appTask.moveToFront();
                            return;
                        }
                    }
                }
                // Reached when the task list is null or empty, or when no task matched. In that
                // case the package's launch intent is started instead.
                Intent launchIntentForPackage = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
                context.startActivity(launchIntentForPackage);
            } else {
                // The ActivityManager was null, so the launch intent is started without looking at
                // tasks.
                Intent launchIntentForPackage = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
                context.startActivity(launchIntentForPackage);
            }
        }, 100);
    }


    /**
     * A null msg is sent as "". With no callback stored, the event is built and then dropped.
     * Delivery uses keepAlive true, so the same callback can receive later events.
     */
    public static void sendEvent(String event, int code, String msg, long time) {
        if (msg == null) {
            msg = "";
        }
        JSONObject data = new JSONObject();
        data.put("code", code);
        data.put("event", event);
        data.put("msg", msg);
        data.put("timestamp", time);
        if (eventCallBack == null) return;
        detailData(eventCallBack, true, data);
    }


    /**
     * keepAlive = true uses invokeAndKeepAlive, so the JS callback can fire again. keepAlive = false
     * uses the one-shot invoke. Exceptions thrown by the callback are swallowed.
     */
    public static void detailData(final JSCallback cb, boolean keepAlive, JSONObject data) {
        if (cb == null) return;
        try {
            Log.e("#####", data.getString("event") + " " + data.get("code"));
            if (keepAlive) {
                cb.invokeAndKeepAlive(data);
            } else {
                cb.invoke(data);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads assets/manifest.json into memory and returns app.appid. A missing asset, invalid JSON
     * or a missing "app" object all end in the catch, and the method returns null.
     */
    public static String getAppId(Context context) {
        try {
            InputStream inputStream = context.getAssets().open("manifest.json");
            // No charset is given, so the platform default charset decodes the file.
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            StringBuilder stringBuilder = new StringBuilder();
            char[] buffer = new char[1024]; // 缓冲区大小可根据需要更改
            int charsRead;
            while ((charsRead = inputStreamReader.read(buffer)) > 0) {
                stringBuilder.append(buffer, 0, charsRead);
            }
            inputStreamReader.close();
            JSONObject jsonObject = JSONObject.parseObject(stringBuilder.toString());
            return jsonObject.getJSONObject("app").getString("appid");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Preference file and key shared by saveDocPathToCache and getDocPathFromCache.
     */
    private static final String PREF_NAME = "cache_pref";
    private static final String KEY_DOC_PATH = "doc_path";

    public static void saveDocPathToCache(Context context, String docPath) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_DOC_PATH, docPath);
        // apply writes to disk in the background. A read in the same process sees the new value at
        // once through the in-memory preferences.
        editor.apply();
    }

    public static String getDocPathFromCache(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns null when no path has been saved.
        return prefs.getString(KEY_DOC_PATH, null);
    }


    /**
     * Chooses a permission screen by comparing Build.MANUFACTURER, ignoring case, with four vendor
     * names. Any other maker gets the standard app-details page for this package. The first vendor
     * pair starts its editor inside its own try. If that throws, the catch sets the same action,
     * component and package extra so that the shared start below tries again.
     */
    public static void requestBackgroundPopupPermission(Context context) {
        Intent appIntent = new Intent();
        String manufacturer = Build.MANUFACTURER;
        if ("xiaomi".equalsIgnoreCase(manufacturer) || "redmi".equalsIgnoreCase(manufacturer)) {
            try {

                appIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                appIntent.putExtra("extra_pkgname", context.getPackageName());
                appIntent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity"));
                context.startActivity(appIntent);
            } catch (Exception e) {
                appIntent.setAction("miui.intent.action.APP_PERM_EDITOR");
                appIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                appIntent.putExtra("extra_pkgname", context.getPackageName());
            }
        } else if ("huawei".equalsIgnoreCase(manufacturer)) {
            // Only the vendor branches set FLAG_ACTIVITY_NEW_TASK. The app-details branch does
            // not.
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appIntent.putExtra("packageName", context.getPackageName());
            appIntent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity"));
        } else if ("oppo".equalsIgnoreCase(manufacturer)) {
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appIntent.putExtra("packageName", context.getPackageName());
            appIntent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.floatwindow.FloatWindowListActivity"));
        } else if ("vivo".equalsIgnoreCase(manufacturer)) {
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appIntent.setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.safeguard.SoftPermissionDetailActivity"));
        } else {
            appIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            appIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }

        // If the chosen screen can't be started, the standard app-details screen is opened
        // instead. An exception from that start reaches the caller.
        try {
            context.startActivity(appIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent fallbackIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            fallbackIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(fallbackIntent);
        }
    }

    /**
     * Reads the vendor secure setting "popup_window" by reflection. Only the value 1 counts as
     * granted. A missing class, a missing method or any error from the call gives false.
     */
    public static boolean isMiuiPopupPermissionGranted(Context context) {
        try {
            Class<?> miuiSettingsClass = Class.forName("android.provider.MiuiSettings$Secure");
            Method getIntMethod = miuiSettingsClass.getMethod("getInt", ContentResolver.class, String.class);
            int popupWindowSetting = (int) getIntMethod.invoke(null, context.getContentResolver(), "popup_window");
            return popupWindowSetting == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Calls checkOpNoThrow by reflection for this app's uid and package, and returns true only for
     * MODE_ALLOWED. A reflection failure also returns false, so false does not tell a denied op
     * from an unsupported one.
     */
    public static boolean isMiuiPopupAllowed(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // This default is never returned. A successful invoke overwrites it, and a failure returns
        // from the catch.
        int mode = AppOpsManager.MODE_ERRORED;
        try {
            // 10021 is a MIUI-specific op code, checked via reflection
            Method method = appOpsManager.getClass().getMethod("checkOpNoThrow", int.class, int.class, String.class);
            mode = (int) method.invoke(appOpsManager, 10021, android.os.Process.myUid(), context.getPackageName());
        } catch (Exception e) {
            Log.e("xiaomi_popup", "not support");
            return false;
        }
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
