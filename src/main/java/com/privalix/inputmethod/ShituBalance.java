/*
 * Fetches the user's remaining usage count from the balance endpoint and shows it in a text view,
 * toggling an ad view along with it. getInstance stores the request settings and both views in
 * static fields. get() then builds a Handler and starts a thread that sends an empty POST, fills
 * httpCode and content, and messages the handler. The handler shows the count and the ad view only
 * for HTTP 200 with JSON code 0, and hides both views in every other case.
 */
package com.privalix.inputmethod;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ShituBalance {

    private static ShituBalance instance = null;
    private static Context context;
    private static JSONObject mdata;
    /**
     * Replaced on every getInstance call; the handler reads these static fields when it runs, so a
     * pending get() updates whichever views were set last.
     */
    private static TextView balanceView;
    private static View adView;
    private Handler handler;

    private Boolean isLoading = false;
    private String content = "";
    /**
     * Set to 0 when the worker starts and then to the response status; an exception before the
     * response leaves 0, which hides the views.
     */
    private int httpCode = 200;

    private ShituBalance()
    {
    }

    /**
     * The context is kept from the first call only; later calls replace the request data and the
     * views of the current analysis float.
     */
    public static ShituBalance getInstance(Context context, JSONObject data, TextView view, View adView)
    {
        if (instance == null) {
            ShituBalance.context = context;
            mdata = data;
            instance = new ShituBalance();
        }
        balanceView = view;
        ShituBalance.adView = adView;
        if(data!=null) mdata = data;
        return instance;
    }

    public  void get()
    {
        this.content ="";
        // Created on the calling thread's looper, so handleMessage runs there; view changes still
        // go through post() to run on each view's own thread.
        final Handler handler =new Handler() {

            @Override
            public void handleMessage(Message msg) {
                isLoading = false;
                // A non-200 status reaches the handler twice, from the else branch below and from
                // finally; both runs only hide the views.
                if( httpCode !=HttpURLConnection.HTTP_OK) {
                    balanceView.post(new Runnable() {
                        @Override
                        public void run() {
                            balanceView.setVisibility(View.GONE);
                        }
                    });
                    adView.post(new Runnable() {
                        @Override
                        public void run() {
                            adView.setVisibility(View.GONE);
                        }
                    });
                }else {
                    try {
                        // Empty or malformed content ends in the catch below, which hides both
                        // views just as a non-zero code does.
                        JSONObject retD = JSONObject.parseObject(content);
                        int code = retD.getIntValue("code");
                        if (code == 0) {
                            JSONObject data = retD.getJSONObject("data");
                            // getInteger returns an Integer, so a missing balance_num fails on
                            // unboxing and falls into the catch.
                            final int balance_num = data.getInteger("balance_num");

                            balanceView.post(new Runnable() {
                                @Override
                                public void run() {
                                    balanceView.setText("剩余次数：" + balance_num + "次");
                                    balanceView.setVisibility(View.VISIBLE);
                                }
                            });

                            adView.post(new Runnable() {
                                @Override
                                public void run() {
                                    adView.setVisibility(View.VISIBLE);
                                }
                            });
                        } else {
                            balanceView.post(new Runnable() {
                                @Override
                                public void run() {
                                    balanceView.setVisibility(View.GONE);
                                }
                            });
                            adView.post(new Runnable() {
                                @Override
                                public void run() {
                                    adView.setVisibility(View.GONE);
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e("json err", content);
                        balanceView.post(new Runnable() {
                            @Override
                            public void run() {
                                balanceView.setVisibility(View.GONE);
                            }
                        });
                        adView.post(new Runnable() {
                            @Override
                            public void run() {
                                adView.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        };

        new Thread(new Runnable() {
            public void run() {

                httpCode = 0;
                String token = mdata.getString("token");
                String salt = mdata.getString("salt");
                // A configured ai_domain replaces the default base for the balance path.
                String apiDomain = mdata.getString("ai_domain");
                String apiUrl = "http://dev.service.example" + "/Api/TalkAi/balance";
                if(apiDomain != null ) apiUrl = apiDomain + "/Api/TalkAi/balance";
                HttpURLConnection httpURLConnection=null;
                HttpsURLConnection httpsURLConnection=null;
                try {

                    // The body is empty; the request is authorised only through the token, time
                    // and key headers.
                    String param =  "";
                    URL url = new URL(apiUrl);
                    if(url.getProtocol().toLowerCase().equals("https")){
                        httpsURLConnection = (HttpsURLConnection)url.openConnection();
                        httpURLConnection = httpsURLConnection;
                    }else {
                        httpURLConnection = (HttpURLConnection) url.openConnection();
                    }
                    String time = String.valueOf(System.currentTimeMillis()/1000);
                    // Same signing scheme as the analysis request: MD5 hex of the Unix seconds
                    // followed by the salt.
                    String key = md5_hex(time+salt);
                    httpURLConnection.setRequestProperty("token", token);
                    httpURLConnection.setRequestProperty("time", time);
                    httpURLConnection.setRequestProperty("key", key);
                    httpURLConnection.setRequestProperty("app", "keyboard");
                    httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    httpURLConnection.setRequestMethod("POST");
                    // Shorter limits than the analysis call, 5 s to connect and 15 s to read,
                    // because only a small JSON reply is expected.
                    httpURLConnection.setConnectTimeout(5000);
                    httpURLConnection.setReadTimeout(15000);
                    httpURLConnection.setDoOutput(true);
                    OutputStream os = httpURLConnection.getOutputStream();
                    os.write(param.getBytes("UTF-8"));
                    os.flush();
                    os.close();
                    httpCode = httpURLConnection.getResponseCode();
                    if(httpCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader streamReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                        int n = 0;
                        while ((n = streamReader.read()) != -1) {
                            content += ((char) n);
                        }
                        streamReader.close();
                    } else {
                        Message msg = Message.obtain();
                        handler.sendMessage(msg);
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                finally {
                    // Runs after both success and failure, so the handler gets at least one
                    // message per get() call.
                    Message msg = Message.obtain();
                    handler.sendMessage(msg);
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Produces the same lowercase 32-character hex MD5 as the analysis helper, and returns "" on
     * any exception.
     */
    public static String md5_hex(String src) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] b = md.digest(src.getBytes());
            StringBuilder ret = new StringBuilder();
            for (byte aB : b) {
                ret.append(String.format("%02x", aB));
            }

            return ret.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
