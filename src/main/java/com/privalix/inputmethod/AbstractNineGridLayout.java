package com.privalix.inputmethod;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * The keyboard's style grid: nine style buttons laid out like HuaShuAbstractNineGridLayout. A style
 * tapped after copyClick has handed in the pasted text streams mdata's ai_url answer in that style
 * to loadAiCallback, in the slider's mode (MyInputMethodService.optionIndex: 0 reply, 1 polish).
 */
public class AbstractNineGridLayout extends HuaShuAbstractNineGridLayout {

    private loadAiCallback maiCallback;
    private View parentView;
    private String needAiText = "";
    private Boolean isLoading = false;
    private String content = "";
    private int httpCode = 200;

    public AbstractNineGridLayout(View parentView) {
        super(parentView);
        this.parentView = parentView;
        initClick();
    }

    public AbstractNineGridLayout(Context context) {
        this(context, null);
    }

    public AbstractNineGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClick();
    }

    @Override
    public void setLoadAiCallback(loadAiCallback maiCallback) {
        super.setLoadAiCallback(maiCallback);
        this.maiCallback = maiCallback;
    }

    public void setNeedAiText(String text) {
        needAiText = text;
    }

    private void initClick() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setAlpha(0.5f);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1.0f);
                        }
                    }, 100);
                    DefaultBtn btn = (DefaultBtn) v;
                    if (btn.isAdd || isLoading) {
                        return;
                    }
                    if (TextUtils.isEmpty(needAiText)) {
                        showToast("粘贴板没有数据哦，请先复制Ta说的话");
                        return;
                    }
                    isLoading = true;
                    String originalText = btn.tv.getText().toString();
                    String style = originalText.replaceAll("[^\\u0000-\\uFFFF]", "");
                    btn.tv.setText(style);
                    btn.img.setVisibility(View.VISIBLE);
                    maiCallback.clearText();
                    loadData(style, btn, originalText);
                }
            });
        }
    }

    private void showToast(String msg) {
        final TextView tx = parentView.findViewById(R.id.customToast);
        tx.setVisibility(View.VISIBLE);
        tx.setText(msg);
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tx.setVisibility(View.GONE);
            }
        }, 2000);
    }

    private void loadData(String style, DefaultBtn btn, String originalText) {
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                btn.tv.setText(originalText);
                btn.img.setVisibility(View.GONE);
                isLoading = false;
                if (httpCode == 522) {
                    showToast("体验次数已用完，请升级VIP享无限次数");
                    parentView.findViewById(R.id.defaultView).setVisibility(View.GONE);
                    parentView.findViewById(R.id.memberView).setVisibility(View.VISIBLE);
                } else if (httpCode == 519 || content.indexOf("还未登录") >= 0 || content.indexOf("请重新登录App") >= 0) {
                    showToast("您登录状态已失效，请重新登录哦");
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ClipBoardUtil.backApp(parentView.getContext(), "login", 519, "");
                        }
                    }, 2000);
                } else if (httpCode != HttpURLConnection.HTTP_OK) {
                    showToast("哎呀，发生了点问题，请重试一下呗");
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                httpCode = 200;
                content = "";
                try {
                    String data = "prompt=" + URLEncoder.encode(needAiText, "UTF-8")
                            + "&style=" + URLEncoder.encode(style, "UTF-8")
                            + "&gender=" + (mdata.containsKey("gender") ? mdata.getIntValue("gender") : 1)
                            + "&style_id=" + btn.style_id + "&custom_id=" + btn.custom_id
                            + "&mode=" + MyInputMethodService.optionIndex;
                    URL url = new URL(mdata.getString("ai_url"));
                    if (url.getProtocol().toLowerCase().equals("https")) {
                        urlConnection = (HttpsURLConnection) url.openConnection();
                    } else {
                        urlConnection = (HttpURLConnection) url.openConnection();
                    }
                    String time = String.valueOf(System.currentTimeMillis() / 1000);
                    urlConnection.setRequestProperty("token", mdata.getString("token"));
                    urlConnection.setRequestProperty("time", time);
                    urlConnection.setRequestProperty("key", md5(time + mdata.getString("salt")));
                    urlConnection.setRequestProperty("app", "keyboard");
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(60000);
                    urlConnection.setDoOutput(true);
                    OutputStream outputStream = urlConnection.getOutputStream();
                    outputStream.write(data.getBytes("UTF-8"));
                    outputStream.flush();
                    outputStream.close();
                    httpCode = urlConnection.getResponseCode();
                    if (httpCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                        int ch;
                        while ((ch = br.read()) != -1) {
                            content = content + (char) ch;
                            maiCallback.loadText(String.valueOf((char) ch));
                        }
                        br.close();
                    }
                } catch (Exception e) {
                    httpCode = 506;
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    handler.sendMessage(Message.obtain());
                }
            }
        }).start();
    }

    public void setItemList(List<JSONObject> imgList) {
        for (int i = 0; i < imgList.size(); i++) {
            JSONObject dt = imgList.get(i);
            DefaultBtn bt = (DefaultBtn) getChildAt(i);
            try {
                bt.style_id = dt.getInteger("style_id");
                bt.custom_id = dt.getInteger("custom_id");
                bt.emoji = dt.getString("emoji");
            } catch (Exception e) {
            }
            bt.isAdd = false;
            bt.tv.setText(dt.getString("emoji") + dt.getString("title"));
        }
    }
}
