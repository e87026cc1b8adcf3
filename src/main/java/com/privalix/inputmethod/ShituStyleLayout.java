package com.privalix.inputmethod;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class ShituStyleLayout extends ViewGroup {
    private static final int MAX_CHILDREN_COUNT = 9;
    private int horizontalSpacing = 12;
    private int verticalSpacing = 12;
    public JSONObject mdata;
    private Boolean isLoading = false;
    private Handler handler = new Handler();
    private List<DefaultBtn> btnList = new ArrayList<>();
    private ShituMessageAdapter shituMessageAdapter;

    public void setIsLoading(boolean flag)
    {
        isLoading = flag;
    }

    public void setShituMessageAdapter(ShituMessageAdapter shituMessageAdapter) {
        this.shituMessageAdapter = shituMessageAdapter;
    }

    public void setMessageRecyclerView(RecyclerView messageRecyclerView) {
        this.messageRecyclerView = messageRecyclerView;
    }

    private RecyclerView messageRecyclerView;

    public List<DefaultBtn> getBtnList() {
        return btnList;
    }
    /**
     * 定义一个加载完成后给出回调的接口
     *
     */
    public interface loadAiCallback {
        void loadText(ShituMessage shituMessage);
        void clearText();
    }

    private loadAiCallback maiCallback;

    private View parentView;

    public ShituStyleLayout(View _parentView) {
        this(_parentView.getContext(), null);
        parentView = _parentView;
    }

    private String region;
    private String md5;

    public void setNeedParam(String _region,String _md5)
    {
        region = _region;
        md5 = _md5;
    }

    public void setLoadAiCallback(loadAiCallback callback) {
        maiCallback = callback;
    }

    public ShituStyleLayout(Context context) {
        this(context, null);
    }

    public ShituStyleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShituStyleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        // 已布局的可见子元素数量
        int validChildCount = 0;

        for (int i = 0; i < count; i++) {
            View childView = getChildAt(i);
            if (childView.getVisibility() != View.GONE) {
                // 每行最多3个元素
                int rowNum = validChildCount / 3;
                int columnNum = validChildCount % 3;

                int startX = columnNum * itemWidth + getPaddingLeft() + (columnNum * horizontalSpacing);
                int startY = rowNum * itemHeight + getPaddingTop() + (rowNum * verticalSpacing);

                int endX = startX + itemWidth;
                int endY = startY + itemHeight;

                childView.layout(startX, startY, endX, endY);

                validChildCount++;

                if (validChildCount == MAX_CHILDREN_COUNT) {
                    return;
                }
            }
        }
    }

    private int itemWidth;
    private int itemHeight;

    // 创建九个风格按钮并绑定点击事件
    private void init(Context context) {
        for (int i = 0; i < MAX_CHILDREN_COUNT; i++) {
            DefaultBtn aiBtn = new DefaultBtn(context);
            LayoutParams ll = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            aiBtn.setLayoutParams(ll);
            aiBtn.setBackgroundResource(R.drawable.shitu_style_btn);
            aiBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setAlpha(0.5f);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1f);
                        }
                    }, 100);

                    DefaultBtn btn = (DefaultBtn) v;

                    if (btn.isAdd) {
                        ClipBoardUtil.backApp(context,"store", 0,"");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast=Toast.makeText(context,"请到人设市场添加人设",Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }, 100);
                    } else {
                        if (((String) btn.tv.getText()).isEmpty() || isLoading) {
                            //如果为空直接返回，不更新
                            return;
                        }

                        if(region!=null)
                        {
                            isLoading = true;

                            String old_str_text = btn.tv.getText().toString();
                            String str_text = old_str_text.replaceAll("[^\\u0000-\\uFFFF]", "");
                            btn.tv.setText(str_text);

                            btn.img.setVisibility(View.VISIBLE);

                            btn.answer = "";

                            loadData(str_text, btn, old_str_text,region, md5);
                        }else
                        {
                            final TextView toastView = parentView.findViewById(R.id.shituToast);
                            toastView.setVisibility(View.VISIBLE);
                            handler=new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    toastView.setVisibility(View.GONE);
                                }
                            }, 1500);
                        }
                    }
                }
            });
            addView(aiBtn);

            btnList.add(aiBtn);
        }
    }

    private void loadData(String str_text, DefaultBtn btn, String old_str_text,String region,String md5)
    {
        Context context = btn.getContext();
        int index = shituMessageAdapter.getCurIndex();
        int style_id = btn.style_id;
        int custom_id = btn.custom_id;
        String emoji = btn.emoji;
        String title = btn.tv.getText().toString();

        ShituMessage newMsg = new ShituMessage(index, style_id, custom_id,title,"");
        newMsg.setEmoji(emoji);
        shituMessageAdapter.getDataList().add(newMsg);
        shituMessageAdapter.notifyItemInserted(index);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageRecyclerView.smoothScrollToPosition(shituMessageAdapter.getDataList().size()-1);
            }
        }, 20);

        //创建一个Handler类对象, 用来接收信息
        @SuppressLint("HandlerLeak") Handler handler = new Handler() {
            //重写handleMessage方法接收信息并进行相关处理
            @Override
            public void handleMessage(@NonNull Message msg) {
                btn.tv.setText(old_str_text);

                btn.img.setVisibility(GONE);

                isLoading = false;

                String form_msg;
                if (btn.httpCode == 503 || btn.httpCode == 504 || btn.httpCode == 505 || btn.httpCode == 506) {
                    form_msg = "当前服务繁忙，请重试呀["+btn.httpCode+"]";

                    //更新对应msg的content
                    newMsg.setContent(form_msg);
                    shituMessageAdapter.updateMessage(index, newMsg);
                    maiCallback.loadText(newMsg);
                    messageRecyclerView.smoothScrollToPosition(shituMessageAdapter.getDataList().size()-1);
                } else if (btn.httpCode == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject jsonObject = JSONObject.parseObject(btn.answer);
                        int code = jsonObject.getIntValue("code");
                        if (code == 0) {
                            //更新对应msg的content
                            form_msg = jsonObject.getString("data");
                            newMsg.setContent(form_msg);
                            shituMessageAdapter.updateMessage(index, newMsg);
                            maiCallback.loadText(newMsg);
                            messageRecyclerView.smoothScrollToPosition(shituMessageAdapter.getDataList().size()-1);
                        } else if (code == -1) {
                            form_msg = jsonObject.getString("data");

                            final TextView toastView = parentView.findViewById(R.id.shituToast);
                            toastView.setVisibility(View.VISIBLE);
                            toastView.setText(form_msg);
                            Toast toast = Toast.makeText(btn.getContext(), form_msg, Toast.LENGTH_SHORT);
                            toast.show();

                            //更新对应msg的content
                            newMsg.setContent(form_msg);
                            shituMessageAdapter.updateMessage(index, newMsg);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    toastView.setVisibility(View.GONE);
                                }
                            }, 1500);
                        } else if (code == -10) {
                            //更新对应msg的content
                            form_msg = jsonObject.getString("data");
                            newMsg.setContent(form_msg);
                            shituMessageAdapter.updateMessage(index, newMsg);

                            final TextView toastView = parentView.findViewById(R.id.shituToast);
                            toastView.setVisibility(View.VISIBLE);
                            toastView.setText("体验次数已用完，请升级VIP享无限次数");
                            Toast toast = Toast.makeText(btn.getContext(), "体验次数已用完，请升级VIP享无限次数", Toast.LENGTH_SHORT);
                            toast.show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    toastView.setVisibility(View.GONE);
                                }
                            }, 1500);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (parentView.findViewById(R.id.memberView) != null) {
                                        parentView.findViewById(R.id.defaultView).setVisibility(View.GONE);
                                        parentView.findViewById(R.id.memberView).setVisibility(View.VISIBLE);
                                    } else {
                                        ClipBoardUtil.backApp(parentView.getContext(), "vip", 522, "体验次数已用完，请升级VIP享无限次数");
                                    }
                                }
                            }, 500);
                        } else if(code==-100) {
                            form_msg = "您登录状态已失效，请重新登录哦";
                            //更新对应msg的content
                            newMsg.setContent(form_msg);
                            shituMessageAdapter.updateMessage(index, newMsg);
                            Toast toast = Toast.makeText(context, form_msg, Toast.LENGTH_SHORT);
                            toast.show();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ClipBoardUtil.backApp(context, "login", 519, "");
                                }
                            }, 500);
                        } else if (code == -10000) {
                            form_msg = "发生一点小错误，请稍后重试";
                            //更新对应msg的content
                            newMsg.setContent(form_msg);
                            shituMessageAdapter.updateMessage(index, newMsg);
                        } else {
                            form_msg = jsonObject.getString("data");
                            //更新对应msg的content
                            newMsg.setContent(form_msg);
                            shituMessageAdapter.updateMessage(index, newMsg);
                        }
                    } catch (Exception e) {
                        form_msg = "发生一点错误，请稍后重试";

                        //更新对应msg的content
                        newMsg.setContent(form_msg);
                        shituMessageAdapter.updateMessage(index, newMsg);
                    }
                    return;
                } else if (btn.httpCode == 519 || btn.answer.indexOf("还未登录")>=0 || btn.answer.indexOf("请重新登录App")>=0) {
                    form_msg = "您登录状态已失效，请重新登录哦";

                    //更新对应msg的content
                    newMsg.setContent(form_msg);
                    shituMessageAdapter.updateMessage(index, newMsg);
                    maiCallback.loadText(newMsg);
                    messageRecyclerView.smoothScrollToPosition(shituMessageAdapter.getDataList().size()-1);

                    Toast toast = Toast.makeText(btn.getContext(), form_msg, Toast.LENGTH_SHORT);
                    toast.show();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ClipBoardUtil.backApp(parentView.getContext(), "login", 519, "");
                        }
                    }, 500);

                    return;
                } else if (btn.httpCode == 522) {
                    //更新对应msg的content
                    Toast toast = Toast.makeText(btn.getContext(), "您试用次数已经用完", Toast.LENGTH_SHORT);
                    toast.show();
                    newMsg.setContent("您试用次数已经用完");
                    shituMessageAdapter.updateMessage(index, newMsg);
                    maiCallback.loadText(newMsg);
                    messageRecyclerView.smoothScrollToPosition(shituMessageAdapter.getDataList().size()-1);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ShituFloat.getInstance(btn.getContext(),null).show_member();
                        }
                    }, 500);
                    return;
                } else {
                    form_msg = "未知错误，请稍后重试【"+btn.httpCode+"】";

                    //更新对应msg的content
                    newMsg.setContent(form_msg);
                    shituMessageAdapter.updateMessage(index, newMsg);
                    maiCallback.loadText(newMsg);
                    messageRecyclerView.smoothScrollToPosition(shituMessageAdapter.getDataList().size()-1);

                    return;
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                btn.httpCode=0;
                btn.answer="";

                String token = mdata.getString("token");
                String salt = mdata.getString("salt");
                int style_id=btn.style_id;
                int custom_id=btn.custom_id;

                String ai_domain = mdata.getString("ai_domain");
                String url_text = "https://service.example/Api/TalkAi/shitu_chat";

                if(ai_domain!=null)
                {
                    url_text = ai_domain+"/Api/TalkAi/shitu_chat";
                }

                HttpURLConnection urlConnection=null;

                try {
                    String content = URLEncoder.encode(str_text, "UTF-8");

                    String message="file_md5="+md5+"&style="+content+"&style_id="+style_id+"&custom_id="+custom_id+"&region="+region;

                    // 创建URL对象
                    URL url = new URL(url_text);

                    urlConnection = (HttpURLConnection) url.openConnection();

                    String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

                    String sign = md5_hex(timestamp + salt);

                    urlConnection.setRequestProperty("token", token);
                    urlConnection.setRequestProperty("time", timestamp);
                    urlConnection.setRequestProperty("key", sign);
                    urlConnection.setRequestProperty("app", "keyboard");

                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(20000);
                    urlConnection.setDoOutput(true);
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(message.getBytes("UTF-8"));
                    os.flush();
                    os.close();
                    //服务器返回的状态码 200表示成功
                    int code = urlConnection.getResponseCode();

                    btn.httpCode = code;

                    if (code == HttpURLConnection.HTTP_OK) //请求成功
                    {
                        //从流中读取数据（字符）
                        int b;
                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        while ((b = reader.read()) != -1) {
                            btn.answer += (char) b;
                        }
                        reader.close();
                    }
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    String message = e.getMessage();
                    if (message.contains("connect timed out")) {
                        // 处理连接超时异常
                        System.out.println("连接超时：连接服务器时超时，请检查网络连接或服务器状态。");
                        btn.httpCode = 503;
                    } else if (message.contains("Read timed out")) {
                        // 处理读取超时异常
                        System.out.println("读取超时：从服务器读取数据时超时，请检查服务器响应速度。");
                        btn.httpCode = 504;
                    } else {
                        btn.httpCode = 505;
                    }
                } catch (Exception e) {
                    btn.httpCode = 506;
                    e.printStackTrace();
                } finally {
                    // 无论结果如何都通知界面处理
                    Message msg = Message.obtain();
                    handler.sendMessage(msg);
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    public static String md5_hex(String s) {
        try {
            MessageDigest d = MessageDigest.getInstance("MD5");
            byte[] b = d.digest(s.getBytes());
            StringBuilder sb = new StringBuilder();

            for (byte bi : b) {
                sb.append(String.format("%02x", bi));  // 使用 %02x 格式化输出
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        int count = getChildCount();

        itemWidth = (widthSize - (horizontalSpacing * 2)) / 3-4;
        itemHeight = (heightSize - (verticalSpacing * 2)) / 3;

        measureChildren(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));

        if (modeHeight == MeasureSpec.EXACTLY) {
            // 指定了精确的height
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int childCount = Math.min(count, MAX_CHILDREN_COUNT);
            // 未指定高度或者高度描述为wrap_content等
            // 计算行数
            int rows = ((childCount - 1) / 3) + 1;
            int height = rows * itemHeight + ((rows - 1) * verticalSpacing);
            height = height + getPaddingTop() + getPaddingBottom();

            // 设置宽度、高度
            setMeasuredDimension(widthSize + getPaddingLeft() + getPaddingRight(), height);
        }

    }

    public void setItemList(List<JSONObject> dataList) {
        int len = dataList.size();
        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = dataList.get(i);
            DefaultBtn aiBtn = (DefaultBtn)getChildAt(i);
            String emoji = jsonObject.getString("emoji");
            String title = jsonObject.getString("title");
            String show_title=emoji + title;

            try {
                int style_id = jsonObject.getInteger("style_id");
                int custom_id = jsonObject.getInteger("custom_id");
                aiBtn.style_id=style_id;
                aiBtn.custom_id=custom_id;
                aiBtn.emoji=emoji;
            }catch(Exception e)
            {
            }

            aiBtn.isAdd=false;

            aiBtn.tv.setText(show_title);
            aiBtn.tv.setTextSize(13);
        }
    }
}
