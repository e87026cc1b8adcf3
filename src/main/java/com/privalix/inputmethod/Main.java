/*
 * Bridges the uni-app/Weex script layer to the native keyboard features. init stores the script's
 * config in the "data" preferences, records the context and activity in static fields, builds the
 * floating keyboard and the ShituFloat window, and reports through the init callback. showBig,
 * login and close use the floatKeyboard that init creates, so init must run before them. Overlay
 * permission is requested through settings screens with request code 123, and onActivityResult
 * answers on the stored callbacks. The remaining methods open system settings pages or query the
 * enabled input methods, notification state and device maker.
 */
package com.privalix.inputmethod;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.List;

public class Main extends WXModule {
    /**
     * Kept from init and used by sendEvent with keep-alive, so it can carry many events over time;
     * onActivityResult also falls back to it.
     */
    private JSCallback Callback;
    /**
     * Set by requestPermission and never cleared, so every later result with code 123 goes to the
     * most recent permission callback rather than to Callback.
     */
    private JSCallback permissionCallback;
    private FloatKeyboard floatKeyboard=null;
    /**
     * Static, so every instance of this module shares it. init, init_member, checkPermission and
     * the catch branch of requestPermission refresh it from the Weex instance's context, which the
     * cast assumes is an Activity.
     */
    public static Activity Mainactivity;
    int mScreenWidth, mScreenHeight;
    public static Context mContext;

