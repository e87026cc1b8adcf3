/*
 * Robolectric tests drive the Main module through a TestHost. Most tests build a Main bound to the
 * host's activity and call init with a member-token config. They then read answers from the host's
 * recorded events or from the "data" shared preferences. The tests cover init without an Activity,
 * member config storage, one-shot back-app records, the overlay permission round trip, settings
 * intents and device checks. tearDown closes the module and clears the ShituFloat singleton, so
 * neither carries into the next test.
 */
package com.privalix.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The Main module's answers and settings screens (jobs 1, 2, 9, 10, 12, 13). */
@RunWith(RobolectricTestRunner.class)
public class MainModuleTest {
    /**
     * JUnit creates a new test object for every test method, so the host is per test, but static
     * singletons are not, which is what tearDown clears.
     */
    private final TestHost host = new TestHost();
    /**
     * Set only by tests that go through init() or assign it themselves; tearDown closes it when
     * non-null.
     */
    private Main main;

    /**
     * The module is closed before the static ShituFloat instance is cleared by reflection, and the
     * host is stopped last.
     */
    @After
    public void tearDown() {
        if (main != null) main.close();
        ReflectionHelpers.setStaticField(ShituFloat.class, "instance", null);
        host.stop();
    }

    /**
     * Binds a fresh Main to the host and initialises it with host.callback, so later answers land
     * in host.events; the reference is kept for tearDown.
     */
    private Main init() {
        main = host.module(new Main());
        main.init(host.config("member-token"), host.callback);
        return main;
    }

    /**
     * Most recent recorded event; throws IndexOutOfBoundsException when nothing was recorded,
     * since size() - 1 is then -1.
     */
    private Object last() {
        return host.events.get(host.events.size() - 1);
    }

    /**
     * Main is not bound through host.module here: both instance fields point at a Weex instance on
     * the application context, so init finds no Activity and answers code -1 with a message naming
     * Activity. The main field stays null, so tearDown has nothing to close.
     */
    @Test
    public void initOnAContextThatIsNoActivityAnswersMinusOne() {
        Main m = new Main();
        WXSDKInstance plain = new WXSDKInstance(RuntimeEnvironment.getApplication());
        m.mWXSDKInstance = plain;
        m.mUniSDKInstance = plain;
        m.init(host.config("member-token"), host.callback);
        JSONObject init = host.event("init");
        assertEquals(-1, (int) init.getInteger("code"));
        assertTrue(init.getString("msg"), init.getString("msg").contains("Activity"));
    }

    @Test
    public void initMemberSavesTheConfig() {
        // The saved member_config string is the exact JSON text passed in, not a rewritten form of
        // it.
        init().init_member(JSONObject.parseObject("{\"levels\":[1,2,3]}"), host.callback);
        assertEquals(0, (int) host.event("init_member").getInteger("code"));
        assertEquals("{\"levels\":[1,2,3]}", host.activity.getSharedPreferences("data", 0).getString("member_config", null));
    }

    @Test
    public void getBackAppDataReturnsTheLastRecordOnce() {
        // backApp records one float_search event; getBackAppData returns it with a positive
        // timestamp and consumes it, so a second call sees an empty type.
        init();
        ClipBoardUtil.backApp(host.activity, "float_search", 0, "在吗");
        JSONObject first = main.getBackAppData(new JSONObject());
        assertEquals("float_search", first.getString("type"));
        assertEquals("在吗", first.getString("msg"));
        assertTrue(first.getLong("timestamp") > 0);
        assertEquals("", main.getBackAppData(new JSONObject()).getString("type"));
    }

