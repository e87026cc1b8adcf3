/*
 * Exposes device OAID lookup to uni-app JavaScript through the DeviceIdentifier library, off the
 * UI thread. Registration needs an Application, taken directly or from an Activity context;
 * getOAID registers again on every call before reading.
 */
package com.example.oaiddevide;

import android.app.Activity;
import android.app.Application;

import com.github.gzuliyujiang.oaid.DeviceIdentifier;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class oaid extends UniModule {


    @UniJSMethod(uiThread = false)
    public void oaidInit() {
        if (mUniSDKInstance.getContext() instanceof Application) {
            DeviceIdentifier.register((Application) mUniSDKInstance.getContext());
        } else if (mUniSDKInstance.getContext() instanceof Activity) {
            DeviceIdentifier.register(((Activity)mUniSDKInstance.getContext()).getApplication());
        }
    }
    @UniJSMethod(uiThread = false)
    public String  getOAID() {
        oaidInit();
        return DeviceIdentifier.getOAID(mUniSDKInstance.getContext());
    }
}
