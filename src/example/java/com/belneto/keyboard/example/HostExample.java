/*
 * Drives the plugin modules the way a hybrid app page would, inside a Robolectric test method that
 * main launches. run starts a local ApiServer on a free port, builds an Activity wrapped in a
 * WXSDKInstance, and fills a keyboard config whose service URLs all point at that server. Each
 * module is attached to the page through load before any of its methods is called. Direct answers
 * are printed as they return, and asynchronous ones go through the shared callback. settle drains
 * the main looper after calls that post UI work, and at the end the keyboard is closed and the
 * server stopped.
 */
package com.belneto.keyboard.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.belneto.keyboard.api.ApiServer;
import com.lzf.easyfloat.EasyFloat;
import com.privalix.inputmethod.FloatKeyboard;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start: plays the uni-app host's part under Robolectric. A page Activity wrapped in the
 * WXSDKInstance stand-in creates the modules and calls them as the app's JS does, against the API
 * stand-in on 127.0.0.1, printing each answer and callback event.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * JUnitCore runs only the run method, so Robolectric's runner supplies the Android environment
     * that a plain main could not. Each failure's trace is printed, and the exit code is 0 only
     * when the run passed.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(HostExample.class, "run"));
        result.getFailures().forEach(f -> System.out.println("failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Assigned at the start of run and read by load, so load must not be called before the page
     * exists.
     */
    private WXSDKInstance page;

    /**
     * invoke prints one-shot results and invokeAndKeepAlive prints repeated events, so the output
     * shows which kind each module sent.
     */
    private final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            System.out.println("  callback: " + data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            System.out.println("  event: " + data);
        }
    };

    /**
     * Points both instance fields at the same page, so the module sees one host whichever field it
     * reads. It returns the module so that a call can follow directly.
     */
    private <T extends WXModule> T load(T module) {
        module.mWXSDKInstance = page;
        module.mUniSDKInstance = page;
        return module;
    }

    /**
     * Advances the paused main looper by 500 ms of the test clock, so delayed runnables, such as
     * float windows being added, have run before anything is checked.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @org.junit.Test
    public void run() throws Exception {
        // Port 0 lets the server bind any free port, and getPort reports the one it got.
        ApiServer api = new ApiServer(0);
        String base = "http://127.0.0.1:" + api.getPort();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new WXSDKInstance(activity);

        // Holds only the session fields; the URL fields are added below because the port is known
        // only at runtime.
        JSONObject config = JSONObject.parseObject("{\"token\":\"member-token\",\"salt\":\"salt\",\"gender\":1,\"time\":1,"
                + "\"styles\":[{\"emoji\":\"😄\",\"title\":\"幽默\",\"style_id\":1,\"custom_id\":0}],"
                + "\"prologue_cate\":[{\"type_id\":1,\"title\":\"幽默\"}]}");
        config.put("search_url", base + "/search");
        config.put("ai_url", base + "/ai");
        config.put("prologue_url", base + "/prologue");
        config.put("ai_huashu_url", base + "/huashu");
        config.put("ai_huashu_gen_url", base + "/huashu_gen");
        config.put("ai_domain", base);

        com.privalix.inputmethod.Main keyboard = load(new com.privalix.inputmethod.Main());
        System.out.println("inputmethod.init");
        keyboard.init(config, callback);
        System.out.println("inputmethod.init_member");
        keyboard.init_member(JSONObject.parseObject("{\"list\":[{\"id\":1,\"level_name\":\"月卡\",\"price\":30,\"cost\":49}]}"), callback);
        System.out.println("inputmethod.show");
        keyboard.show(new JSONObject(), callback);
        settle();
        // TAG names the small float button, and TAG2 below names the big panel; each must be
        // non-null after settle.
        System.out.println("  float button shown: " + (EasyFloat.getFloatView(FloatKeyboard.TAG) != null));
        System.out.println("inputmethod.showBig -> " + keyboard.showBig());
        settle();
        System.out.println("  big panel shown: " + (EasyFloat.getFloatView(FloatKeyboard.TAG2) != null));
        System.out.println("inputmethod.login");
        keyboard.login("member-token");
        System.out.println("inputmethod.getBackAppData -> " + keyboard.getBackAppData(new JSONObject()));
        System.out.println("inputmethod.checkPermission -> " + keyboard.checkPermission());

        System.out.println("luckocr.init -> " + load(new com.example.luckocr.Main()).init(new JSONObject()));
        System.out.println("luckutil.getAndroidId -> " + load(new com.example.luckutil.Main()).getAndroidId(new JSONObject()));
        System.out.println("nettool.netStateInfo");
        load(new com.example.nettool.Tool()).netStateInfo(callback);
        System.out.println("oaiddevide.getOAID -> " + load(new com.example.oaiddevide.oaid()).getOAID());
        JSONObject toast = new JSONObject();
        toast.put("msg", "你好");
        toast.put("gravity", "CENTER");
        load(new com.demo.show.show()).showToast(toast);
        System.out.println("show.showToast -> shown");
        settle();
        // The keyboard is closed before the server stops, so no request that closing might trigger
        // finds the port gone.
        keyboard.close();
        api.stop();
    }
}
