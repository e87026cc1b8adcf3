package com.privalix.inputmethod;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.belneto.keyboard.api.ApiServer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the uni-app host in tests: a page Activity wrapped in a WXSDKInstance, a callback that
 * records every answer, and the API stand-in on 127.0.0.1 with a config pointing at it.
 */
public class TestHost {
    public static final String SALT = "salt";
    public static final String LAUNCHER = "io.dcloud.PandoraEntryActivity";
    public final List<Object> events = new CopyOnWriteArrayList<>();
    public final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            events.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            events.add(data);
        }
    };
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final WXSDKInstance instance = new WXSDKInstance(activity);
    public final ApiServer server;

    public TestHost() {
        try {
            // The uni-app host's launcher activity, which ClipBoardUtil.backApp brings back.
            ComponentName launcher = new ComponentName(activity, LAUNCHER);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
            server = new ApiServer(0, SALT);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public <T extends WXModule> T module(T module) {
        module.mWXSDKInstance = instance;
        module.mUniSDKInstance = instance;
        return module;
    }

    /** The config JSON the app's page hands to Main.init, pointing at the API stand-in. */
    public JSONObject config(String token) {
        String base = "http://127.0.0.1:" + server.getPort();
        JSONObject c = JSONObject.parseObject("{\"gender\":1,\"member\":0,\"time\":1,\"love_value\":88,"
                + "\"enableAi\":true,\"useFloatKeyboard\":true,\"close_screen_privacy\":true,"
                + "\"prologue_cate\":[{\"type_id\":1,\"title\":\"幽默\"},{\"type_id\":2,\"title\":\"温柔\"}],"
                + "\"styles\":[{\"emoji\":\"😄\",\"title\":\"幽默\",\"style_id\":1,\"custom_id\":0},"
                + "{\"emoji\":\"🥰\",\"title\":\"温柔\",\"style_id\":2,\"custom_id\":0},"
                + "{\"emoji\":\"😎\",\"title\":\"高情商\",\"style_id\":3,\"custom_id\":0}]}");
        c.put("token", token);
        c.put("salt", SALT);
        c.put("search_url", base + "/search");
        c.put("ai_url", base + "/ai");
        c.put("prologue_url", base + "/prologue");
        c.put("ai_huashu_url", base + "/huashu");
        c.put("ai_huashu_gen_url", base + "/huashu_gen");
        c.put("ai_domain", base);
        return c;
    }

    /** A JSON object from alternating keys and values, as the app's JS passes options. */
    public static JSONObject json(Object... keyValues) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) j.put((String) keyValues[i], keyValues[i + 1]);
        return j;
    }

    /** The events sent with this type or event name. */
    public JSONObject event(String name) {
        for (Object e : events) {
            JSONObject j = (JSONObject) e;
            if (name.equals(j.getString("type")) || name.equals(j.getString("event"))) {
                return j;
            }
        }
        return null;
    }

    /** Runs the main looper (and lets background threads work) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)));
    }

    /**
     * As waitFor, one main-looper task at a time: while an answer streams, each frame moves the
     * clock on, so one idle step can also run what undoes the state (a toast's cancel).
     */
    public static void waitForEachTask(BooleanSupplier condition) {
        waitFor(condition, () -> shadowOf(Looper.getMainLooper()).runOneTask());
    }

    private static void waitFor(BooleanSupplier condition, Runnable step) {
        for (int i = 0; i < 400; i++) {
            step.run();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    public void stop() {
        server.stop();
    }
}
