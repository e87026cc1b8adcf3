/*
 * Checks two groups of entry activities. Starting KeyboardPickerActivity must ask the system input
 * method service to show the picker, which is observed by routing that service through a recording
 * proxy. The two callback activities must be exported in the manifest and must not finish
 * themselves during setup.
 */
package com.belneto.keyboard.wxapi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;

import com.privalix.inputmethod.KeyboardPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EntryActivitiesTest {
    @Test
    public void keyboardPickerActivityShowsTheImePicker() throws Exception {
        // Plays the system's input method service, which shows the picker; Robolectric's shadow
        // keeps no record of it.
        Class<?> invoker = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker");
        // The cached service object the platform already uses; the proxy forwards to it, and it is
        // put back afterwards.
        Object service = ReflectionHelpers.callStaticMethod(invoker, "getService");
        List<String> calls = new ArrayList<>();
        Class<?> api = Class.forName("com.android.internal.view.IInputMethodManager");
        // The dynamic proxy over the hidden interface records each method name and then forwards
        // the call, so the service behaves as before.
        Object recording = Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, (proxy, method, args) -> {
            calls.add(method.getName());
            return method.invoke(service, args);
        });
        // Swapping the cache sends every input method manager call in the process through the
        // proxy while the activity starts.
        ReflectionHelpers.setStaticField(invoker, "sServiceCache", recording);
        try {
            Robolectric.buildActivity(KeyboardPickerActivity.class).setup();
        } finally {
            // Restored in finally, so later tests get the original service even if setup throws.
            ReflectionHelpers.setStaticField(invoker, "sServiceCache", service);
        }
        assertTrue(calls.toString(), calls.contains("showInputMethodPickerFromClient"));
    }

    @Test
    public void wechatCallbackActivitiesAreExportedAndStart() throws Exception {
        // WeChat starts them by the app's package and these class names.
        for (Class<? extends Activity> c : new Class[]{WXEntryActivity.class, WXPayEntryActivity.class}) {
            ComponentName name = new ComponentName("com.belneto.keyboard", c.getName());
            assertTrue(c.getName(), RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(name, 0).exported);
            // After create, start and resume, isFinishing false shows the activity did not close
            // itself straight away.
            assertFalse(Robolectric.buildActivity(c).setup().get().isFinishing());
        }
    }
}
