package com.privalix.inputmethod;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class HuaShuAbstractNineGridLayout extends ViewGroup {

    private static final int MAX_CHILDREN_COUNT = 9;
    private int horizontalSpacing = 12;
    private int verticalSpacing = 12;
    private int itemWidth;
    private int itemHeight;
    public JSONObject mdata;
    private loadAiCallback maiCallback;
    private Boolean isLoading = false;
    private String content = "";
    private int httpCode = 200;
    private Handler handler;
    private View parentView;

    public void setLoadAiCallback(loadAiCallback maiCallback) {
        this.maiCallback = maiCallback;
    }

    public interface loadAiCallback {
        void loadText(String text);

        void clearText();
    }

    public HuaShuAbstractNineGridLayout(View parentView) {
        this(parentView.getContext(), null);
        this.parentView = parentView;
    }

    public HuaShuAbstractNineGridLayout(Context context) {
        this(context, null);
    }

    public HuaShuAbstractNineGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HuaShuAbstractNineGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childrenCount = getChildCount();
        int visibleCount = 0;
        for (int i = 0; i < childrenCount; i++) {
            View childView = getChildAt(i);
            if (childView.getVisibility() != View.GONE) {
                int row = visibleCount / 3;
                int column = visibleCount % 3;
                int childLeft = column * itemWidth + getPaddingLeft() + (column * horizontalSpacing);
                int childTop = row * itemHeight + getPaddingTop() + (row * verticalSpacing);
                childView.layout(childLeft, childTop, childLeft + itemWidth, childTop + itemHeight);
                visibleCount++;
                if (visibleCount == MAX_CHILDREN_COUNT) {
                    break;
                }
            }
        }
    }

    private void init(Context context) {
        for (int i = 0; i < MAX_CHILDREN_COUNT; i++) {
            DefaultBtn button = new DefaultBtn(context);
            button.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setAlpha(0.5f);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1.0f);
                        }
                    }, 100); // 延迟100ms恢复原样式
                    DefaultBtn btn = (DefaultBtn) v;
                    if (((String) btn.tv.getText()).isEmpty() || isLoading){
                        return;
                    }
                    isLoading = true;
                    String originalText = btn.tv.getText().toString();
                    String res = originalText.replaceAll("[^\\u0000-\\uFFFF]", "");
                    btn.tv.setText( res);
                    btn.img.setVisibility(View.VISIBLE);
                    maiCallback.clearText();
                    loadData(res, btn, originalText);

                }
            });
            addView(button);
        }
    }

    private void loadData(String prompt, DefaultBtn btn, String originalText) {
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                btn.tv.setText(originalText);
                btn.img.setVisibility(View.GONE);
                isLoading = false;
                if (httpCode == 522){
                    final TextView tx = parentView.findViewById(R.id.customToast);
                    String msg2 = "体验次数已用完，请升级VIP享无限次数";
                    tx.setVisibility(View.VISIBLE);
                    tx.setText(msg2);
                    Toast.makeText(btn.getContext(), msg2, Toast.LENGTH_SHORT).show();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tx.setVisibility(View.GONE);
                            if (HuaShuAbstractNineGridLayout.this.parentView.findViewById(R.id.memberView) != null){
                                HuaShuAbstractNineGridLayout.this.parentView.findViewById(R.id.defaultView).setVisibility(View.GONE);
                                HuaShuAbstractNineGridLayout.this.parentView.findViewById(R.id.memberView).setVisibility(View.VISIBLE);
                            }else{
                                ClipBoardUtil.backApp(HuaShuAbstractNineGridLayout.this.parentView.getContext(), "vip", 522, msg2);
                            }
                        }
                    }, 500);
                }

                if (httpCode == 519 || content.indexOf("还未登录") >= 0  || content.indexOf("请重新登录App") >= 0){
                    final TextView tx = parentView.findViewById(R.id.customToast);
                    String msg3 = "您登录状态已失效，请重新登录哦";
                    tx.setVisibility(View.VISIBLE);
                    tx.setText(msg3);
                    Toast.makeText(btn.getContext(), msg3, Toast.LENGTH_SHORT).show();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tx.setVisibility(View.GONE);
                            ClipBoardUtil.backApp(parentView.getContext(), "login", 519, "");
                        }
                    }, 2000);
                }
                if (httpCode != HttpURLConnection.HTTP_OK && httpCode != 522 && httpCode != 519){
                    String msg4 = "哎呀，发生了点问题，请重试一下呗";
                    final TextView tx = parentView.findViewById(R.id.customToast);
                    tx.setVisibility(View.VISIBLE);
                    tx.setText(msg4);
                    Toast.makeText(btn.getContext(), msg4, Toast.LENGTH_SHORT).show();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tx.setVisibility(View.GONE);
                        }
                    }, 2000);
                }
            }
        };

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Do network action in this function
                HttpURLConnection urlConnection = null;

                httpCode = 200;

                String token = mdata.getString("token");
                content = "";
                String salt = mdata.getString("salt");
                int style_id = btn.style_id;
                String url = mdata.getString("ai_huashu_gen_url");
                if (url == null) {
                    url = "https://api.example/Api/TalkAi/ai_huashu";
                }
                try {
                    String style = URLEncoder.encode(prompt, "UTF-8");
                    String data = "prompt=" + style + "&style=" + style + "&style_id=" + style_id;

                    URL url_Path = new URL(url);

                    if (url_Path.getProtocol().toLowerCase().equals("https")) {
                        urlConnection = (HttpsURLConnection) url_Path.openConnection();
                    } else {
                        // 创建HttpURLConnection对象 发送http连接
                        urlConnection = (HttpURLConnection) url_Path.openConnection();
                    }

                    String time = String.valueOf(System.currentTimeMillis() / 1000);
                    String key = md5(time + salt);

                    // 设置请求头
                    urlConnection.setRequestProperty("token", token);
                    urlConnection.setRequestProperty("time", time);
                    urlConnection.setRequestProperty("key", key);
                    urlConnection.setRequestProperty("app", "keyboard");

                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    // 设置请求方法
                    urlConnection.setRequestMethod("POST");
                    // 设置超时时间
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(60000);

                    // 启用输出流
                    urlConnection.setDoOutput(true);
                    // 获取输出流
                    OutputStream outputStream = urlConnection.getOutputStream();
                    // 将数据写入到输出流中
                    outputStream.write(data.getBytes("UTF-8"));
                    // 刷新并关闭输出流
                    outputStream.flush();
                    outputStream.close();
                    // 获取响应码
                    int responseCode = urlConnection.getResponseCode();
                    httpCode = responseCode;
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        // 通知主线程刷新页面
                        Message msg = Message.obtain();
                        handler.sendMessage(msg);
                        return;
                    }

                    // 读取流数据
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    int byteData = 0;
                    while ((byteData = br.read()) != -1) {
                        char character = (char) byteData;
                        content = content + String.valueOf(character);
                        if (maiCallback != null){
                            maiCallback.loadText(String.valueOf(character));
                        }

                    }
                    br.close();

                    // 通知主线程刷新页面
                    Message msg = Message.obtain();
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    httpCode = 506;
                    e.printStackTrace();
                    // 通知主线程刷新页面
                    Message msg = Message.obtain();
                    handler.sendMessage(msg);
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        });
        thread.start();
    }

    public static String md5(String string) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        int childCount = getChildCount();
        itemWidth = (width - horizontalSpacing * 2) / 3 - 4;
        itemHeight = (height - verticalSpacing * 2) / 3;
        measureChildren(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
        if (mode == MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int rows = (Math.min(childCount, MAX_CHILDREN_COUNT) - 1) / 3 + 1;
            int resultHeight = rows * itemHeight + verticalSpacing * (rows - 1) + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(width + getPaddingLeft() + getPaddingRight(), resultHeight);
        }
    }

    public void setItemList(List<JSONObject> imgList) {
        int count = imgList.size();
        for (int i = 0; i < count; i++) {
            JSONObject dt = imgList.get(i);
            DefaultBtn bt = (DefaultBtn) getChildAt(i);
            String title = dt.getString("emoji") + dt.getString("title");
            try {
                bt.style_id = dt.getInteger("id");
                bt.custom_id = 0;
            } catch (Exception e) {
            }
            bt.tv.setText(title);

        }

    }

}
