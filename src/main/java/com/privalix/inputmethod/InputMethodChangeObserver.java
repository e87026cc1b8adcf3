/*
 * Watches the secure setting that holds the default input method and runs the supplied callback
 * each time it changes. Callers pair register with unregister. Each onChange reads the setting
 * afresh and compares it against this app's package name, which is cached at construction.
 */
package com.privalix.inputmethod;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

public class InputMethodChangeObserver extends ContentObserver {
    private final Context context;
    private final Runnable onInputMethodChanged;
    private final String myPackageName;

    public InputMethodChangeObserver(Context context, Handler handler, Runnable onInputMethodChanged) {
        super(handler);
        this.context = context;
        this.myPackageName = context.getPackageName();
        this.onInputMethodChanged = onInputMethodChanged;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // 检查设置的默认输入法是否是本应用
        String inputMethod = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);

        // 无论默认输入法是否是本应用，都执行回调
        if (inputMethod != null && inputMethod.startsWith(myPackageName)) {
            onInputMethodChanged.run();
        } else {
            onInputMethodChanged.run();
        }
    }

    // 注册观察者
    public void register() {
        context.getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD),
                false,
                this);
    }

    // 注销观察者
    public void unregister() {
        context.getContentResolver().unregisterContentObserver(this);
    }
}
