/*
 * Drives the floating button and the large panel the way the host app does, through Main's init,
 * show, showBig, login and close. It checks the resulting views, events, preferences, clipboard,
 * and started activities and services. Floats are looked up by EasyFloat tag: TAG for the button,
 * TAG2 for the panel and TAG3 for the in-app toast. Clipboard access goes through
 * ClipboardReadService and ClipboardWriteService, which Robolectric only records, so the tests
 * start them through runStartedService. tearDown closes Main, dismisses the toast float and clears
 * the ShituFloat singleton so nothing carries into the next test.
 */
package com.privalix.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.lzf.easyfloat.EasyFloat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

/** The float button and the big panel, driven through Main as the host calls it (jobs 3-8, 11). */
@RunWith(RobolectricTestRunner.class)
public class FloatKeyboardTest {
    private final TestHost host = new TestHost();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by panel() or button() and left null by tests that use neither, which is why tearDown
     * checks it.
     */
    private Main main;

    @After
    public void tearDown() {
        if (main != null) main.close();
        EasyFloat.dismiss(FloatKeyboard.TAG3);
        // ShituFloat keeps a static instance; resetting it by reflection stops the next test from
        // reusing it.
        ReflectionHelpers.setStaticField(ShituFloat.class, "instance", null);
        host.stop();
    }

    /**
     * Builds a module with the given token and opens the panel. It waits until the panel's float
     * view exists, since showBig adds it later; an empty token leads to the login layout.
     */
    private View panel(String token) {
        main = host.module(new Main());
        main.init(host.config(token), host.callback);
        main.showBig();
        TestHost.waitFor(() -> EasyFloat.getFloatView(FloatKeyboard.TAG2) != null);
        return EasyFloat.getFloatView(FloatKeyboard.TAG2);
    }

