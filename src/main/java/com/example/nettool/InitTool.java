/*
 * Hooks app startup through AppHookProxy; onCreate does nothing with the Application.
 */
package com.example.nettool;

import android.app.Application;

import io.dcloud.weex.AppHookProxy;

public class InitTool implements AppHookProxy {
    @Override
    public void onCreate(Application application) {
    }

}
