package com.privalix.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lzf.easyfloat.EasyFloat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShituFloatTest {
    /**
     * Three levels with ids 11, 12 and 13. The first level's price 24 against its cost 30 is 24/30
     * = 0.8, which matches the 20% label asserted for it in
     * nonMemberSeesBalanceAndBuysFromMemberFloat.
     */
    private static final String MEMBER_CONFIG = "{\"list\":[{\"id\":11,\"level_name\":\"月卡\",\"price\":24,\"cost\":30},"
            + "{\"id\":12,\"level_name\":\"季卡\",\"price\":60,\"cost\":90},{\"id\":13,\"level_name\":\"年卡\",\"price\":168,\"cost\":360}]}";
    /**
     * Built per test instance, so each test gets its own API server on a free port and its own
     * list of recorded events.
     */
    private final TestHost host = new TestHost();
    /**
     * host.module sets the module's instance fields to the host's WXSDKInstance before any method
     * is called.
     */
    private final Main main = host.module(new Main());
    /**
     * Not final: screenWithoutChatIsToldSo swaps in a blank frame before calling capture, and
     * capture passes whatever this holds at that moment.
     */
    private Bitmap frame = chatFrame(320, 470);

    @Before
    @After
    public void resetSingletons() {
        // The static instance field of each of these four classes is cleared both before and after
        // every test, so no test sees a singleton made in an earlier one.
        for (Class<?> c : new Class<?>[]{ShituFloat.class, ShituAnalysis.class, ShituBalance.class, ShituDeepSeek.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null); // Main.init elsewhere made them with its own context
        }
    }

    @After
    public void tearDown() {
        // Closing Main first, then dismissing every float still registered, leaves no window
        // behind for the next test; host.stop then frees the server's port and threads.
        main.close();
        Map<?, ?> floats = ReflectionHelpers.getStaticField(EasyFloat.class, "floats");
        // The tags are copied to an array first, so a dismiss that changes the map does not
        // disturb the loop.
        for (Object tag : floats.keySet().toArray()) EasyFloat.dismiss((String) tag);
        host.stop();
    }

    /** The system's projection as the screen-capture consent screen hands it back (Robolectric has none). */
    static class SystemProjection extends IMediaProjection.Stub {
        /**
         * Every method either does nothing or returns a fixed answer: video is allowed, audio and
         * secure video are not, the projection reports itself valid, and display flags pass
         * through unchanged.
         */
        public void start(IMediaProjectionCallback c) {}
        public void stop() {}
        public boolean canProjectAudio() { return false; }
        public boolean canProjectVideo() { return true; }
        public boolean canProjectSecureVideo() { return false; }
        public int applyVirtualDisplayFlags(int flags) { return flags; }
        public void registerCallback(IMediaProjectionCallback c) {}
        public void unregisterCallback(IMediaProjectionCallback c) {}
        public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        public int getTaskId() { return -1; }
        public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie c) {}
        public void setTaskId(int id) {}
        public boolean isValid() { return true; }
        public void notifyVirtualDisplayCreated(int id) {}
    }

    /** A chat screen: light background, dark text bands left, right, left. */
    private static Bitmap chatFrame(int w, int h) {
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, Color.WHITE);
        // Each triple is {top row, first column, end column}, and each band is 24 rows tall. With
        // w = 320, the band centres fall at x 110, 210 and 120. ApiServer.bands compares each
        // centre with w / 2 = 160, so the sides come out left, right, left.
        int[][] bands = {{60, 20, 200}, {140, 120, 300}, {220, 20, 220}};
        for (int[] b : bands) {
            for (int y = b[0]; y < b[0] + 24; y++) {
                // The white background falls in the highest luminance bin, and dark grey differs
                // from it by far more than the 14 that bands requires. Each band row has 180 to
                // 200 marked pixels, well over the minimum of 3, and the gaps of 56 rows keep the
                // three bands apart.
                for (int x = b[1]; x < b[2]; x++) px[y * w + x] = Color.DKGRAY;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(px, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * The page's Main.init, init_member and show, then the side button's jietu_fenxi: the test plays
     * Android (starting the activity, the consent screen's granted result, starting the service)
     * and, as Robolectric renders no screen into the service's ImageReader, hands the service's
     * capture path (onCaptured) the frame.
     */
    private ScreenCaptureService capture(String token) throws Exception {
        return capture(host.config(token));
    }

    private ScreenCaptureService capture(JSONObject config) throws Exception {
        main.init(config, host.callback);
        main.init_member(JSONObject.parseObject(MEMBER_CONFIG), host.callback);
        main.show(null, host.callback);
        EasyFloat.getFloatView(FloatKeyboard.TAG).findViewById(R.id.jietu_fenxi).performClick();
        // The click's work runs on posted main-looper tasks; 250 ms of idle time lets it start
        // ProjectionPermissionActivity before the queue is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup drives the activity through create, start and resume, which is where it asks for
        // the consent screen read on the next line.
        ProjectionPermissionActivity activity = Robolectric.buildActivity(ProjectionPermissionActivity.class, open).setup().get();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        Bundle system = new Bundle();
        // The system projection goes in as a binder under the platform's extra key, inside an OK
        // result, which the code then receives as the granted consent.
        system.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new SystemProjection());
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtras(system));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Each getNext call takes the oldest intent off Robolectric's queue, so a second capture
        // in the same test reads that capture's own activity and service.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ScreenCaptureService service = Robolectric.buildService(ScreenCaptureService.class, start).create().startCommand(0, 1).get();
        // While the capture is in progress the keyboard float is hidden;
        // capturedFrameGetsThreeStyleRepliesAndTapCopiesOne checks that it is visible again
        // afterwards.
        assertEquals(View.GONE, EasyFloat.getFloatView(FloatKeyboard.TAG).getVisibility());
        service.onCaptured(frame);
        return service;
    }

    private static View shitu() {
        return EasyFloat.getFloatView(ShituFloat.tag);
    }

    private static View shituFloat(String field) {
        // Reads the tag from the named static field of ShituFloat, so these lookups follow
        // whatever value that field holds. The result is null once that float is dismissed.
        return EasyFloat.getFloatView(ReflectionHelpers.getStaticField(ShituFloat.class, field));
    }

    /** Android runs the ClipboardWriteService the copy started; returns the clipboard text. */
    private static String copied() {
        // Consumes the next started service intent, so this must be called right after the click
        // that copies the text.
        Intent write = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ClipboardWriteService.class, write).create().startCommand(0, 1);
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Unlike host.event, which returns the first event matching on type or event, this returns the
     * last event whose type matches, so a later, fuller update wins.
     */
    private JSONObject lastEvent(String name) {
        JSONObject last = null;
        for (Object o : host.events) {
            if (name.equals(((JSONObject) o).getString("type"))) last = (JSONObject) o;
        }
        return last;
    }

    @Test
    public void capturedFrameGetsThreeStyleRepliesAndTapCopiesOne() throws Exception {
        ScreenCaptureService service = capture("user-token");
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("com.belneto.keyboard.ACTION_CAPTURE_STOPPED",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertEquals(View.VISIBLE, EasyFloat.getFloatView(FloatKeyboard.TAG).getVisibility());
        // The wait ends only when the latest reply event holds all three styles' messages; the msg
        // field is itself a JSON string that has to be parsed.
        TestHost.waitFor(() -> lastEvent("shitu_huifu_event") != null
                && JSONObject.parseObject(lastEvent("shitu_huifu_event").getString("msg")).getJSONArray("msg_list").size() == 3);
        JSONObject sent = JSONObject.parseObject(lastEvent("shitu_huifu_event").getString("msg"));
        assertTrue(new File(sent.getString("file_path")).length() > 0);
        assertEquals(3, sent.getJSONArray("regions").size());
        // The counts come from the test frame's bands: 2 on the left and 1 on the right, and
        // because the last band is on the left it is the user's turn. The bracketed style is the
        // first style in TestHost.config.
        assertTrue(sent.getJSONArray("msg_list").getJSONObject(0).getString("text").startsWith("【幽默】对方发了2条，你回了1条，现在轮到你"));
        RecyclerView list = shitu().findViewById(R.id.shitu_messages);
        TestHost.waitFor(() -> list.getChildCount() == 3);
        // Waiting for three children above makes sure the view holder at position 0 is bound
        // before its text is read.
        TextView first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_content);
        String shown = first.getText().toString();
        assertEquals(sent.getJSONArray("msg_list").getJSONObject(0).getString("text"), shown);
        first.performClick();
        assertEquals(shown, copied());
    }

    @Test
    public void nonMemberSeesBalanceAndBuysFromMemberFloat() throws Exception {
        capture("user-token");
        TextView balance = shitu().findViewById(R.id.balance_num);
        View ad = shitu().findViewById(R.id.image_ad);
        TestHost.waitFor(() -> ad.getVisibility() == View.VISIBLE);
        // 3 uses; the analysis may take one before the balance is read
        assertTrue(balance.getText().toString(), balance.getText().toString().matches("剩余次数：[23]次"));
        ad.performClick();
        View member = shituFloat("tag_member");
        ViewGroup levels = member.findViewById(R.id.shitu_memberships_layout);
        // One row per level in MEMBER_CONFIG, in that order.
        assertEquals(3, levels.getChildCount());
        assertEquals("立省20%", ((TextView) levels.getChildAt(0).findViewById(R.id.prodcut_discount)).getText().toString());
        levels.getChildAt(1).performClick();
        member.findViewById(R.id.member_buy).performClick();
        // Row 1 is the second level, so the purchase reports that level's id, 12.
        assertEquals("12", host.event("buy").getString("msg"));
        // Buying dismisses both the result float and the member float.
        assertNull(shitu());
        assertNull(shituFloat("tag_member"));
    }

    @Test
    public void deepButtonStreamsReasoningAndMarkdownAnswer() throws Exception {
        capture("user-token");
        View deepButton = shitu().findViewById(R.id.deep_button);
        // The deep button stays hidden until the analysis answers; clicking it earlier would not
        // reach the deep float.
        TestHost.waitFor(() -> deepButton.getVisibility() == View.VISIBLE);
        deepButton.performClick();
        View deep = shituFloat("tag_deep");
        TestHost.waitFor(() -> host.event("shitu_deep_event") != null
                && deep.findViewById(R.id.deep_loading_animation).getVisibility() == View.GONE);
        JSONObject sent = JSONObject.parseObject(host.event("shitu_deep_event").getString("msg"));
        TextView reason = deep.findViewById(R.id.reason_content);
        TextView answer = deep.findViewById(R.id.deep_content);
        // The stub streams its reasoning as its fixed lead-in followed by the deep_prompt, which
        // summarises the three bands. The event's deep_reason_answer must equal that whole text.
        assertTrue(reason.getText().toString().startsWith("先看截图：聊天截图共3段文字，对方（左侧）2段+我（右侧）1段"));
        assertEquals(sent.getString("deep_reason_answer"), reason.getText().toString());
        assertTrue(sent.getString("deep_answer").startsWith("## 深度分析"));
        String rendered = answer.getText().toString();
        // The raw answer is markdown, so it opens with ## and has ** marks. The shown text starts
        // with the heading's words and has no ** left, which shows the float rendered the markdown
        // rather than printing it raw.
        assertTrue(rendered, rendered.startsWith("深度分析") && rendered.contains("推荐回复：看到你的消息") && !rendered.contains("**"));
        answer.performClick();
        assertEquals(rendered, copied());
    }

    @Test
    public void closeStopsAnalysisAndManageTextGoesToSort() throws Exception {
        capture("user-token");
        while (ReflectionHelpers.getStaticField(ShituAnalysis.class, "instance") == null) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // up to the float's analysis start, and no further
        }
        ShituAnalysis analysis = ReflectionHelpers.getStaticField(ShituAnalysis.class, "instance");
        // The request runs on a background thread, so this polls the connection field for up to
        // 300 x 10 ms of real time.
        for (int i = 0; i < 300 && analysis.httpURLConnection == null; i++) Thread.sleep(10);
        assertNotNull(analysis.httpURLConnection); // the bubbles request is under way
        shitu().findViewById(R.id.close_btn).performClick();
        assertNull(shitu());
        for (int i = 0; i < 40; i++) { // 2 s of real time for the request's answer
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // After close, a late answer must produce neither a reply event nor an error dialog.
        assertNull(host.event("shitu_huifu_event"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The same host and Main are reused for a second capture, which shows that close left the
        // flow ready to run again.
        capture("user-token");
        shitu().findViewById(R.id.manage_text).performClick();
        assertEquals(0, host.event("sort").getIntValue("code"));
        assertNull(shitu());
    }

    @Test
    public void analysisErrorsAsCoded() throws Exception {
        capture("empty-token"); // -10: no uses left
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // This toast text is the same string the stub sends with code -10.
        assertEquals("体验次数已用完，请升级VIP享无限次数", ShadowToast.getTextOfLatestToast());
        assertNotNull(shituFloat("tag_member"));
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("AI识图失败", shadowOf(error).getTitle().toString());
        // Confirming the error dialog dismisses the result float, once the posted work has run.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shitu());

        // This token is not among the stub's users, so the stub refuses the request as not logged
        // in.
        capture("stale-token"); // -100: signed out
        TestHost.waitFor(() -> host.event("login") != null);
        // The host is told to log in again with code 519, and the dialog shows the signed-out
        // message.
        assertEquals(519, host.event("login").getIntValue("code"));
        assertEquals("您登录状态已失效，请重新登录哦", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void httpErrorIsShownOnce() throws Exception {
        JSONObject config = host.config("user-token");
        // No server context matches the /gone prefix, so every analysis request gets the 404.
        config.put("ai_domain", config.getString("ai_domain") + "/gone"); // answers 404
        capture(config);
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // One more idle step after the first dialog appears, so that a second dialog for the same
        // error would have time to show and be counted below.
        TestHost.waitFor(() -> true);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("未知错误，请稍后重试【404】", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void screenWithoutChatIsToldSo() throws Exception {
        // An all-white frame gives the stub no text bands, so it answers code 0 with no regions,
        // and no use is taken from the balance.
        frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888); // a screen with no text
        frame.eraseColor(Color.WHITE);
        capture("user-token");
        TestHost.waitFor(() -> EasyFloat.getFloatView("belneto_float3") != null);
        assertEquals("解析失败，请确认是否是聊天截图。",
                ((TextView) EasyFloat.getFloatView("belneto_float3").findViewById(R.id.toastT)).getText().toString());
        // No regions means no reply request is made, so no reply event is ever recorded.
        assertNull(lastEvent("shitu_huifu_event"));
    }
}
