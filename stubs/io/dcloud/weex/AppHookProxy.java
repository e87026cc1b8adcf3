package io.dcloud.weex;

import android.app.Application;

/**
 * Stand-in for the uni-app host's application hook, called when the app starts.
 */
public interface AppHookProxy {
    void onCreate(Application application);
}