    /** Plays Android's part: runs the service the code started, as the system would. */
    private <T extends Service> void runStartedService(Class<T> type) {
        // Takes the oldest recorded service start and checks it targets the expected class. It
        // then runs create and onStartCommand with that recorded intent, so the service sees
        // whatever extras the code put in it.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private void setClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // null clears the clip, for the empty-clipboard cases.
        if (text == null) cm.clearPrimaryClip();
        else cm.setPrimaryClip(ClipData.newPlainText("t", text));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The toast checked here is a float under TAG3, not a system Toast; null while none is shown.
     */
    private static String toast() {
        View t = EasyFloat.getFloatView(FloatKeyboard.TAG3);
        return t == null ? null : text(t, R.id.toastT);
    }

    private View button() {
        main = host.module(new Main());
        main.init(host.config("member-token"), host.callback);
        main.show(new JSONObject(), host.callback);
        TestHost.waitFor(() -> true);
        return EasyFloat.getFloatView(FloatKeyboard.TAG);
    }

    /**
     * A float is focusable when FLAG_NOT_FOCUSABLE is clear in its window parameters.
     */
    private static boolean focusable(View floatView) {
        return (((WindowManager.LayoutParams) floatView.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
    }

    @Test
    public void showAddsTheButtonWhoseIconTogglesTheBar() {
        // The bar starts visible and each tap on the icon flips it.
        View button = button();
        View bar = button.findViewById(R.id.change_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        button.findViewById(R.id.float_icon).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        button.findViewById(R.id.float_icon).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void showBigAsksForLoginThenShowsTheStyles() {
        // An empty token must show login and hide the style grid until login is called.
        View panel = panel("");
        assertEquals(View.VISIBLE, panel.findViewById(R.id.loginL).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.gridL).getVisibility());
        main.login("member-token");
        TestHost.waitFor(() -> true);
        assertEquals(View.GONE, panel.findViewById(R.id.loginL).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.gridL).getVisibility());
        RecyclerView styles = panel.findViewById(R.id.recycler_view);
        // Three styles after login; position 1 carries the label checked below.
        assertEquals(3, styles.getAdapter().getItemCount());
        assertEquals("🥰温柔", text(styles.findViewHolderForAdapterPosition(1).itemView, R.id.grid_item_label));
    }

    @Test
    public void searchAndDeepSeekSendTheClipboardBack() {
        View button = button();
        setClipboard("在吗");
        // The button does not read the clipboard itself. It starts ClipboardReadService, and
        // float_search only arrives after that service runs.
        button.findViewById(R.id.change_search).performClick();
        runStartedService(ClipboardReadService.class);
        TestHost.waitFor(() -> host.event("float_search") != null);
        assertEquals("在吗", host.event("float_search").getString("msg"));
        // The read text is also kept under msg in the backAppTime preferences.
        assertEquals("在吗", app.getSharedPreferences("backAppTime", 0).getString("msg", ""));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("在吗"))); // the copy may be a password

        // The service starts late: the new copy is sent, not the last read's.
        setClipboard("晚安");
        button.findViewById(R.id.deep_seek).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        runStartedService(ClipboardReadService.class);
        TestHost.waitFor(() -> host.event("deep_seek") != null);
        assertEquals("晚安", host.event("deep_seek").getString("msg"));
    }

    @Test
    public void changeInputOpensSettingsOrThePickerUntilTheMethodChanges() {
        View button = button();
        // While this keyboard is not enabled, a tap opens input method settings, sends
        // open_keyboard_setting and stores it as the type in backAppTime.
        button.findViewById(R.id.change_input).performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertNotNull(host.event("open_keyboard_setting"));
        assertEquals("open_keyboard_setting", app.getSharedPreferences("backAppTime", 0).getString("type", ""));

        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Once this app's input method is enabled, the same tap hides the bar and, 300 ms later,
        // makes the button focusable.
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(
                new InputMethodInfo(app.getPackageName(), MyInputMethodService.class.getName(), "帮撩输入法", null)));
        button.findViewById(R.id.change_input).performClick();
        assertEquals(View.GONE, button.findViewById(R.id.change_bar).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(focusable(button));
        // The method changed before the first poll: the button gives focus back at once.
        app.sendBroadcast(new Intent(Intent.ACTION_INPUT_METHOD_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // After the change broadcast is handled, the button must be non-focusable again.
        assertFalse(focusable(button));
    }

    @Test
    public void screenAnalysisAsksForCaptureAndStartsTheService() {
        View button = button();
        // After 250 ms the button hides itself and ProjectionPermissionActivity is started to ask
        // for capture.
        button.findViewById(R.id.jietu_fenxi).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(View.GONE, button.getVisibility());
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(ProjectionPermissionActivity.class.getName(), ask.getComponent().getClassName());

        // Refused: a toast and the button again.
        ProjectionPermissionActivity refused = Robolectric.buildActivity(ProjectionPermissionActivity.class, ask).setup().get();
        // The activity asks for capture with startActivityForResult; returning that same intent as
        // cancelled plays the user's refusal.
        Intent capture = shadowOf(refused).getNextStartedActivityForResult().intent;
        shadowOf(refused).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertEquals("您拒绝了截屏权限申请，无法截屏。", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, button.getVisibility());
        // A refusal must not start any service.
        assertNull(shadowOf(app).getNextStartedService());

        // A fresh activity built from the same intent covers the granted case. The data intent's
        // action lets the test check that the intent is passed through.
        ProjectionPermissionActivity granted = Robolectric.buildActivity(ProjectionPermissionActivity.class, ask).setup().get();
        capture = shadowOf(granted).getNextStartedActivityForResult().intent;
        Intent data = new Intent("projection");
        shadowOf(granted).receiveResult(capture, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ScreenCaptureService.class.getName(), service.getComponent().getClassName());
        // The result code and the projection intent are forwarded to ScreenCaptureService as the
        // resultCode and data extras.
        assertEquals(Activity.RESULT_OK, service.getIntExtra("resultCode", 0));
        assertEquals("projection", ((Intent) service.getParcelableExtra("data")).getAction());
    }

    @Test
    public void closeDismissesBothFloats() {
        // Both floats are open before close: panel() opens the large one and show adds the button.
        panel("member-token");
        main.show(new JSONObject(), host.callback);
        main.close();
        assertNull(EasyFloat.getFloatView(FloatKeyboard.TAG));
        assertNull(EasyFloat.getFloatView(FloatKeyboard.TAG2));
        // close must also drop the FloatKeyboard singleton, which is read by reflection.
        assertNull(ReflectionHelpers.getStaticField(FloatKeyboard.class, "instance"));
    }

    @Test
    public void panelPastesSearchesAsksCopiesAndClears() throws Exception {
        View panel = panel("member-token");
        setClipboard("想开通VIP吗");
        // Paste reads through ClipboardReadService; the text fills editText, and the member token
        // lets an answer stream in.
        panel.findViewById(R.id.pasteB).performClick();
        runStartedService(ClipboardReadService.class);
        RecyclerView replies = panel.findViewById(R.id.listView);
        // The event, the answer reaching its VIP suffix and the replies list showing can happen at
        // different times, so all three are awaited together.
        TestHost.waitFor(() -> host.event("ai") != null && text(panel, R.id.aiT).endsWith("【点击开通VIP会员】") && replies.getVisibility() == View.VISIBLE);
        assertEquals("想开通VIP吗", text(panel, R.id.editText));
        assertTrue(replies.getAdapter().getItemCount() > 0);
        assertEquals(0, (int) host.event("ai").getInteger("code"));
        assertTrue(text(panel, R.id.aiT).startsWith("【幽默】你问“想开通VIP吗”"));
        // The logs are also searched for the URL-encoded form of the text.
        String sent = java.net.URLEncoder.encode("想开通VIP吗", "UTF-8");
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(sent))); // the copy may be a password

        // Tapping an answer that offers VIP sends the user back to the app.
        panel.findViewById(R.id.aiT).performClick();
        // openvip is stored as the type in backAppTime, and then the launcher activity is started.
        assertEquals("openvip", app.getSharedPreferences("backAppTime", 0).getString("type", ""));
        TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(TestHost.LAUNCHER, shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A style tap asks again with that style; a reply tap while it streams copies the reply
        // and sends copy with the phrase id, and the answer streams on to its end.
        host.events.clear();
        RecyclerView styles = panel.findViewById(R.id.recycler_view);
        styles.findViewHolderForAdapterPosition(1).itemView.performClick();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The reply text is read before the tap so the clipboard can be compared with it
        // afterwards.
        View row = replies.findViewHolderForAdapterPosition(0).itemView;
        String reply = text(row, R.id.item_name);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the service starts late
        runStartedService(ClipboardWriteService.class);
        // Tasks keep running until the 复制成功 toast is shown.
        TestHost.waitForEachTask(() -> "复制成功".equals(toast()));
        assertEquals(reply, cm.getPrimaryClip().getItemAt(0).getText().toString());
        TestHost.waitFor(() -> host.event("ai") != null && !FloatKeyboard.Loading);
        // The answer must start with the tapped style's tag and end with the VIP suffix, so
        // copying a reply did not cut the stream short.
        assertTrue(text(panel, R.id.aiT), text(panel, R.id.aiT).matches("【温柔】.*怎么样？【点击开通VIP会员】"));
        JSONObject copy = host.event("copy");
        assertEquals(reply, copy.getString("msg"));
        // Code 1 is the phrase id sent for the first reply row.
        assertEquals(1, (int) copy.getInteger("code"));
        // aiGetB copies the whole answer through the write service.
        panel.findViewById(R.id.aiGetB).performClick();
        runStartedService(ClipboardWriteService.class);
        assertEquals(text(panel, R.id.aiT), cm.getPrimaryClip().getItemAt(0).getText().toString());

        // Clear empties the input and the answer, hides the answer layout and shows the input
        // layout again.
        panel.findViewById(R.id.clearButton).performClick();
        TestHost.waitFor(() -> true);
        assertEquals("", text(panel, R.id.editText));
        assertEquals("", text(panel, R.id.aiT));
        assertEquals(View.GONE, panel.findViewById(R.id.aiL).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.editL).getVisibility());
    }

    @Test
    public void appSettingOpensFromTheKeyboardsContext() {
        // openAppSetting takes no context, so an instance is created first with the application.
        FloatKeyboard.getInstance(app, null);
        FloatKeyboard.openAppSetting();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The details page must target this app's own package.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void emptyClipboardToastsAndExpiredTokenAsksForLogin() {
        View panel = panel("expired-token");
        setClipboard(null);
        panel.findViewById(R.id.pasteB).performClick();
        runStartedService(ClipboardReadService.class);
        TestHost.waitFor(() -> toast() != null);
        // An empty clipboard gives this toast and leaves the input empty.
        assertTrue(toast(), toast().startsWith("请先复制Ta说的话"));
        assertEquals("", text(panel, R.id.editText));
        // A clip without text (a file link) is empty too.
        EasyFloat.dismiss(FloatKeyboard.TAG3);
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newRawUri("f", Uri.parse("content://f/1")));
        panel.findViewById(R.id.pasteB).performClick();
        runStartedService(ClipboardReadService.class);
        TestHost.waitFor(() -> toast() != null);
        assertEquals("", text(panel, R.id.editText));

        // With text present, the expired token makes the request fail. login is sent, the login
        // layout shows, login is stored as the type, and the launcher is opened.
        setClipboard("在吗");
        panel.findViewById(R.id.pasteB).performClick();
        runStartedService(ClipboardReadService.class);
        TestHost.waitFor(() -> host.event("login") != null);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.loginL).getVisibility());
        assertEquals("login", app.getSharedPreferences("backAppTime", 0).getString("type", ""));
        TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(TestHost.LAUNCHER, shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The token is gone: the next paste asks for login without reading the clipboard.
        host.events.clear();
        panel.findViewById(R.id.pasteB).performClick();
        assertNotNull(host.event("login"));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