    @Test
    public void overlayPermissionIsAskedAndAnswered() {
        // The hand-written callback tags each answer "once" for invoke and "kept" for
        // invokeAndKeepAlive, so the test can tell which path the answer took.
        List<String> initAnswers = new ArrayList<>();
        main = host.module(new Main());
        main.init(host.config("member-token"), new JSCallback() {
            public void invoke(Object data) { initAnswers.add("once " + data); }
            public void invokeAndKeepAlive(Object data) { initAnswers.add("kept " + data); }
        });
        // Before the grant, checkPermission is false; requestPermission opens the overlay settings
        // fragment for result with request code 123.
        assertFalse(main.checkPermission());
        main.requestPermission(host.callback);
        ShadowActivity.IntentForResult asked = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(123, asked.requestCode);
        assertEquals("com.android.settings.applications.appinfo.DrawOverlayDetails", asked.intent.getStringExtra(":settings:show_fragment"));
        // Granting through ShadowSettings and then delivering a result for code 123 makes Main
        // answer the request's callback with Permission true.
        ShadowSettings.setCanDrawOverlays(true);
        main.onActivityResult(123, Activity.RESULT_OK, null);
        assertEquals(true, ((JSONObject) last()).getBoolean("Permission"));
        assertTrue(main.checkPermission());
        // Asked without a callback: init's gets the answer and stays alive.
        main.requestPermission(null);
        main.onActivityResult(123, Activity.RESULT_OK, null);
        // The text "kept {\"Permission\":true}" shows that the answer went through
        // invokeAndKeepAlive on init's callback.
        assertEquals("kept {\"Permission\":true}", initAnswers.get(initAnswers.size() - 1));
    }

    @Test
    public void settingsScreensOpen() {
        // next() pops intents in start order, so the assertions must follow the call order.
        // openInputSetting and openKeyboardSetting open the same keyboard fragment.
        init();
        main.openInputSetting();
        assertEquals("com.android.settings.inputmethod.AvailableVirtualKeyboardFragment", next().getStringExtra(":settings:show_fragment"));
        main.openKeyboardSetting();
        assertEquals("com.android.settings.inputmethod.AvailableVirtualKeyboardFragment", next().getStringExtra(":settings:show_fragment"));
        main.openAppSetting();
        Intent app = next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.getAction());
        assertEquals("package:com.belneto.keyboard", app.getDataString());
        // Besides starting the notification settings for the app package, openNoticeSetting
        // answers its callback with true, which last() reads.
        main.openNoticeSetting(host.callback);
        Intent notice = next();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", notice.getAction());
        assertEquals("com.belneto.keyboard", notice.getStringExtra("android.provider.extra.APP_PACKAGE"));
        assertEquals(true, last());
        main.openMiPrivacySafe();
        assertEquals("miui.intent.action.ELECTRIC_RISK", next().getAction());
        main.openMiPrivacySafe2();
        assertEquals("com.miui.permcenter.privacycenter.PrivacySafetyActivity", next().getComponent().getClassName());
        // The picker is the system's own window; here it only must not throw.
        main.selectKeyboard();
    }

    /**
     * Pops the next intent recorded by the application's shadow; returns null once none is left.
     */
    private Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void deviceQuestionsAnswerFromTheDevice() {
        init();
        // isOpen answers false while the shadow manager lists no enabled input method. It answers
        // true once one is enabled with this keyboard's package and service class.
        main.isOpen(host.callback);
        assertEquals(false, last());
        InputMethodManager imm = (InputMethodManager) host.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(
                new InputMethodInfo("com.belneto.keyboard", MyInputMethodService.class.getName(), "帮撩输入法", null)));
        main.isOpen(host.callback);
        assertEquals(true, last());
        // The code asks the hidden notification service, which Robolectric answers "off".
        main.isNotifyEnabled(host.callback);
        assertEquals(false, last());
        // Both device checks are false on the default shadow build and turn true once the
        // manufacturer and an incremental version beginning with OS are set.
        assertFalse(main.isHyper());
        assertFalse(main.hasScreenPrivacy());
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setVersionIncremental("OS2.0.6.0.VNCCNXM");
        assertTrue(main.isHyper());
        assertTrue(main.hasScreenPrivacy());
    }
}
