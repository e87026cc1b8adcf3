/*
 * Robolectric tests run the keyboard service end to end. start() stores a config and member
 * levels, creates the service and its input view, and attaches an EditText through a substituted
 * InputConnection, so key and button actions change a real editor. Tests click or touch views,
 * advance the paused main looper with idle, or poll with TestHost.waitFor for background work.
 * They then check the editor text, view visibility and the events recorded by the host. Service
 * statics and the floating keyboard outlive a test, so tearDown waits for phrase-loading threads
 * and resets them before stopping the host.
 */
package com.privalix.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnectionWrapper;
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
import org.robolectric.util.ReflectionHelpers;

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
    /**
     * Last editor action id seen by the editor's listener; it stays -1 until an action arrives and
     * is checked by the send-key test.
     */
    private int editorAction = -1;

    /** Saves the config as Main.init and init_member do, creates the input view and starts an editor. */
    private void start(String token) throws Exception {
        // Both keys are committed synchronously before the service exists, so onCreateInputView
        // and onStartInputView can read them. The member_config list holds the three levels whose
        // ids, prices and costs the member-view test checks.
        prefs = host.activity.getSharedPreferences("data", Context.MODE_PRIVATE);
        prefs.edit().putString("value", host.config(token).toJSONString())
                .putString("member_config", "{\"list\":[{\"id\":11,\"level_name\":\"月卡\",\"price\":30,\"cost\":49},"
                        + "{\"id\":12,\"level_name\":\"季卡\",\"price\":68,\"cost\":147},"
                        + "{\"id\":13,\"level_name\":\"年卡\",\"price\":198,\"cost\":588}]}").commit();
        // Events the keyboard reports through ClipBoardUtil go to the host's callback, where
        // host.event finds them by type.
        ClipBoardUtil.setEventCallBack(host.callback);
        service = Robolectric.buildService(MyInputMethodService.class).create().get();
        // Android gives a service a context whose outer context is the service itself, so the
        // layout's android:onClick handlers are found on it; Robolectric's is the application's.
        Field inflater = InputMethodService.class.getDeclaredField("mInflater");
        inflater.setAccessible(true);
        // Must be replaced before onCreateInputView, which inflates the layout through this
        // inflater.
        inflater.set(service, service.getLayoutInflater().cloneInContext(service));
        view = service.onCreateInputView();
        editor = new EditText(host.activity);
        // The listener records the action id and consumes the action, so the send key can be
        // checked without any other handling.
        editor.setOnEditorActionListener((v, actionId, e) -> {
            editorAction = actionId;
            return true;
        });
        Field f = InputMethodService.class.getDeclaredField("mStartedInputConnection");
        f.setAccessible(true);
        // Android hands an input method's calls from any thread to the editor's main thread.
        f.set(service, new InputConnectionWrapper(editor.onCreateInputConnection(new EditorInfo()), true) {
            // Runs r at once on the main thread, or posts it there otherwise. It answers true
            // either way, so an off-main caller sees success before the editor changes, which is
            // why tests idle or wait before reading text.
            private boolean onMain(Runnable r) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    r.run();
                } else {
                    new Handler(Looper.getMainLooper()).post(r);
                }
                return true;
            }

            @Override
            public boolean setComposingText(CharSequence text, int newCursorPosition) {
                return onMain(() -> super.setComposingText(text, newCursorPosition));
            }

            @Override
            public boolean finishComposingText() {
                return onMain(super::finishComposingText);
            }
        });
        // restarting is false, as for a fresh editor. The style-page test calls this again after
        // saving a new config and sees the new values, so the config is read here.
        service.onStartInputView(new EditorInfo(), false);
    }

    @After
    public void tearDown() throws Exception {
        // Phrase loads still running would fill the static lists of the next test.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().startsWith(LoadHuashu.class.getName())) {
                    t.join(10000);
                    break;
                }
            }
        }
        // getInstance(null, null) fetches the existing floating keyboard so it can be closed. The
        // statics are then reset to the empty values the phrase tests expect at start.
        FloatKeyboard.getInstance(null, null).close();
        ClipBoardUtil.setEventCallBack(null);
        MyInputMethodService.huashuTypeDataList.clear();
        MyInputMethodService.huashuList = new JSONArray();
        MyInputMethodService.optionIndex = 0;
        host.stop();
    }

    /**
     * Depth-first search in child order for the first TextView whose whole text equals text. It
     * returns null when nothing matches, so a caller that clicks the result fails with a
     * NullPointerException on a missing label.
     */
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

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due, including
     * delayed ones the keyboard posted.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The clip label is empty; only the text matters to the paste button.
     */
    private void clip(String text) {
        ((ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
    }

    private String text() {
        return editor.getText().toString();
    }

    /**
     * The floating window appears only after 100 ms of looper time, and the page indicator only
     * after a further 500 ms. The first config fills a single style page.
     */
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

        // A new input view takes over the love animation: one repeating task stays queued.
        assertEquals(1, queuedAfter(5000));
        view = service.onCreateInputView();
        idle(600);
        assertEquals(1, queuedAfter(5000));
    }

    /** The main looper's tasks due more than ms from now. */
    private static int queuedAfter(long ms) {
        // Walks MessageQueue's private linked list, mMessages and then each next, by reflection.
        // Only messages due beyond now plus ms are counted: with ms 5000, a task due in 6 s counts
        // and one due in 2 s does not.
        int n = 0;
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            if (m.getWhen() > SystemClock.uptimeMillis() + ms) n++;
        }
        return n;
    }

    /**
     * Button at index on the first style page, read from the adapter's page list rather than from
     * the laid-out pager.
     */
    private DefaultBtn styleButton(int index) {
        ViewPager pager = view.findViewById(R.id.viewPage);
        return (DefaultBtn) ((ViewGroup) ((MyAdapter) pager.getAdapter()).mListView.get(0)).getChildAt(index);
    }

    /**
     * The editor starts with other text, yet the wait expects the whole text to equal the answer,
     * so the answer replaces it. The wait also needs the button's img to be GONE again.
     */
    @Test
    public void job15PastedTextAnsweredInStyleIntoEditor() throws Exception {
        start("member-token");
        editor.setText("旧");
        clip("你在干嘛呢");
        click(R.id.copy);
        assertEquals("你在干嘛呢", ((TextView) view.findViewById(R.id.copyText)).getText().toString());
        styleButton(0).performClick();
        String answer = "【幽默】你问“你在干嘛呢”，当然啦，用幽默的口吻回你：那我们接着聊，今天过得怎么样？";
        TestHost.waitFor(() -> answer.equals(text()) && styleButton(0).img.getVisibility() == View.GONE);
        assertEquals("😄幽默", styleButton(0).tv.getText().toString());
    }

    /**
     * With an empty clipboard, the paste shows the in-keyboard toast instead of text. A later
     * style tap shows no img and writes nothing, and 2000 ms of looper time hides the toast.
     */
    @Test
    public void job15EmptyClipboardShowsCustomToast() throws Exception {
        start("member-token");
        clip("");
        click(R.id.copy);
        TextView toast = view.findViewById(R.id.customToast);
        assertEquals(View.VISIBLE, toast.getVisibility());
        assertEquals("粘贴板没有数据哦，请先复制Ta说的话", toast.getText().toString());
        styleButton(1).performClick();
        assertEquals(View.GONE, styleButton(1).img.getVisibility());
        idle(2000);
        assertEquals(View.GONE, toast.getVisibility());
        assertEquals("", text());
    }

    /**
     * Waits for the phrase cache, then idles 300 ms before switching. The centre option sets
     * optionIndex 1 and changes the paste hint. The right option swaps the style pager and hint
     * for the phrase pager and type list. The left option restores index 0 and the first hint.
     */
    @Test
    public void job16SliderSwitchesControls() throws Exception {
        start("member-token");
        TestHost.waitFor(() -> prefs.getString("ai_huashu", null) != null);
        idle(300);
        click(R.id.optionCenter);
        assertEquals(1, MyInputMethodService.optionIndex);
        assertEquals("粘贴你想说的话，帮你润色", ((TextView) view.findViewById(R.id.copyText)).getText().toString());
        click(R.id.optionRight);
        assertEquals(View.GONE, view.findViewById(R.id.viewPage).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.copyText).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.huashuPage).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.huashuType).getVisibility());
        click(R.id.optionLeft);
        assertEquals(0, MyInputMethodService.optionIndex);
        assertEquals(View.VISIBLE, view.findViewById(R.id.viewPage).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.huashuPage).getVisibility());
        assertEquals("粘贴TA说的话，帮你回", ((TextView) view.findViewById(R.id.copyText)).getText().toString());
    }

    /** The input method's window lays the keyboard out (a phone's 1080 px width). */
    private void layout() {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * The cached phrase data holds seven items, and after layout the recycler has three type
     * children. The second type's grid shows phrases with a ➕ button at index 3. A phrase answer
     * replaces the existing editor text.
     */
    @Test
    public void job17PhrasesLoadedFilteredAndAnsweredIntoEditor() throws Exception {
        start("member-token");
        ViewPager pager = view.findViewById(R.id.huashuPage);
        RecyclerView types = view.findViewById(R.id.huashuType);
        TestHost.waitFor(() -> pager.getAdapter() != null && types.getAdapter() != null && types.getAdapter().getItemCount() > 0);
        assertEquals(7, JSONObject.parseObject(prefs.getString("ai_huashu", null)).getJSONObject("data").getJSONArray("item").size());
        click(R.id.optionRight);
        layout();
        assertEquals(3, types.getChildCount());
        assertEquals("夸赞", ((TextView) types.getChildAt(0)).getText().toString());
        types.getChildAt(1).performClick();
        idle(100);
        ViewGroup grid = (ViewGroup) ((HuashuAdapter) pager.getAdapter()).mListView.get(0);
        assertEquals("🍵提醒喝水", ((DefaultBtn) grid.getChildAt(0)).tv.getText().toString());
        assertEquals("😷生病关心", ((DefaultBtn) grid.getChildAt(2)).tv.getText().toString());
        assertEquals("➕", ((DefaultBtn) grid.getChildAt(3)).tv.getText().toString());
        editor.setText("旧");
        grid.getChildAt(0).performClick();
        String answer = "【关心】关于“提醒喝水”，想对你说：认识你之后，提醒喝水这件事我一直放在心上。";
        TestHost.waitFor(() -> answer.equals(text()) && ((DefaultBtn) grid.getChildAt(0)).img.getVisibility() == View.GONE);
        // Two short taps on the phrase panel's delete key delete two characters.
        View del = view.findViewById(R.id.huashuDel);
        for (int i = 0; i < 2; i++) {
            touch(del, MotionEvent.ACTION_DOWN);
            touch(del, MotionEvent.ACTION_UP);
            idle(300);
        }
        // answer.length() - 2 keeps all but the last two characters, one for each tap.
        assertEquals(answer.substring(0, answer.length() - 2), text());
    }

    /**
     * The top-bar phrases button hides the default view and lays out the phrase types, page and
     * side keys. After a phrase is answered, the back button restores the default view and hides
     * the page and send key.
     */
    @Test
    public void job17TopBarPhrasePanelAndBack() throws Exception {
        start("member-token");
        RecyclerView types = view.findViewById(R.id.huashuType);
        TestHost.waitFor(() -> types.getAdapter() != null && types.getAdapter().getItemCount() > 0);
        byText(view, "话术").performClick();
        layout();
        assertEquals(View.GONE, view.findViewById(R.id.defaultView).getVisibility());
        // Laid out only when shown: the types, the page and the keys beside it.
        assertEquals(3, types.getChildCount());
        assertTrue(view.findViewById(R.id.huashuPage).getWidth() > 0 && view.findViewById(R.id.huashuSend).getWidth() > 0);
        types.getChildAt(0).performClick();
        idle(100);
        ViewGroup grid = (ViewGroup) ((HuashuAdapter) ((ViewPager) view.findViewById(R.id.huashuPage)).getAdapter()).mListView.get(0);
        grid.getChildAt(0).performClick();
        TestHost.waitFor(() -> text().startsWith("【夸赞】") && ((DefaultBtn) grid.getChildAt(0)).img.getVisibility() == View.GONE);
        byText(view, "返回").performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.defaultView).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.huashuPage).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.huashuSend).getVisibility());
    }

    /**
     * With the empty-token config, a phrase tap opens the member view instead of writing text and
     * hides the default view.
     */
    @Test
    public void job17NoUsesLeftOpensMemberView() throws Exception {
        start("empty-token");
        ViewPager pager = view.findViewById(R.id.huashuPage);
        TestHost.waitFor(() -> pager.getAdapter() != null);
        click(R.id.optionRight);
        ((ViewGroup) ((HuashuAdapter) pager.getAdapter()).mListView.get(0)).getChildAt(0).performClick();
        TestHost.waitFor(() -> view.findViewById(R.id.memberView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.findViewById(R.id.defaultView).getVisibility());
        assertEquals("", text());
    }

    /**
     * The first load fills ten opener rows. Reaching the bottom and going idle appends the next
     * page, two lines here, for 12 in all.
     */
    @Test
    public void job18OpenersPagedByCategoryAndLineReplacesEditorText() throws Exception {
        start("member-token");
        byText(view, "开场白").performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.hiView).getVisibility());
        ListView lines = view.findViewById(R.id.conListView);
        TestHost.waitFor(() -> lines.getCount() == 10);
        assertEquals("你知道我最喜欢什么歌吗？是和你的对话框", ((JSONObject) lines.getItemAtPosition(0)).getString("content"));
        // Scrolled to the bottom, the list comes to rest: the next page is appended.
        layout();
        lines.setSelection(9);
        layout();
        // The scroll listener is private in AbsListView, so it is read by reflection. It is then
        // told that scrolling went idle while the last row is selected.
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        ((AbsListView.OnScrollListener) f.get(lines)).onScrollStateChanged(lines, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestHost.waitFor(() -> lines.getCount() == 12);
        assertEquals("冒昧打扰一下，你今天开心吗", ((JSONObject) lines.getItemAtPosition(11)).getString("content"));
        ListView categories = view.findViewById(R.id.categoryListView);
        // Choosing the second category replaces the list with three lines. layout() then creates
        // the row views, so getChildAt(0) is not null.
        categories.performItemClick(categories.getChildAt(1), 1, 1);
        TestHost.waitFor(() -> lines.getCount() == 3);
        layout();
        // The cursor sits after three characters, yet the chosen line becomes the whole text, so
        // it replaces the editor content rather than being inserted.
        editor.setText("旧的话还在后面");
        editor.setSelection(3);
        lines.performItemClick(lines.getChildAt(0), 0, 0);
        assertEquals("最近天气转凉了，记得多穿点衣服", text());
        click(R.id.hiBack);
        assertEquals(View.GONE, view.findViewById(R.id.hiView).getVisibility());
    }

    /**
     * The expected values fit saving = cost − price and discount = saving / cost rounded up. For
     * example, 49 − 30 = 19 and 19/49 ≈ 38.8 % shows 39 %, while 588 − 198 = 390 and 390/588 ≈
     * 66.3 % shows 67 %. Choosing the second level and buying sends a buy event whose code and msg
     * are that level's id, 12.
     */
    @Test
    public void job19MemberLevelsAndBuyAfterNoUsesLeft() throws Exception {
        start("empty-token");
        clip("在吗");
        click(R.id.copy);
        styleButton(0).performClick();
        TestHost.waitFor(() -> view.findViewById(R.id.memberView).getVisibility() == View.VISIBLE);
        ViewGroup levels = view.findViewById(R.id.memberships_layout);
        assertEquals(3, levels.getChildCount());
        String[][] shown = {{"月卡", "¥30.0", "立减19", "立省39%"}, {"季卡", "¥68.0", "立减79", "立省54%"}, {"年卡", "¥198.0", "立减390", "立省67%"}};
        int[] ids = {R.id.prodcut_name, R.id.prodcut_price, R.id.prodcut_save, R.id.prodcut_discount};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                assertEquals(shown[i][j], ((TextView) levels.getChildAt(i).findViewById(ids[j])).getText().toString());
            }
        }
        levels.getChildAt(1).performClick();
        click(R.id.member_buy);
        JSONObject buy = host.event("buy");
        assertEquals(12, (int) buy.getInteger("code"));
        assertEquals("12", buy.getString("msg"));
        click(R.id.close_button);
        assertEquals(View.GONE, view.findViewById(R.id.memberView).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.defaultView).getVisibility());
    }

    /**
     * Touch at (10, 10) in the view's own coordinates, sent straight to it with down time and
     * event time both now. Separate calls at different looper times let a hold be simulated.
     */
    private void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    /** A finger on the lower part of a key, dispatched through the keyboard shown in a window. */
    private void tapLowerPart(int id) {
        // Attaching the keyboard to the activity's window gives the views real sizes and lets the
        // root hit-test the touch. The loop adds the left and top of the key and of each ancestor
        // below the root. A 200 × 100 key at left 40, top 0, in a row at left 0, top 300, gives
        // (140, 380). Scroll offsets are not subtracted.
        host.activity.setContentView(view);
        idle(100);
        View key = view.findViewById(id);
        float x = key.getWidth() / 2f, y = key.getHeight() * 0.8f;
        for (View v = key; v != view; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /**
     * The editor goes from five characters with the cursor at the end to three after the taps, one
     * after the hold, and none after clear. The send key then delivers IME_ACTION_SEND to the
     * editor's listener.
     */
    @Test
    public void job20BackClearAndSendKeys() throws Exception {
        start("member-token");
        editor.setText("你好世界啊");
        editor.setSelection(5);
        View back = view.findViewById(R.id.back);
        // Two taps delete two characters; held for 350 ms, two more go.
        touch(back, MotionEvent.ACTION_DOWN);
        touch(back, MotionEvent.ACTION_UP);
        idle(300);
        touch(back, MotionEvent.ACTION_DOWN);
        touch(back, MotionEvent.ACTION_UP);
        idle(300);
        assertEquals("你好世", text());
        touch(back, MotionEvent.ACTION_DOWN);
        idle(350);
        touch(back, MotionEvent.ACTION_UP);
        idle(300);
        assertEquals("你", text());
        // The clear key is tapped through the window at 80 % of its height instead of with
        // performClick.
        tapLowerPart(R.id.clear);
        assertEquals("", text());
        click(R.id.send);
        assertEquals(EditorInfo.IME_ACTION_SEND, editorAction);
    }

    /**
     * Each button sends its own back-app event through ClipBoardUtil, and the search button's
     * event carries the clipboard text as msg. The assertions do not check the order of events.
     */
    @Test
    public void job21AppButtonsSendBackAppEvents() throws Exception {
        start("member-token");
        clip("在吗");
        byText(view, "帮撩").performClick();
        byText(view, "搜索").performClick();
        byText(view, "商店").performClick();
        click(R.id.love);
        byText(view, "设置").performClick();
        assertNotNull(host.event("style"));
        assertEquals("在吗", host.event("float_search").getString("msg"));
        assertNotNull(host.event("store"));
        assertNotNull(host.event("love_click"));
        assertNotNull(host.event("sort"));
    }

    /**
     * The phrase statics are cleared before the input view restarts. A real one-second sleep gives
     * the background load time to fail, and the stored ai_huashu text must stay as it was.
     */
    @Test
    public void job17FailedPhraseLoadKeepsTheCache() throws Exception {
        start("member-token");
        TestHost.waitFor(() -> prefs.getString("ai_huashu", null) != null);
        String cached = prefs.getString("ai_huashu", null);
        host.stop(); // the next load gets no connection
        MyInputMethodService.huashuTypeDataList.clear();
        MyInputMethodService.huashuList = new JSONArray();
        service.onStartInputView(new EditorInfo(), false);
        Thread.sleep(1000);
        assertEquals(cached, prefs.getString("ai_huashu", null));
    }
}
