package com.privalix.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.lzf.easyfloat.EasyFloat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FloatKeyboardTest {
    private final TestHost host = new TestHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private Main main;

    @Before
    public void setUp() {
        // The app's launcher activity, which backApp brings to the front.
        ComponentName launcher = new ComponentName(app, "io.dcloud.PandoraEntryActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    @After
    public void tearDown() {
        if (main != null) main.close();
        EasyFloat.dismiss(FloatKeyboard.TAG3);
        host.stop();
    }

    private View panel(String token) {
        main = host.module(new Main());
        main.init(host.config(token), host.callback);
        main.showBig();
        TestHost.waitFor(() -> EasyFloat.getFloatView(FloatKeyboard.TAG2) != null);
        return EasyFloat.getFloatView(FloatKeyboard.TAG2);
    }

    /** Plays Android's part: runs the service the code started, as the system would. */
    private <T extends Service> void runStartedService(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private void setClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        if (text == null) cm.clearPrimaryClip();
        else cm.setPrimaryClip(ClipData.newPlainText("t", text));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String toast() {
        View t = EasyFloat.getFloatView(FloatKeyboard.TAG3);
        return t == null ? null : text(t, R.id.toastT);
    }

    @Test
    public void panelPastesSearchesAsksCopiesAndClears() {
        View panel = panel("member-token");
        setClipboard("在吗");
        panel.findViewById(R.id.pasteB).performClick();
        runStartedService(ClipboardReadService.class);
        RecyclerView replies = panel.findViewById(R.id.listView);
        TestHost.waitFor(() -> host.event("ai") != null && replies.getAdapter().getItemCount() > 0 && !FloatKeyboard.Loading);
        assertEquals("在吗", text(panel, R.id.editText));
        assertEquals(0, (int) host.event("ai").getInteger("code"));
        assertTrue(text(panel, R.id.aiT), text(panel, R.id.aiT).startsWith("【幽默】你问“在吗”"));

        // A style tap asks again with that style.
        host.events.clear();
        RecyclerView styles = panel.findViewById(R.id.recycler_view);
        styles.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestHost.waitFor(() -> host.event("ai") != null && !FloatKeyboard.Loading);
        assertTrue(text(panel, R.id.aiT), text(panel, R.id.aiT).startsWith("【温柔】"));

        // A reply tap copies it and sends copy with the phrase id.
        View row = replies.findViewHolderForAdapterPosition(0).itemView;
        String reply = text(row, R.id.item_name);
        row.performClick();
        runStartedService(ClipboardWriteService.class);
        TestHost.waitFor(() -> "复制成功".equals(toast()));
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(reply, cm.getPrimaryClip().getItemAt(0).getText().toString());
        JSONObject copy = host.event("copy");
        assertEquals(reply, copy.getString("msg"));
        assertEquals(1, (int) copy.getInteger("code"));

        panel.findViewById(R.id.clearButton).performClick();
        TestHost.waitFor(() -> true);
        assertEquals("", text(panel, R.id.editText));
        assertEquals("", text(panel, R.id.aiT));
        assertEquals(View.GONE, panel.findViewById(R.id.aiL).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.editL).getVisibility());
    }

    @Test
    public void emptyClipboardToastsAndExpiredTokenAsksForLogin() {
        View panel = panel("expired-token");
        setClipboard(null);
        panel.findViewById(R.id.pasteB).performClick();
        runStartedService(ClipboardReadService.class);
        TestHost.waitFor(() -> toast() != null);
        assertTrue(toast(), toast().startsWith("请先复制Ta说的话"));
        assertEquals("", text(panel, R.id.editText));

        setClipboard("在吗");
        panel.findViewById(R.id.pasteB).performClick();
        runStartedService(ClipboardReadService.class);
        TestHost.waitFor(() -> host.event("login") != null);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.loginL).getVisibility());
        assertEquals("login", app.getSharedPreferences("backAppTime", 0).getString("type", ""));
        TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("io.dcloud.PandoraEntryActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The token is gone: the next paste asks for login without reading the clipboard.
        host.events.clear();
        panel.findViewById(R.id.pasteB).performClick();
        assertNotNull(host.event("login"));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
