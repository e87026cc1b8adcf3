/*
 * Exposes network helpers to Weex JavaScript: one opens the system wireless settings screen, and
 * two read the active network from ConnectivityManager and report it as a JSON object with a
 * numeric code. Each method is marked to run on the UI thread and takes its Context from the
 * owning Weex instance. Results go to the callback with keep-alive, so the script can reuse the
 * same callback for later calls.
 */
package com.example.nettool;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

public class Tool extends WXSDKEngine.DestroyableModule {
    @JSMethod(uiThread = true)
    public void goSettingPage() {
        Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        mWXSDKInstance.getContext().startActivity(wifiSettingsIntent);
    }

    @JSMethod(uiThread = true)
    public void netStateInfo(JSCallback callback) {
        ConnectivityManager connectivityManager = (ConnectivityManager)mWXSDKInstance.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        JSONObject jsonObject = new JSONObject();
        // Code is 0 when there is no active network or it is not connected, otherwise 1.
        if (info==null || !info.isConnected()){
            jsonObject.put("code",0);
        }else {
            //有网
            jsonObject.put("code",1);
        }
        // With a null callback, the result is built and then dropped.
        if(callback != null){
            callback.invokeAndKeepAlive(jsonObject);
        }

    }

    @JSMethod(uiThread = true)
    public void netConWay(JSCallback callback){
        ConnectivityManager connectivityManager = (ConnectivityManager)mWXSDKInstance.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        JSONObject jsonObject = new JSONObject();
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Connection state is not checked here, unlike netStateInfo. The subtype is tested before
        // the type, so an LTE or IWLAN subtype reports mobile (code 2) even when the type is
        // Wi-Fi. Any other type falls through to code 0.
        if (info != null) {
            // in ->mobile wifi
            if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE ||
                    info.getSubtype() == TelephonyManager.NETWORK_TYPE_IWLAN) {
                jsonObject.put("msg","mobile");
                jsonObject.put("code",2);
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                jsonObject.put("msg","mobile");
                jsonObject.put("code",2);
            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                jsonObject.put("msg","wifi");
                jsonObject.put("code",1);
            } else {
                jsonObject.put("msg","no network");
                jsonObject.put("code",0);
            }
        } else {
            // out
            jsonObject.put("msg","no network");
            jsonObject.put("code",0);
        }
        if(callback != null){
            callback.invokeAndKeepAlive(jsonObject);
        }
    }


    @Override
    public void destroy() {

    }
}
