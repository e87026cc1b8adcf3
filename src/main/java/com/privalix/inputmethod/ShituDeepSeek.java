/*
 * Posts a prompt to a chat endpoint on a background thread and streams the reply back line by line
 * through a registered callback. getInstance keeps one shared object. The context, view and prompt
 * are taken only on its first call, while the request data (token, salt, domain) is replaced by
 * any later non-null argument. setLoadAiCallback must be called before get, because the worker
 * thread hands each response line to that callback.
 */
package com.privalix.inputmethod;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class ShituDeepSeek {
    private static Context context;
    private static View mainView;
    private static JSONObject mdata;
    private loadAiCallback maiCallback;
    private static ShituDeepSeek instance;
    private Handler handler;

    private Boolean isLoading = false;
    private int httpCode = 200;
    private String content = "";
    private static String deep_prompt = "";
    private ShituDeepSeek() {
        // Private constructor to prevent instantiation
    }
    public void setDeepPrompt(String prompt) {
        deep_prompt = prompt;
    }
    public static ShituDeepSeek getInstance(Context ctx,JSONObject data,View mainV,String prompt) {
        if (instance == null) {
            context = ctx;
            mdata = data;
            mainView = mainV;
            deep_prompt = prompt;
            instance = new ShituDeepSeek();
        }
        if(data!=null){
            mdata = data;
        }
        return instance;
    }
    /**
     * 回调函数注册
     *
     * @param loadAiCallback
     */
    public void setLoadAiCallback(loadAiCallback loadAiCallback) {
        maiCallback = loadAiCallback;
    }
    public void get() {
        content = "";
        // Created without a Looper argument, so it binds to the looper of the thread that calls
        // get; get must therefore run on a thread that has one, such as the main thread. Its only
        // job is to clear isLoading when the worker reports completion.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                isLoading = false;
            }
        };

        // 发送请求的代码
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;

                // Reset to 0 so that a failure before any response leaves 0 rather than the
                // previous request's code.
                httpCode = 0;
                String token = mdata.getString("token");
                String salt = mdata.getString("salt");
                String domain = mdata.getString("ai_domain");
                // With no ai_domain the fixed host is used; otherwise the same path is appended to
                // the domain value.
                String apiUrl = (domain==null?"http://dev.service.example/Api/TalkAi/chat_for_shitu":domain+"/Api/TalkAi/chat_for_shitu");

                try {
                    // Prepare the data to be posted
                    String postData = "role_code=jietufenxi_deep" +
                            "&prompt="+URLEncoder.encode(deep_prompt, "UTF-8");

                    URL url = new URL(apiUrl);
                    connection = (HttpURLConnection) url.openConnection();

                    // Whole seconds since the epoch, sent as the time header; key is the MD5 of
                    // this string followed by the salt, e.g. time 1000 and salt "s" give
                    // md5("1000s").
                    String time = String.valueOf(System.currentTimeMillis()/1000);
                    String key = md5(time+salt);
                    connection.setRequestProperty("token",token);
                    connection.setRequestProperty("time",time);
                    connection.setRequestProperty("key",key);
                    connection.setRequestProperty("app","keyboard");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(12000);
                    connection.setReadTimeout(180000); // 3 minutes
                    connection.setDoOutput(true); // Enables posting

                    // Post the data
                    OutputStream outStream = connection.getOutputStream();
                    outStream.write(postData.getBytes("UTF-8"));
                    outStream.flush();
                    outStream.close();

                    // A non-200 status notifies the handler and returns without calling the
                    // callback; the finally block still runs afterwards.
                    httpCode = connection.getResponseCode();
                    if (httpCode != HttpURLConnection.HTTP_OK) {
                        Message msg = Message.obtain();
                        handler.sendMessage(msg);
                        return;
                    }
                    // Read the input stream
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    // Each line reaches the callback as it arrives, without its terminator and on
                    // this worker thread, so any view updates in the callback must be moved to the
                    // main thread.
                    while ((line = reader.readLine()) != null) {
                        maiCallback.loadText(line);

                    }
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Reached on success, on an exception and on the early return, so in each case
                    // isLoading is cleared and the connection is closed.
                    Message msg = Message.obtain();
                    handler.sendMessage(msg);
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }
    /**
     * Returns the 32-character lowercase hex MD5 of the input's bytes in the platform default
     * charset, or an empty string if hashing fails; %02x pads each byte to two digits, so 0x0a
     * becomes "0a" and -1 becomes "ff".
     */
    public static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(input.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : array) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
    public interface loadAiCallback {
        void loadText(String data);

        void clearText();
    }
}
