/*
 * Loads categories and items for the phrase keyboard, but only while
 * MyInputMethodService.huashuTypeDataList is empty. A worker thread POSTs an empty body with
 * token, time and key headers, then parses data.type_list into category buttons and data.item into
 * MyInputMethodService.huashuList. It then messages a Handler, which calls the adapter's notice()
 * 200 ms later so the first category is reported and the rows rebind. The raw response is also
 * saved to shared preferences. The content and httpCode fields are shared between the worker
 * thread and the handler.
 */
package com.privalix.inputmethod;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

public class LoadHuashu {

    private String content = "";
    private int httpCode = 200;
    private Handler handler;

    public void loadData(Context context, JSONObject mdata, HuaShuTypeButtonAdapter huashuTypeAdapter) {
        // A non-empty category list means data is already loaded.
        if (MyInputMethodService.huashuTypeDataList.size() > 0) {
            return;
        }

        // Handler() with no looper binds to the calling thread, so handleMessage, and through it
        // notice(), runs on the thread that called loadData.
        handler = new Handler() {

            @Override
            public void handleMessage(@NonNull Message msg) {
                // On a non-200 code the posted runnable is empty, so only a 200 response leads to
                // notice().
                if (httpCode != HttpURLConnection.HTTP_OK) {
                    this.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 200);
                } else {
                    this.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            huashuTypeAdapter.notice();
                        }
                    }, 200);
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpURLConnection urlConnection = null;

                // Both fields are reset at the start of each load because they persist between
                // calls on the same instance.
                httpCode = 200;
                String token = mdata.getString("token");
                content = "";

                String salt = mdata.getString("salt");


                String send_word_url = mdata.getString("ai_huashu_url");
                // The mdata value ai_huashu_url overrides the default endpoint.
                if (send_word_url == null) {
                    send_word_url = "https://api.example/Api/TalkAi/ai_huashu_config";
                }

                try {
                    URL url = new URL(send_word_url);

                    if (url.getProtocol().toUpperCase().equals("HTTPS")) {
                        urlConnection = (HttpsURLConnection) url.openConnection();
                    } else {
                        urlConnection = (HttpURLConnection) url.openConnection();
                    }

                    long timestamp = System.currentTimeMillis() / 1000L;
                    String time = String.valueOf(timestamp);

                    // The key is the lowercase MD5 hex of the seconds timestamp followed by salt.
                    // For example, time "1000" with salt "s" hashes "1000s". If salt is absent,
                    // concatenation appends the text null.
                    String key = md5(time + salt);

                    urlConnection.setRequestProperty("token", token);
                    urlConnection.setRequestProperty("time", time);
                    urlConnection.setRequestProperty("key", key);
                    urlConnection.setRequestProperty("app", "keyboard");
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setConnectTimeout(5000);
                    // The connect timeout is 5 s and the read timeout is 60 s.
                    urlConnection.setReadTimeout(1000 * 60);
                    urlConnection.setDoOutput(true);

                    OutputStream out = urlConnection.getOutputStream();
                    // The body is empty, and every parameter travels in the headers.
                    out.write("".getBytes("UTF-8"));

                    out.flush();
                    out.close();

                    httpCode = urlConnection.getResponseCode();
                    if (httpCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        int result = 0;

                        // The body is read one char at a time and decoded with the platform
                        // default charset, because the reader is given no charset.
                        while ((result = reader.read()) != -1) {
                            content = content + (char) result;
                        }
                        reader.close();
                    } else {
                        // For a non-200 response the code returns before parsing or saving, so the
                        // earlier lists and the stored preference stay as they were.
                        Message message = Message.obtain();
                        handler.sendMessage(message);
                        return;
                    }
                } catch (Exception e) {
                    // Nothing is parsed or cached, so the last good response stays.
                    e.printStackTrace();
                    return;
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                try {
                    // The expected shape is
                    // {"data":{"type_list":[{"id":…,"title":…},…],"item":[…]}}. If either key is
                    // missing, the empty catch swallows the error before the clear, and the old
                    // lists remain.
                    JSONObject jsonObject = JSONObject.parseObject(content).getJSONObject("data");
                    JSONArray typeList = jsonObject.getJSONArray("type_list");
                    MyInputMethodService.huashuTypeDataList.clear();
                    for (int i = 0; i < typeList.size(); i++) {
                        JSONObject type = typeList.getJSONObject(i);
                        int id = type.getIntValue("id");
                        String title = type.getString("title");
                        // The entry at index 0 is always skipped, and so is any entry titled "全部".
                        // For example, titles [A, B, 全部, C] yield buttons B and C, keeping their
                        // ids.
                        if (i > 0) {
                            if (!title.equals("全部")) {
                                MyInputMethodService.huashuTypeDataList.add(new HuaShuTypeButtonData(title, id));
                            }
                        }
                    }
                    // Categories and items both replace what an earlier load left.
                    MyInputMethodService.huashuList = jsonObject.getJSONArray("item");
                } catch (Exception e) {
                }
                Message message = Message.obtain();
                // The UI is signalled once the lists are filled.
                handler.sendMessage(message);
                // The raw body is stored even when parsing failed. commit() writes synchronously,
                // which happens here on the worker thread.
                SharedPreferences sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("ai_huashu", content);
                editor.commit();
            }
        }).start();
    }

    /**
     * Returns the digest as 32 lowercase hex characters; %02x renders each signed byte as its
     * two-digit unsigned value. The input is encoded with the platform default charset, and an
     * empty string is returned if hashing throws.
     */
    public static String md5(String data) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] digest = messageDigest.digest(data.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
