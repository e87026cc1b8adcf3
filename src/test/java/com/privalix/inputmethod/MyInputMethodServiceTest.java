package com.privalix.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lzf.easyfloat.EasyFloat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

/** Jobs 14-21: the keyboard as Android creates it, with an editor's InputConnection started. */
@RunWith(RobolectricTestRunner.class)
public class MyInputMethodServiceTest {
    private final TestHost host = new TestHost();
    private SharedPreferences prefs;
    private MyInputMethodService service;
    private View view;
    private EditText editor;
    private int editorAction = -1;

    /** Saves the config as Main.init and init_member do, creates the input view and starts an editor. */
    private void start(String token) throws Exception {
        prefs = host.activity.getSharedPreferences("data", Context.MODE_PRIVATE);
        prefs.edit().putString("value", host.config(token).toJSONString())
                .putString("member_config", "{\"list\":[{\"id\":11,\"level_name\":\"月卡\",\"price\":30,\"cost\":49},"
                        + "{\"id\":12,\"level_name\":\"季卡\",\"price\":68,\"cost\":147},"
                        + "{\"id\":13,\"level_name\":\"年卡\",\"price\":198,\"cost\":588}]}").commit();
        ClipBoardUtil.setEventCallBack(host.callback);
        service = Robolectric.buildService(MyInputMethodService.class).create().get();
        view = service.onCreateInputView();
        editor = new EditText(host.activity);
        editor.setOnEditorActionListener((v, actionId, e) -> {
            editorAction = actionId;
            return true;
        });
        Field f = InputMethodService.class.getDeclaredField("mStartedInputConnection");
        f.setAccessible(true);
        f.set(service, editor.onCreateInputConnection(new EditorInfo()));
        service.onStartInputView(new EditorInfo(), false);
    }

    @After
    public void tearDown() {
        if (prefs != null) {
            TestHost.waitFor(() -> prefs.getString("ai_huashu", null) != null);
        }
        FloatKeyboard.getInstance(null, null).close();
        ClipBoardUtil.setEventCallBack(null);
        MyInputMethodService.huashuTypeDataList.clear();
        MyInputMethodService.huashuList = new JSONArray();
        MyInputMethodService.optionIndex = 0;
        host.stop();
    }

    private View byText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void click(int id) {
        view.findViewById(id).performClick();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void clip(String text) {
        ((ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
    }

    private String text() {
        return editor.getText().toString();
    }

    @Test
    public void job14InputViewShowsStylePagesLoveAndFloat() throws Exception {
        start("member-token");
        assertNull(EasyFloat.getFloatView(FloatKeyboard.TAG));
        idle(100);
        assertNotNull(EasyFloat.getFloatView(FloatKeyboard.TAG));
        assertEquals("88%", ((TextView) view.findViewById(R.id.love_text)).getText().toString());
        ViewPager pager = view.findViewById(R.id.viewPage);
        DefaultBtn first = (DefaultBtn) ((ViewGroup) ((MyAdapter) pager.getAdapter()).mListView.get(0)).getChildAt(0);
        assertEquals("😄幽默", first.tv.getText().toString());
        idle(500);
        assertEquals(1, ((LinearLayout) view.findViewById(R.id.indicatorLayout)).getChildCount());

        // The app saves a newer config with ten styles: the next start shows two pages.
        JSONObject config = host.config("member-token");
        config.put("time", 2);
        JSONArray styles = new JSONArray();
        for (int i = 1; i <= 10; i++) {
            styles.add(JSONObject.parseObject("{\"emoji\":\"⭐\",\"title\":\"风格" + i + "\",\"style_id\":" + i + ",\"custom_id\":0}"));
        }
        config.put("styles", styles);
        config.put("love_value", 66);
        prefs.edit().putString("value", config.toJSONString()).commit();
        service.onStartInputView(new EditorInfo(), false);
        pager = view.findViewById(R.id.viewPage);
        assertEquals(2, pager.getAdapter().getCount());
        DefaultBtn tenth = (DefaultBtn) ((ViewGroup) ((MyAdapter) pager.getAdapter()).mListView.get(1)).getChildAt(0);
        assertEquals("⭐风格10", tenth.tv.getText().toString());
        assertEquals("66%", ((TextView) view.findViewById(R.id.love_text)).getText().toString());
        idle(500);
        assertEquals(2, ((LinearLayout) view.findViewById(R.id.indicatorLayout)).getChildCount());
    }
}
