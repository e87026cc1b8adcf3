/*
 * Sends a picture to a remote analysis service and hands the outcome to the ShituFloat singleton.
 * getInstance keeps one shared instance plus the request settings (token, salt, ai_domain) that
 * the worker reads, so it must first be called with non-null data. Each analysis() call builds a
 * Handler and records it as the current one. It then starts a thread that POSTs the encoded
 * picture, fills httpCode and content, and always messages that handler from its finally block.
 * The handler turns the status and the JSON "code" into a result or an error on the float, and
 * stop() tears down the open connection.
 */
package com.privalix.inputmethod;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class ShituAnalysis {

    private static ShituAnalysis instance = null;
    private static Context context;
    /**
     * Request settings shared by all calls; stays null until getInstance receives non-null data,
     * and the worker reads token, salt and ai_domain from it.
     */
    private static JSONObject mdata;

    /**
     * Handler of the latest analysis() call; each handler compares itself with this field so
     * messages from superseded calls are ignored.
     */
    private Handler handler;
    private String md5;

    private Boolean isLoading = false;
    private String content = "";
    /**
     * Reset to 0 when a worker starts, then set to the response status or to 503/504/505 on a
     * timeout; any other exception leaves 0, which reaches the unknown-error branch.
     */
    private int httpCode = 200;
    private JSONArray regions;

    /**
     * Kept on the instance rather than locally so stop(), called from another thread, can
     * disconnect them; for https both fields point at the same connection.
     */
    HttpURLConnection httpURLConnection=null;
    HttpsURLConnection httpsURLConnection=null;

    private boolean isActiveStop;

    private ShituAnalysis()
    {
    }

    public JSONArray getRegions()
    {
        return this.regions;
    }
    public String getRegionsStr()
    {
        return JSONObject.toJSONString(this.regions);
    }

    public String getMd5()
    {
        return this.md5;
    }

    public void setRegions(JSONArray regions)
    {
        this.regions = regions;
    }

    /**
     * The context is taken from the first call only; null data keeps the previously stored
     * settings instead of clearing them.
     */
    public static ShituAnalysis getInstance(Context context, JSONObject data)
    {
        if (instance == null) {
            ShituAnalysis.context = context;
            instance = new ShituAnalysis();
        }
        if(data!=null) {
            mdata = data;
        }
        return instance;
    }

    /**
     * Sets isActiveStop before disconnecting so the handler drops the message the worker still
     * sends from its finally block, also when the connection is not open yet.
     */
    public void stop()
    {
        this.isActiveStop = true;
        try {
            if(this.httpURLConnection!=null){
                this.httpURLConnection.disconnect();
            }
            if(this.httpsURLConnection!=null){
                this.httpsURLConnection.disconnect();
            }
        }catch( Exception e){
        }finally {
            this.httpsURLConnection = null;
            this.httpURLConnection = null;
        }
    }

    /**
     * Each call resets isActiveStop and content, so a stop() made before this call does not
     * suppress the new result; an earlier call's handler drops its worker's late message.
     */
    public  void analysis(final String picBase64, String picPath, final int width, final int height)
    {
        this.isActiveStop = false;
        final ShituFloat shituFloat = ShituFloat.getInstance(context,null);
        // Hashes the path string, not the image bytes; the same md5 is sent as a request field and
        // passed back to the float with the result.
        this.md5 = md5_hex(picPath);
        this.content ="";
        final Handler handler =new Handler() {

            @Override
            public void handleMessage(Message message) {
                isLoading = false;
                // isLoading is cleared even when the message is dropped.
                if(isActiveStop || ShituAnalysis.this.handler != this) return;
                // 503 to 505 may come from the worker's timeout mapping or straight from the
                // server; both show a busy or timeout message.
                if( httpCode ==503) shituFloat.analysisError("网络超时，请稍后再试试哈。[503]");
                else if( httpCode ==504) shituFloat.analysisError("当前服务繁忙，请稍后再试试哈。[504]");
                else if( httpCode ==505) shituFloat.analysisError("当前服务繁忙，请稍后再试试哈。[505]");
                else if( httpCode ==HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject retD = JSONObject.parseObject(content);
                        if (retD == null) {
                            Toast.makeText(context, "系统错误，请稍后重试", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // With this JSON library a missing "code" reads as 0, so such a body
                        // enters the success branch and fails there on the missing data.
                        int code = retD.getIntValue("code");

                        if (code == 0) {
                            JSONObject data = retD.getJSONObject("data");
                            // A missing "data" object makes this line throw, which the catch below
                            // turns into the generic [E] error.
                            JSONArray regions = data.getJSONArray("regions");
                            setRegions(regions);
                            String deepPrompt = data.getString("deep_prompt");
                            shituFloat.setAnalysisResult(regions, deepPrompt, getRegionsStr(), md5);
                        }  else if (code == -1 || code == -2) {
                            String msg = retD.getString("data");
                            shituFloat.analysisError(msg);
                            return;
                        } else if (code == -10) {
                            String msg = retD.getString("data");
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            shituFloat.show_member();
                            shituFloat.analysisError(msg);
                            return;
                        } else if (code == -100) {
                            // postDelayed belongs to this Handler, so the jump to the app's login
                            // screen runs 500 ms later on the handler's thread, after the error is
                            // shown.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ClipBoardUtil.backApp(context, "login", 519, "");
                                }
                            }, 500);
                            shituFloat.analysisError("您登录状态已失效，请重新登录哦");
                            return;
                        } else if (code == -10000){
                            shituFloat.analysisError("系统错误，请稍后重试[-10000]");
                            return;
                        } else {
                            shituFloat.analysisError("发生未知错误");
                            return;
                        }
                    } catch (Exception e) {
                        Log.e("analysis error", content);
                        shituFloat.analysisError("发生了一点小错误，请稍候再试吧。[E]");
                        return;
                    }
                    //分析结束
                    shituFloat.analysisEnd();
                } else if( httpCode == 519 || content.indexOf("还未登录")>=0 || content.indexOf("请重新登录App")>=0){
                    Toast.makeText(context, "您登录状态已失效，请重新登录哦", Toast.LENGTH_SHORT).show();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ClipBoardUtil.backApp(context, "login", 519, "");
                        }
                    }, 500);
                }else if ( httpCode == 522) {
                    Toast.makeText(context, "您试用次数已经用完", Toast.LENGTH_SHORT).show();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ShituFloat.getInstance(context,null).show_member();
                        }
                    }, 500);
                } else{
                    // The status is shown in the message; 0 means the request failed with a
                    // non-timeout exception.
                    shituFloat.analysisError("未知错误，请稍后重试【" + httpCode + "】");
                    return;
                }
            }
        };
        this.handler = handler;

        new Thread(new Runnable() {
            public void run() {
                httpCode = 0;
                String token = mdata.getString("token");
                String imgBase64 = picBase64;
                String salt = mdata.getString("salt");
                String apiDomain = mdata.getString("ai_domain");
                String apiUrl = "http://dev.service.example" + "/Api/TalkAi/bubbles";//图片分析
                // A configured ai_domain replaces the default base; the path is the same either
                // way.
                if(apiDomain != null ) apiUrl = apiDomain + "/Api/TalkAi/bubbles";

                try {

                    // Base64 text can contain '+', '/' and '=', which have meaning in a form body,
                    // so it is URL-encoded before being joined into param.
                    imgBase64 = URLEncoder.encode(imgBase64,"UTF-8");
                    String param = "md5=" + md5 + "&base64=" + imgBase64  + "&width=" + width + "&height=" + height;
                    URL url = new URL(apiUrl);
                    if(url.getProtocol().toLowerCase().equals("https")){
                        httpsURLConnection = (HttpsURLConnection)url.openConnection();
                        httpURLConnection = httpsURLConnection;
                    }else {
                        httpURLConnection = (HttpURLConnection) url.openConnection();
                    }
                    // The key is the MD5 hex of the Unix time in seconds concatenated with the
                    // salt, and the time travels in its own header so the server can rebuild the
                    // key.
                    String time = String.valueOf(System.currentTimeMillis()/1000);
                    String key = md5_hex(time+salt);
                    httpURLConnection.setRequestProperty("token", token);
                    httpURLConnection.setRequestProperty("time", time);
                    httpURLConnection.setRequestProperty("key", key);
                    httpURLConnection.setRequestProperty("app", "keyboard");
                    httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    httpURLConnection.setRequestMethod("POST");
                    // A 6 s connect limit and a 60 s read limit; hitting either ends in the
                    // SocketTimeoutException branch below.
                    httpURLConnection.setConnectTimeout(6000);
                    httpURLConnection.setReadTimeout(60000);
                    httpURLConnection.setDoOutput(true);
                    OutputStream os = httpURLConnection.getOutputStream();
                    os.write(param.getBytes("UTF-8"));
                    os.flush();
                    os.close();
                    httpCode = httpURLConnection.getResponseCode();
                    if(httpCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader streamReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                        int n = 0;
                        // Reads one character at a time and appends it to the shared content
                        // field, which the handler parses after the message arrives.
                        while ((n = streamReader.read()) != -1) {
                            content += ( (char)n );
                        }
                        streamReader.close();
                    }
                }
                catch(SocketTimeoutException e){
                    e.printStackTrace();
                    String msg = e.getMessage();
                    // Connect and read timeouts are told apart only by the exception message text:
                    // connect gives 503, read gives 504, anything else 505.
                    if(msg.contains("connect timed out")){
                        System.out.println("连接超时：连接服务器时超时，请检查网络连接或服务器状态。");
                        httpCode = 503;
                    }else if(msg.contains("Read timed out")){
                        System.out.println("读取超时：从服务器读取数据时超时，请检查服务器响应速度。");
                        httpCode = 504;
                    }else {
                        httpCode = 505;
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                finally {
                    // Sent before the disconnect, on success and on failure alike, so the handler
                    // always runs once per worker.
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
     * Returns the lowercase hex MD5 of the string's bytes in the platform charset, two digits per
     * byte, so byte 0x0a becomes "0a" and the result is 32 characters; any exception, including a
     * null src, yields "".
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