    @JSMethod(uiThread = true)
    public void init(JSONObject data, JSCallback callback) {
        try {
            // Stored first so that both sendEvent below and the failure report in the catch have a
            // callback to use.
            this.Callback = callback;
            ClipBoardUtil.setEventCallBack(callback);
            mContext = mWXSDKInstance.getContext();
            Mainactivity = (Activity) mWXSDKInstance.getContext();
            String json=data.toJSONString();
            // The whole config is kept as one JSON string under "value". commit writes it
            // synchronously, so the value is stored before the keyboard is built below.
            SharedPreferences sharedPreferences = mUniSDKInstance.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("value", json);
            editor.commit();
            // Success is reported before the keyboard is built. If a later step throws, the catch
            // sends a second "init" event with code -1 and the exception message.
            sendEvent("init", 0, "success");
            Uri relativePath = Uri.parse("/");
            // The relative root "/" is resolved through the SDK's file-scheme rewriting, and the
            // resulting path is cached through ClipBoardUtil.
            Uri uri = mUniSDKInstance.rewriteUri(relativePath, "file");
            String path = uri.getPath();
            Log.e("AAA", uri.getPath());
            ClipBoardUtil.saveDocPathToCache(mContext, path);
            ClipBoardUtil.setEventCallBack(callback);
            // getInstance receives the init callback. updateContent runs before init, the same
            // order show uses.
            floatKeyboard = FloatKeyboard.getInstance(mContext,Callback);
            floatKeyboard.updateContent(mContext);
            floatKeyboard.init();
            ShituFloat.getInstance(mContext,Callback).init();
        } catch (Exception e) {
            sendEvent("init", -1, e.getMessage());
            e.printStackTrace();
        }
    }
    @JSMethod(uiThread = true)
    public void init_member(JSONObject data, JSCallback callback) {
        // Writes to the same "data" file as init, but under its own "member_config" key. It
        // reports through ClipBoardUtil with a timestamp, and the callback argument is not used.
        String json=data.toJSONString();
        SharedPreferences sharedPreferences = mUniSDKInstance.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("member_config", json);
        editor.commit();
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity) mWXSDKInstance.getContext();
        ClipBoardUtil.sendEvent("init_member",0,"success",System.currentTimeMillis());
    }

    /**
     * Packs code, type and msg into one object and sends it on init's callback with keep-alive, so
     * repeated events reach the same script function. For example, a successful init sends
     * {code:0, type:"init", msg:"success"}.
     */
    public void sendEvent(String type, int code, String msg) {
        JSONObject sendData = new JSONObject();
        sendData.put("code", code);
        sendData.put("type", type);
        sendData.put("msg", msg);
        detailData(Callback, true, sendData);
    }

    /**
     * A null callback is logged and the data dropped. keepAlive selects invokeAndKeepAlive, which
     * leaves the callback usable for further calls, instead of invoke, a one-time answer.
     */
    public static void detailData(JSCallback callback, boolean keepAlive, JSONObject sendData) {
        if (callback == null) {
            Log.e("#####", "error: callback is null ");
            return;
        }
        Log.e("#####", sendData.toJSONString() + " ");
        if (keepAlive) {
            callback.invokeAndKeepAlive(sendData);
        } else {
            callback.invoke(sendData);
        }
    }

    @JSMethod(uiThread = false)
    public boolean showBig() {
        floatKeyboard.init();
        floatKeyboard.showBig();
        return true;
    }

    @JSMethod(uiThread = false)
    public boolean checkPermission() {
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity) mWXSDKInstance.getContext();
        Boolean permission = hasOverlayPermission(Mainactivity);
        if (permission) {
            return true;
        } else {
            return false;
        }
    }

    @JSMethod(uiThread = true)
    public void requestPermission(JSCallback callback) {
        // Kept for onActivityResult. The first attempt opens the settings app's overlay detail
        // fragment for this package directly. If starting it throws, for example because that
        // component does not exist, the catch opens the public ACTION_MANAGE_OVERLAY_PERMISSION
        // screen instead, also with code 123.
        permissionCallback = callback;
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.SubSettings"));
            intent.putExtra(":settings:show_fragment", "com.android.settings.applications.appinfo.DrawOverlayDetails");
            intent.putExtra(":settings:show_fragment_as_subsetting", true);
            Bundle bundle = new Bundle();
            // If Mainactivity has not been set yet, the NullPointerException here also lands in
            // the catch, which sets the activity before the fallback uses it.
            bundle.putString("package", Mainactivity.getPackageName());
            intent.putExtra(":settings:show_fragment_args", bundle);
            intent.putExtra(":settings:show_fragment_title", "悬浮窗权限");
            Mainactivity.startActivityForResult(intent, 123);
        } catch (Exception e) {
            mContext = mWXSDKInstance.getContext();
            Mainactivity = (Activity) mWXSDKInstance.getContext();
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + Mainactivity.getPackageName()));
            Mainactivity.startActivityForResult(intent, 123);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 123, which both requestPermission intents use, is handled. The answer comes
        // from Settings.canDrawOverlays, not from resultCode.
        if (requestCode == 123) {
            // requestPermission's callback gets the answer; without one, init's, which must live on.
            JSCallback answer = permissionCallback != null ? permissionCallback : Callback;
            if (hasOverlayPermission(Mainactivity)) {
                // Both branches send the same shape, {"Permission": true} or {"Permission":
                // false}.
                JSONObject permission = new JSONObject();
                permission.put("Permission", true);
                detailData(answer, answer == Callback, permission);
            } else {
                JSONObject permission = new JSONObject();
                permission.put("Permission", false);
                detailData(answer, answer == Callback, permission);
            }
        }
    }

    public boolean hasOverlayPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    @JSMethod(uiThread = true)
    public void show(JSONObject data, JSCallback callback) {
        // Does nothing until init has built the keyboard. Otherwise it refreshes the content and
        // re-initialises before showing, and the arguments are ignored.
        if (floatKeyboard != null)  {
            floatKeyboard.updateContent(mContext);
            floatKeyboard.init();
            floatKeyboard.show();
        }

    }

    @UniJSMethod(uiThread = false)
    public JSONObject getBackAppData(JSONObject data) {

        // Read once, then cleared: the stored event is returned and every field is reset to the
        // same defaults used for reading. A second call therefore gets code 0, empty type and msg,
        // and timestamp 0 until something writes again.
        SharedPreferences sp = mWXSDKInstance.getContext().getSharedPreferences("backAppTime", Context.MODE_PRIVATE);
        long timestamp = sp.getLong("timestamp", 0);
        String type = sp.getString("type", "");
        int code = sp.getInt("code", 0);
        String msg = sp.getString("msg", "");
        JSONObject jo = new JSONObject();
        jo.put("code", code);
        jo.put("type", type);
        jo.put("msg", msg);
        jo.put("timestamp", timestamp);
        SharedPreferences sp1 = mContext.getSharedPreferences("backAppTime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp1.edit();
        editor.putString("type", "");
        editor.putInt("code", 0);
        editor.putString("msg", "");
        editor.putLong("timestamp", 0);
        editor.commit();
        // The keyboard content is refreshed only if init has already run.
        if (floatKeyboard != null)  {
            floatKeyboard.updateContent(mContext);
        }
        return jo;
    }

    @JSMethod(uiThread = true)
    public void login(String token) {
        floatKeyboard.login(token);
    }
    @JSMethod(uiThread = true)
    public void close() {
        floatKeyboard.close();
    }
    @UniJSMethod
    public void openInputSetting() {
        Context context = mUniSDKInstance.getContext();
        try {
            // Tries the settings app's virtual keyboard fragment by component name. If that cannot
            // be started, it falls back to the public input method settings screen.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.SubSettings"));
            intent.putExtra(":settings:show_fragment", "com.android.settings.inputmethod.AvailableVirtualKeyboardFragment");
            intent.putExtra(":settings:show_fragment_as_subsetting", true);
            context.startActivity(intent);
        } catch (Exception e) {
            context.startActivity(new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS));
        }

    }
    @UniJSMethod
    public  void openAppSetting() {
        // Opens this package's app details page in system settings. It uses the static
        // Mainactivity, so one of its setters must have run first.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", Mainactivity.getPackageName(), null);
        intent.setData(uri);
        Mainactivity.startActivity(intent);
    }
    @UniJSMethod
    public void openKeyboardSetting() {
        Context context = mUniSDKInstance.getContext();
        try {
            // Identical to openInputSetting: the fragment by component name first, then the public
            // input method settings as a fallback.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.SubSettings"));
            intent.putExtra(":settings:show_fragment", "com.android.settings.inputmethod.AvailableVirtualKeyboardFragment");
            intent.putExtra(":settings:show_fragment_as_subsetting", true);
            context.startActivity(intent);
        } catch (Exception e) {
            context.startActivity(new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS));
        }
    }
    @UniJSMethod
    public void selectKeyboard() {
        // Shows the system dialog for choosing the current keyboard. mContext must already be set.
        InputMethodManager methodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        methodManager.showInputMethodPicker();
    }
    @UniJSMethod
    public boolean isOpenKeyboard() {
        InputMethodManager methodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // "Open" here means enabled in system settings, not selected as the current keyboard. Any
        // enabled entry from this app's package returns true.
        List<InputMethodInfo> mInputMethodProperties = methodManager.getEnabledInputMethodList();
        String packageName = mContext.getPackageName();

        for (InputMethodInfo info : mInputMethodProperties) {
            if (info.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }
    @UniJSMethod
    public void isOpen(UniJSCallback callback){
        // Any failure, such as mContext still being null, is reported as false instead of thrown.
        // A null callback is skipped.
        try{
            boolean result = isOpenKeyboard();
            if(callback != null){
                callback.invoke(result);
            }
        }catch (Exception err){
            if(callback != null){
                callback.invoke(false);
            }
        }
    }
    @UniJSMethod
    public void isNotifyEnabled(UniJSCallback callback) {
        // An exception leaves the result false, and the callback receives the result in either
        // case.
        boolean result = false;
        try{
            result = NotificationUtils.isNotifyEnabled(mContext);
        }catch (Exception err){

        }
        callback.invoke(result);
    }
    @UniJSMethod
    public void openNoticeSetting(UniJSCallback callback) {
        try{
            NotificationUtils.openNoticeSetting(mContext);
        }catch (Exception err){}
        // Reports true even when opening the settings page failed.
        callback.invoke(true);
    }
    @UniJSMethod
    public boolean isHyper() {
        // Only Xiaomi devices are checked further, through ClipBoardUtil; every other maker gets
        // false.
        if ("xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
            return ClipBoardUtil.isHyperOSByIncremental();
        }
        return false;
    }
    @UniJSMethod(uiThread = false)
    public boolean hasScreenPrivacy() {
        // True only on Xiaomi with API level 34 (UPSIDE_DOWN_CAKE) or higher. For example, a
        // Xiaomi device on API 33 gives false.
        if (!"xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER)) { return false; }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true;
        }
        return false;
    }
    @UniJSMethod(uiThread = false)
    public void openMiPrivacySafe() {
        ClipBoardUtil.openMiPrivacySafe(mContext);
    }
    @UniJSMethod(uiThread = false)
    public void openMiPrivacySafe2() {
        ClipBoardUtil.openMiPrivacySafe2(mContext);
    }

}
