/*
 * Builds the screenshot-analysis overlay from full-screen EasyFloat windows: a main window that
 * shows the captured picture while analysis runs and then offers reply styles and generated
 * messages, a deep window that streams a reasoning answer, and a membership window for picking a
 * plan. One shared instance from getInstance holds the context, the window tags and all
 * per-session state. The caller sets the picture fields and size, then calls show(), whose
 * initView starts the balance request and ShituAnalysis.analysis. Results must arrive through
 * setAnalysisResult before analysisEnd or analysisError, because both read mainView and the stored
 * regions. Finished replies and deep answers go out through FloatKeyboard.sendEvent.
 */
package com.privalix.inputmethod;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.anim.DefaultAnimator;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.taobao.weex.bridge.JSCallback;

import io.noties.markwon.Markwon;
import io.noties.markwon.html.HtmlPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ShituFloat {
    /**
     * Tag of the main window, built in the first getInstance call as the package name plus a fixed
     * suffix; it stays empty until then.
     */
    public static String tag = "";
    private static String tag_deep = "";
    private static String tag_member = "";
    /**
     * Created on the first getInstance call; later calls reuse it and keep the first context.
     */
    private static ShituFloat instance = null;
    private static Context mContext;
    /**
     * Set from "close_screen_privacy" in init, and forced to false when that value cannot be read
     * as a boolean.
     */
    private static boolean isCloseScreenPrivacy;
    private JSONArray alist,alist2;
    private String Token = "";
    private String ai_url = "",search_url = "",salt = "";
    public static int optionIndex;
    private String deep_prompt;
    private int gender = 1;

    /**
     * Both default to true and keep their current value when the saved config lacks the key.
     */
    private Boolean enableAi = true,useFloatKeyboard = true;

    public JSONObject initData;

    /**
     * A value above zero skips the balance request in initView; 0 or less fetches the balance and
     * lets it drive the ad view.
     */
    private int member = 0;

    public void setPicPath(String screenPath) {
        this.screenPath = screenPath;
    }

    public void setPicBase64(String screenBase64) {
        this.screenBase64 = screenBase64;
    }

    private String screenPath = "";
    private String screenBase64 = "";
    public void setPicBitmap(Bitmap screenBitmap) {
        this.screenBitmap = screenBitmap;
    }
    private Bitmap screenBitmap;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    private int width;
    private int height;
    /**
     * Bound to the looper of the thread that constructs the instance; every delayed UI step in
     * this class is posted through it.
     */
    Handler handler = new Handler();
    /**
     * Guard for copyText2, so a second copy request is ignored while one is pending; both copy
     * methods reset it.
     */
    private boolean copyIng = false;
    //消息适配器
    private RecyclerView messageRecyclerView;
    private ShituMessageAdapter shituMessageAdapter;
    private ViewPager styleViewPager;
    private ShituStyleAdapter shituStyleAdapter;

    private View mainView , deepView , adView, memberView , manageStyleView;

    private ShituDeepSeek shituDeepSeek;
    /**
     * Backing list handed to each new ShituMessageAdapter, so the message list survives across
     * windows until initAnswer clears it.
     */
    List<ShituMessage> messages =  new ArrayList<>();

    /**
     * Accumulated streamed answer; a non-empty value makes initDeepView redraw the cached result
     * instead of starting a new request, and initView empties it for each new screenshot.
     */
    String deepContent = "";
    String reasonContent = "" ;

    private ScrollView deepAreaView;
    TextView deepContentView;
    TextView reasonContentView;
    View deepLine;

    private JSONArray regions ;
    private String regions_str = "";
    private String md5 = "";

    /**
     * True from the stream's "connect" event until "done", "error" or "try_again" arrives.
     */
    boolean is_deeping = false;

    /**
     * Last non-null callback passed to getInstance; a null argument keeps the earlier one.
     */
    private static JSCallback Callback;

    // 关闭自定义toast浮窗
    private Runnable cancelToast = new Runnable() {
        @Override
        public void run() {
            if(EasyFloat.getFloatView(FloatKeyboard.TAG3)!=null)
                EasyFloat.dismiss(FloatKeyboard.TAG3);
        }
    };

    private ShituFloat(){

    }

    private Context getContent(){
        return mContext;
    }

    /**
     * Only the first call fixes the context, the three window tags and the shared Markwon renderer
     * with its HTML plugin; every later call returns the same instance and at most swaps the
     * callback.
     */
    public static ShituFloat getInstance(Context context, JSCallback callback){
        if(instance==null){
            String packageName = context.getPackageName();

            instance = new ShituFloat();
            mContext = context;
            tag = packageName+"shitu_float";
            tag_deep = packageName+"shitu_deep_float";
            tag_member = packageName + "shitu_member_float";
            markwon =  Markwon.builder(mContext)
                    .usePlugin(HtmlPlugin.create())
                    .build();
        }
        if(callback!=null){
            Callback =  callback;
        }

        return instance;
    }

    /**
     * Loads the JSON saved under "value" in the "data" preferences. When it is missing, it returns
     * early and leaves every field, initData included, as it was, so an earlier load stays in
     * effect. The keys token, ai_url, search_url and styles are always overwritten, even with
     * null, while the optional keys change a field only when they are present.
     */
    public void init() {
        // 读取保存的配置
        SharedPreferences prefs = mContext.getSharedPreferences("data", Context.MODE_PRIVATE);
        // prefs value is missing until Main.init has saved it; then nothing is read.
        JSONObject data = JSONObject.parseObject(prefs.getString("value", null));

        if(data==null){
            return;
        }
        initData = data;

        Token = data.getString("token");
        ai_url = data.getString("ai_url");
        search_url = data.getString("search_url");
        alist = data.getJSONArray("styles");
        if(data.containsKey("enableAi")){
            enableAi = data.getBoolean("enableAi");
        }

        if(data.containsKey("useFloatKeyboard")){
            useFloatKeyboard = data.getBoolean("useFloatKeyboard");
        }

        if(data.containsKey("salt")){
            salt = data.getString("salt");
        }

        if(data.containsKey("gender")){
            gender = data.getInteger("gender");
        }
        if(data.containsKey("member")){
            member = data.getInteger("member");
        }

        // getBoolean throws when the stored value cannot be converted, and the catch turns that
        // case into false.
        try{
            if(data.containsKey("close_screen_privacy")){
                isCloseScreenPrivacy = data.getBoolean("close_screen_privacy");
            }
        }catch (Exception e){
            isCloseScreenPrivacy = false;
        }

    }


    /**
     * Re-reads the saved config every time, so changes made in the app apply to the next float.
     * Before Main.init has saved one, nothing is shown.
     */
    public void show() {
        init();
        if(initData==null){
            return;
        }
        // Every window in this class is full screen, pinned to the top and not draggable; the
        // BOTTOM side pattern is what makes getAnimator slide it in from below.
        EasyFloat.with(mContext)
                .setAnimator(getAnimator())
                .setShowPattern(ShowPattern.ALL_TIME)
                .hasEditText(true)
                .setTag(tag)
                .setMatchParent(true, true)
                .setSidePattern(SidePattern.BOTTOM)
                .setGravity(Gravity.TOP)
                .setDragEnable(false)
                .setLayoutChangedGravity(Gravity.END)
                .setLayout(R.layout.shitu, view -> {

                    // These flags let the layout draw under the status and navigation bars, so the
                    // full-screen float covers the whole display.
                    view.getRootView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    );

                    // Accepts a fling as a right swipe only when it is more horizontal than
                    // vertical, moves over 100 px to the right and is faster than 100 px/s. For
                    // example, dx=150, dy=40 and vx=500 passes, while dx=-150 fails. A match is
                    // only logged and consumed.
                    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
                        private static final int MIN_DISTANCE = 100;
                        private static final int MIN_VELOCITY = 100;

                        @Override
                        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                            float distanceX = e2.getX() - e1.getX();
                            float distanceY = e2.getY() - e1.getY();

                            // 判断是否是右滑手势
                            if (Math.abs(distanceX) > Math.abs(distanceY) && distanceX > MIN_DISTANCE && Math.abs(velocityX) > MIN_VELOCITY) {
                                Log.d("FloatGesture", "右滑 detected");
                                return true;
                            }
                            return false;
                        }
                    }

                    final GestureDetector gestureDetector = new GestureDetector(mContext, new MyGestureListener());
                    // The listener returns the detector's result, so a touch counts as consumed
                    // only when the detector reports that it handled it.
                    view.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));

                    initView(view);

                })
                .show();
    }

    /**
     * For the BOTTOM pattern the enter animation moves the view from its full height down to 0
     * over 300 ms. The custom exit animation applies only to TOP, so windows opened here with
     * BOTTOM leave with the library's default exit.
     */
    public DefaultAnimator getAnimator(){
        return new DefaultAnimator() {
            @Override
            public Animator enterAnim(View view, WindowManager.LayoutParams layoutParams, WindowManager windowManager, SidePattern sidePattern) {
                if(sidePattern == SidePattern.BOTTOM){
                    ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationY",view.getHeight(),0f);
                    anim.setDuration(300);
                    return anim;
                }else{
                    return super.enterAnim(view, layoutParams, windowManager, sidePattern);
                }
            }

            @Override
            public Animator exitAnim(View view, WindowManager.LayoutParams layoutParams, WindowManager windowManager, SidePattern sidePattern) {
                if(sidePattern == SidePattern.TOP){
                    ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationY",0f,-view.getHeight());
                    anim.setDuration(300);
                    return anim;
                }else{
                    return super.exitAnim(view, layoutParams, windowManager, sidePattern);
                }
            }
        };
    }

    /**
     * Opens the deep-analysis window with the same full-screen setup as the main window; its
     * content is built by initDeepView.
     */
    public void show_deep(){
        EasyFloat.with(mContext)
                .setAnimator(getAnimator())
                .setShowPattern(ShowPattern.ALL_TIME)
                .hasEditText(true)
                .setTag(tag_deep)
                .setMatchParent(true, true)
                .setSidePattern(SidePattern.BOTTOM)
                .setGravity(Gravity.TOP)
                .setDragEnable(false)
                .setLayoutChangedGravity(Gravity.END)
                .setLayout(R.layout.shitu_deep, view -> {
                    initDeepView(view);
                })
                .show();
    }

    /**
     * First hides the answer, reason and divider, then either redraws the cached answer or starts
     * a new request. The request branch needs shituDeepSeek, which initView creates, and
     * deep_prompt, which setAnalysisResult stores.
     */
    public void initDeepView(View view) {
        deepView = view;
        deepContentView = deepView.findViewById(R.id.deep_content);
        reasonContentView = deepView.findViewById(R.id.reason_content);
        deepLine = deepView.findViewById(R.id.deep_line);
        deepAreaView = deepView.findViewById(R.id.deep_area);
        deepContentView.setVisibility(View.GONE);
        deepLine.setVisibility(View.GONE);
        reasonContentView.setVisibility(View.GONE);
        deepAreaView.setVisibility(View.VISIBLE);

        ImageView imageView = deepView.findViewById(R.id.deep_loading_animation);
        // 使用 Glide 加载 GIF
        Glide.with(mContext.getApplicationContext())
                .asGif() // 指定加载 GIF
                .load(R.drawable.shitu_text_loading) // 加载 drawable 中的 GIF
                .into(imageView); // 将加载的 GIF 显示在 ImageView 中

        deepView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EasyFloat.dismiss(tag_deep);
            }
        });

        // Tapping the rendered answer dims it to half opacity for 100 ms and copies its displayed
        // text through copyText.
        deepContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setAlpha(0.5f);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setAlpha(1f);
                    }
                }, 100);

                copyText(v.getContext(), deepContentView.getText().toString(), tag_deep);

            }
        });

        reasonContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setAlpha(0.5f);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setAlpha(1f);
                    }
                }, 100);

                copyText(v.getContext(), reasonContentView.getText().toString(), tag_deep);

            }
        });

        // A cached answer exists, so both texts are redrawn, the view scrolls to the end and the
        // loading GIF is hidden without calling the service again.
        if(!"".equals(deepContent)){
            reasonContentView.setText(reasonContent);

            deepLine.setVisibility(View.VISIBLE);
            reasonContentView.setVisibility(View.VISIBLE);
            deepContentView.setVisibility(View.VISIBLE);
            markwon.setMarkdown(deepContentView, deepContent);

            deepAreaView.requestLayout();
            deepAreaView.fullScroll(View.FOCUS_DOWN);
            imageView.setVisibility(View.GONE);
        }else{
            deepContentView.setText("");
            reasonContentView.setText("");
            imageView.setVisibility(View.VISIBLE);
            // The ShituDeepSeek instance was created with whatever prompt existed when initView
            // ran, so the prompt from the latest setAnalysisResult is passed again before the
            // request.
            shituDeepSeek.setDeepPrompt(deep_prompt);
            shituDeepSeek.get();
        }
    }

    static Markwon markwon;
    /**
     * Wires the main window: close, loading and scan visuals, preview, style pager, message list,
     * deep button, the streaming callback and the delayed start of balance and analysis.
     */
    public void initView(View view){
        mainView = view.findViewById(R.id.floating_container);

        ImageView closeBtn = mainView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the running analysis before closing, so later results are not delivered
                // for a window that is gone.
                ShituAnalysis.getInstance(mContext,initData).stop();
                EasyFloat.dismiss(tag);
            }
        });


        mainView.findViewById(R.id.shitu_jiexi_loading).setVisibility(View.VISIBLE);

        // android 9 以上支持动画图片
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageView loading_gif = mainView.findViewById(R.id.shitu_jiexi_loading_gif);
            loading_gif.setVisibility(View.VISIBLE);

            Resources res = mContext.getResources();
            Drawable drawable = res.getDrawable(R.drawable.shitu_chidoudou, null);

            if (drawable instanceof AnimatedImageDrawable) {
                AnimatedImageDrawable animatedDrawable = (AnimatedImageDrawable) drawable;

                loading_gif.setImageDrawable(animatedDrawable);
                animatedDrawable.start();
            }
        }

        // Scanning starts 100 ms later; startScanAnimation also posts to the image, so the sweep
        // distance uses its measured height.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startScanAnimation();
            }
        }, 100);


        ImageView imagePreview = mainView.findViewById(R.id.image_preview);
        if(screenBitmap != null){
            imagePreview.setImageBitmap(screenBitmap);
        }

        initStyle();
        initAnswer();

        TextView balanceView = mainView.findViewById(R.id.balance_num);
        deepButton = mainView.findViewById(R.id.deep_button);
        // deep_prompt here may still be null or left over from an earlier screenshot, which is why
        // initDeepView sets it again.
        shituDeepSeek =  ShituDeepSeek.getInstance(mContext,initData , mainView , deep_prompt);

        // Clearing the cache forces the deep window to request a fresh answer for this screenshot.
        deepContent = "";
        reasonContent = "";

        adView = mainView.findViewById(R.id.image_ad);
        adView.setVisibility(View.GONE);

        manageStyleView = mainView.findViewById(R.id.manage_text);
        manageStyleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setAlpha(0.5f);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setAlpha(1f);
                    }
                }, 100);
                // Closes the main window and returns to the app with the "sort" action so the
                // styles can be managed there.
                EasyFloat.dismiss(tag);
                ClipBoardUtil.backApp(mContext,"sort",0,"");
            }
        });

        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setAlpha(0.5f);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setAlpha(1f);
                    }
                }, 100);

                show_member();
            }
        });

        deepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_deep();
            }
        });
        // Each streamed message is JSON with event, word and is_reason. Because is_reason is
        // unboxed into a primitive, a message without it throws, and the catch drops the whole
        // message, whatever its event.
        shituDeepSeek.setLoadAiCallback(new ShituDeepSeek.loadAiCallback() {
            @Override
            public void loadText(String message) {
                try {

                    System.out.println("接收到完整 JSON: " + message);
                    JSONObject json_message = JSONObject.parseObject(message);
                    String event = json_message.getString("event");
                    String word = json_message.getString("word");
                    boolean is_reason = json_message.getBoolean("is_reason");

                    if("connect".equals(event)){
                        reasonContent = "";
                        deepContent = "";
                        is_deeping = true;
                    }
                    if("error".equals(event)){
                        is_deeping = false;
                    }

                    // Words are appended on the callback's thread, while the view changes are
                    // posted to the UI thread through reasonContentView. Each post renders the
                    // whole text accumulated so far and scrolls to the bottom.
                    if("msg".equals(event)){


                        // Reasoning text is shown plain, while the answer is re-rendered as
                        // Markdown on every chunk, so partial markup settles once later words
                        // arrive.
                        if (is_reason) {
                            reasonContent += word;
                            reasonContentView.post(new Runnable() {
                                @Override
                                public void run() {
                                    reasonContentView.setVisibility(View.VISIBLE);
                                    reasonContentView.setText(reasonContent);
                                    deepAreaView.requestLayout();
                                    deepAreaView.fullScroll(View.FOCUS_DOWN);
                                }
                            });
                        }else{
                            deepContent += word;
                            reasonContentView.post(new Runnable() {
                                @Override
                                public void run() {
                                    deepLine.setVisibility(View.VISIBLE);
                                    deepContentView.setVisibility(View.VISIBLE);
                                    markwon.setMarkdown(deepContentView, deepContent);

                                    deepAreaView.requestLayout();
                                    deepAreaView.fullScroll(View.FOCUS_DOWN);
                                }
                            });
                        }
                    }

                    if("try_again".equals(event)){
                        is_deeping = false;
                    }

                    // Sends the full answer, reasoning and screenshot path to FloatKeyboard as
                    // "shitu_deep_event", then hides the loading GIF and shows a toast on the UI
                    // thread.
                    if("done".equals(event)){
                        is_deeping = false;
                        JSONObject send_data = new JSONObject();
                        send_data.put("deep_answer",deepContent);
                        send_data.put("deep_reason_answer",reasonContent);
                        send_data.put("file_path",screenPath);
                        String data = send_data.toJSONString();
                        FloatKeyboard.getInstance(mContext,null).sendEvent(
                                "shitu_deep_event",
                                0,
                                data
                        );
                        reasonContentView.post(new Runnable() {
                            @Override
                            public void run() {
                                deepView.findViewById(R.id.deep_loading_animation).setVisibility(View.GONE);
                                Toast.makeText(mContext, "深度分析完成", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void clearText() {

            }
        });

        //获取余额并开始识图
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(member<=0){
                    ShituBalance.getInstance(mContext,initData,balanceView,adView).get();
                }
                ShituAnalysis.getInstance(mContext,initData).analysis(
                        screenBase64,
                        screenPath,
                        width,
                        height
                );
            }
        }, 10);


        //指示灯
        LinearLayout indicators = mainView.findViewById(R.id.shituIndicatorLayout);

        // The page dots stay hidden until analysisEnd reveals them.
        indicators.setVisibility(View.GONE);
    }

    private Button deepButton;

    /**
     * Stores the analysis output that analysisEnd, the deep request and the reply event read; it
     * must be called before analysisEnd.
     */
    public void setAnalysisResult(JSONArray regions ,String deep_prompt ,String regions_str,String md5) {
        this.regions = regions;
        this.md5 = md5;
        this.regions_str = regions_str;
        this.deep_prompt = deep_prompt;
    }
    /**
     * Hides the loader and shows a dialog typed as an application overlay so it can appear from
     * this non-activity context. The positive button closes the main window, and the negative one
     * leaves it open.
     */
    public void analysisError(String text) {
        mainView.findViewById(R.id.shitu_jiexi_loading).setVisibility(View.GONE);
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle("AI识图失败")
                .setMessage(text )
                .setPositiveButton("我知道了", (dialog1, which) -> EasyFloat.dismiss(tag))
                .setNegativeButton("取消", null)
                .create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        dialog.show();
    }

    /**
     * Reveals the results: the preview grows to 500 px, the styles, messages and dots appear, and
     * scanning stops. When regions or deep_prompt is null, it shows a toast, shrinks the preview
     * to 300 px and returns before any style is picked or the deep button is shown.
     */
    public void analysisEnd() {
        mainView.findViewById(R.id.shitu_jiexi_loading).setVisibility(View.GONE);
        View imagePreview = mainView.findViewById(R.id.shitu_image);
        ViewGroup.LayoutParams layoutParams = imagePreview.getLayoutParams();
        layoutParams.height = 500;
        imagePreview.setLayoutParams(layoutParams);

        View replayText = mainView.findViewById(R.id.shitu_replay_text);
        replayText.setVisibility(View.VISIBLE);

        mainView.findViewById(R.id.shituViewPage).setVisibility(View.VISIBLE);
        mainView.findViewById(R.id.shitu_messages).setVisibility(View.VISIBLE);

        LinearLayout indicators = mainView.findViewById(R.id.shituIndicatorLayout);
        indicators.setVisibility(View.VISIBLE);

        stopScanAnimation();

        mainView.requestLayout();

        //自动选取3种答案风格
        if(regions == null || deep_prompt == null){
            toastX("解析失败，请确认是否是聊天截图。");
            layoutParams.height = 300;
            imagePreview.setLayoutParams(layoutParams);
            mainView.requestLayout();
            return;
        }
        // Page 0 of the style adapter is expected to be a ShituStyleLayout.
        ShituStyleLayout styleLayout = shituStyleAdapter.getListView().get(0);
        shituStyleAdapter.setNeedParam(regions_str,md5,shituMessageAdapter,messageRecyclerView);
        List<DefaultBtn> buttons = styleLayout.getBtnList();

        // Clicks at most the first three buttons (indices 0 to 2) on the first style page, marking
        // each as not an add button and clearing the loading flag before its click; a page with
        // fewer buttons has all of them clicked.
        for (int i = 0; i < buttons.size(); i++) {
            if(i>2){
                break;
            }
            DefaultBtn button = buttons.get(i);
            button.isAdd = false;
            styleLayout.setIsLoading(false);
            button.callOnClick();
        }

        deepButton.setVisibility(View.VISIBLE);
    }

    /**
     * A new adapter is built over the shared messages list, and any leftover entries from an
     * earlier session are cleared before the list is attached.
     */
    public void initAnswer(){
        messageRecyclerView = mainView.findViewById(R.id.shitu_messages);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);  //创建布局管理
        layoutManager.setOrientation(RecyclerView.VERTICAL); //设置为垂直布局，这也是默认的
        messageRecyclerView.setLayoutManager(layoutManager); //设置布局管理器
        shituMessageAdapter = new ShituMessageAdapter(messages);

        if(shituMessageAdapter.getDataList()!=null && shituMessageAdapter.getDataList().size()>0){
            shituMessageAdapter.getDataList().clear();
            shituMessageAdapter.notifyDataSetChanged();
        }

        messageRecyclerView.setAdapter(shituMessageAdapter); //设置Adapter
    }

    /**
     * Builds the style pager from initData; page changes go through the adapter's indicator
     * callback to redraw the dots. The first dot row is drawn 500 ms later, using the adapter's
     * page count at that moment.
     */
    public void initStyle(){
        // 初始化 ViewPager 和其适配器
        shituStyleAdapter = new ShituStyleAdapter(initData,mainView);
        styleViewPager = mainView.findViewById(R.id.shituViewPage);
        styleViewPager.setAdapter(shituStyleAdapter);

        shituStyleAdapter.setPageIndicatorCallback(new ShituStyleAdapter.PageIndicatorCallback() {
            @Override
            public void onPageChanged(int position, int totalPages) {
                updateIndicators(position,totalPages);
            }
        });

        styleViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                shituStyleAdapter.pageIndicatorCallback.onPageChanged(position,shituStyleAdapter.getCount());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // 初始化指示器
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateIndicators(0, shituStyleAdapter.getCount());
            }
        },500);

        // 监听气泡点击事件
        shituStyleAdapter.setLoadAiCallback(new ShituStyleAdapter.loadAiCallback() {
            @Override
            public void loadText(ShituMessage message) {
                try{
                    List<ShituMessage> list = shituMessageAdapter.getDataList();

                    if(list == null){
                        return;
                    }

                    if(list.size()==0){
                        return;
                    }

                    List<JSONObject> messageList = new ArrayList<>();

                    for(ShituMessage msg : list){
                        if(msg.getContent()!=null && !"".equals(msg.getContent())){
                            JSONObject json = new JSONObject();
                            json.put("text",msg.getContent());
                            json.put("emoji",msg.getEmoji());
                            json.put("style",msg.getStyle());
                            messageList.add(json);
                        }
                    }

                    JSONObject send_data = new JSONObject();
                    send_data.put("msg_list",messageList);
                    send_data.put("regions",regions);
                    send_data.put("file_path",screenPath);

                    String data = JSONObject.toJSONString(send_data);
                    FloatKeyboard.getInstance(mContext,null).sendEvent(
                            "shitu_huifu_event",
                            0,
                            data
                    );

                }catch (Exception e){

                }
            }

            @Override
            public void clearText() {

            }
        });

    }

    /**
     * Rebuilds the dots from scratch: one 12×12 px oval per page with 8 px side margins, purple
     * for the selected page and grey for the others. For example, position 1 of 3 gives grey,
     * purple, grey.
     */
    private void updateIndicators(int position, int totalPages) {
        LinearLayout indicatorLayout = mainView.findViewById(R.id.shituIndicatorLayout);

        if(indicatorLayout == null){
            return;
        }

        indicatorLayout.removeAllViews();
        for (int i = 0; i < totalPages; i++) {
            View dot = new View(mContext);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            int purple500 = mContext.getColor(R.color.purple_500);
            int grey = mContext.getColor(R.color.grep);
            drawable.setColor((i == position) ? purple500 : grey);
            dot.setBackground(drawable);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(12, 12);
            params.setMargins(8, 0, 8, 0);
            dot.setLayoutParams(params);
            indicatorLayout.addView(dot);
        }
    }

    // 判断是否为MIUI系统
    private static boolean isMIUI() {
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    // 通过反射获取系统属性
    private static String getSystemProperty(String propName) {
        String value = "";
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getMethod("get", String.class);
            value = (String) getMethod.invoke(null, propName);
        } catch (Exception e) {
        }
        return value;
    }


    /**
     * The regex removes one leading and one trailing double quote, so "\"hi\"" becomes hi. The
     * write is bracketed by EasyFloat.update and update2 on the given tag. On failure, a dialog
     * offers to open the app settings. copyIng is reset at once because the result arrives through
     * the callbacks.
     */
    public void copyText( Context context, String text, String float_tag) {
        text = text.replaceAll("^\"|\"$", "");
        EasyFloat.update(float_tag);
        ClipboardServiceHelper.writeClipboard(mContext, text, new ClipboardServiceHelper.ClipboardWriteCallback() {
            @Override
            public void onClipboardWriteError() {
                EasyFloat.update2(float_tag);
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle("开启粘贴板读写权限")
                        .setMessage("您的权限设置错误，请前往：\n权限管理 → 其他权限 → 读取粘贴板/写入粘贴板 → 勾选始终允许" )
                        .setPositiveButton("立即前往", (dialog1, which) -> {
                            FloatKeyboard.getInstance(mContext,null);
                            FloatKeyboard.openAppSetting();
                        })
                        .setNegativeButton("取消", null)
                        .create();
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                dialog.show();
            }

            @Override
            public void onClipboardWriteSuccess() {
                EasyFloat.update2(float_tag);
                toastX("复制成功");
            }
        });

        copyIng  = false;

    }

    /**
     * Ignored while an earlier copy is pending. A null text shows a toast and releases the guard.
     * Otherwise, quotes are stripped, the float view gets immersive full-screen flags, and the
     * clipboard write runs 100 ms later on the main looper. The finally block releases the guard
     * whether the write succeeds or fails.
     */
    public void copyText2( Context context, String text, String float_tag){
        if(copyIng==true){
            return;
        }

        copyIng = true;

        if(text == null){
            Log.e("##","null");
            toastX("复制失败，没有内容可以复制");
            copyIng = false;
            return;
        }

        text = text.replaceAll("^\"|\"$", "");
        Log.e("##","null   "+text);
        final String text_final = text;

        EasyFloat.update(float_tag);
        EasyFloat.getFloatView(float_tag).setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                EasyFloat.update(float_tag);
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(null, text_final);
                    clipboard.setPrimaryClip(clip);
                    Log.d("copyText", "Text copied to clipboard: " + text_final);
                    EasyFloat.update2(tag);
                    toastX("复制成功");
                } else {
                    Log.e("copyText", "ClipboardManager is null.");
                }

            }  catch (Exception e) {
                e.printStackTrace();
                EasyFloat.update2(float_tag);
                toastX("复制失败，请检查是否开启了始终允许读取粘贴板权限");

                // The settings screen opens one second after the failure toast appears.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FloatKeyboard.openAppSetting();
                    }
                },1000);
            } finally {
                EasyFloat.update2(float_tag);
                copyIng = false;
            }

        }, 100);

    }

    /**
     * Keeps only one toast window: an existing one is dismissed and its pending cancel is removed
     * before the new one is shown full width at half the screen height. Text over 15 characters
     * stays 3500 ms and shorter text 2000 ms; for example, a four-character message closes after
     * 2000 ms.
     */
    private void toastX(String text){

        // 取消上一个自定义toast浮窗
        if(EasyFloat.getFloatView(FloatKeyboard.TAG3)!=null){
            handler.removeCallbacks(cancelToast);
            EasyFloat.dismiss(FloatKeyboard.TAG3);
        }

        // 注册自定义浮窗
        int y = getScreenHeight() / 2;
        EasyFloat.with(mContext)
                .setAnimator(null)
                .setShowPattern(ShowPattern.ALL_TIME)
                .setTag(FloatKeyboard.TAG3)
                .setMatchParent(true, false)
                .setDragEnable(false)
                .setLocation(0, y)
                .setSidePattern(SidePattern.AUTO_SIDE)
                .setLayout(R.layout.toast, view -> {
                    TextView textView = view.findViewById(R.id.toastT);
                    textView.setText(text);
                })
                .show();

        // 长文本显示更久
        if(text.length()>15){
            handler.postDelayed(cancelToast, 3500);
        }else{
            handler.postDelayed(cancelToast, 2000);
        }
    }

    /**
     * Reads the static context, so getInstance must have run first; when no WindowManager is
     * returned, it falls back to 800 px.
     */
    public static int getScreenHeight() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if(wm!=null){
            wm.getDefaultDisplay().getMetrics(dm);
            return dm.heightPixels;
        }
        return 800;
    }

    /**
     * Created inside startScanAnimation's post and cancelled by stopScanAnimation only while
     * isScanning is true.
     */
    private ObjectAnimator scanAnimator;
    private boolean isScanning = false;

    /**
     * The animator is built inside image.post so the preview has been laid out and its height is
     * known. The line then moves from -30 px to the bottom and back, one second each way, with no
     * limit on repeats.
     */
    private void startScanAnimation() {
        View scanLine = mainView.findViewById(R.id.scan_line);
        View image = mainView.findViewById(R.id.image_preview);

        isScanning = false;

        scanLine.setVisibility(View.VISIBLE);
        image.post(() -> {
        int height = image.getHeight();
        scanAnimator = ObjectAnimator.ofFloat(scanLine, "translationY", -30, height);
        scanAnimator.setDuration(1000);
        scanAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scanAnimator.setRepeatMode(ValueAnimator.REVERSE);
        scanAnimator.setInterpolator(new LinearInterpolator());
            if (!isScanning) {
                scanAnimator.start();
                isScanning = true;
            }
        });
    }

    /**
     * Cancels the sweep only if it was started, and always hides the scan line.
     */
    private void stopScanAnimation() {
        if (scanAnimator != null) {
            if (isScanning) {
                scanAnimator.cancel();
                isScanning = false;
            }
        }
        View scanLine = mainView.findViewById(R.id.scan_line);
        scanLine.setVisibility(View.GONE);
    }

    private ArrayList<Membership> memberships;
    private View selectedMemberView = null;
    /**
     * Builds the plan list from the "member_config" JSON saved in preferences. When that value is
     * missing, it returns before any item, close or buy listener is set. At most the first three
     * list entries are shown, and the first one starts out selected.
     */
    public void initMemberView(View view){
        Context context = view.getContext();
        selectedMemberView = null;
        memberView = view.findViewById(R.id.float_shitu_member);
        LinearLayout membershipsLayout = view.findViewById(R.id.shitu_memberships_layout);

        SharedPreferences prefs = mContext.getSharedPreferences("data", Context.MODE_PRIVATE);
        String member_json = prefs.getString("member_config", null);
        if(member_json==null){
            return;
        }

        memberships = new ArrayList<>();
        JSONObject member_config = JSONObject.parseObject(member_json);
        JSONArray member_list = member_config.getJSONArray("list");

        for (int i = 0; i < member_list.size(); i++) {
            if(i>2){
                break;
            }
            JSONObject level_config = member_list.getJSONObject(i);
            int id = level_config.getIntValue("id");
            String name = level_config.getString("level_name");
            float price = level_config.getFloat("price");
            float cost = level_config.getFloat("cost");
            // The discount is the whole-yuan difference and the saving is 100 minus the truncated
            // price-to-cost percentage. For example, cost 30 and price 18 give "立减12", and
            // 100*18/30=60 gives "立省40%".
            String discount = (int)(cost - price) +"";
            String save = ((int)(100.0f * price / cost))+"";
            discount = "立减" + discount;
            save = "立省" + (100-Integer.parseInt(save)) + "%";

            memberships.add(new Membership(name, discount, price, save,id));
        }
        LayoutInflater inflater = LayoutInflater.from(context);

        for (Membership membership : memberships) {
            View membershipView = inflater.inflate(R.layout.membership_item, membershipsLayout, false);
            ((TextView) membershipView.findViewById(R.id.prodcut_discount)).setText(membership.getDiscount());
            ((TextView) membershipView.findViewById(R.id.prodcut_name)).setText(membership.getName());
            ((TextView) membershipView.findViewById(R.id.prodcut_price)).setText("¥" + membership.getPrice());
            ((TextView) membershipView.findViewById(R.id.prodcut_save)).setText(membership.getSave());
            // 默认选中第一个
            if (selectedMemberView == null) {
                membershipView.setBackgroundResource(R.drawable.selection_indicator);  // 默认选中状态
                selectedMemberView = membershipView;
            }else{
                membershipView.setBackgroundResource(R.drawable.shitu_member_unselect);  // 初始状态
            }
            // Selection is single-choice: the previous item gets the unselected background and the
            // tapped view becomes the tracked selection.
            membershipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedMemberView != null) {
                        selectedMemberView.setBackgroundResource(R.drawable.shitu_member_unselect);  // 重置为未选中状态
                    }
                    v.setBackgroundResource(R.drawable.selection_indicator); // 设置为选中状态
                    selectedMemberView = v; // 更新当前选中的
                }
            });
            membershipsLayout.addView(membershipView);
        }

        view.findViewById(R.id.shitu_member_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyFloat.dismiss(tag_member);
            }
        });

        view.findViewById(R.id.member_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setAlpha(0.5f);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setAlpha(1f);
                    }
                }, 100);

                // Maps the selected view back to its Membership through the name shown on it; when
                // none is found, the tap does nothing.
                String selected_name = ((TextView) selectedMemberView.findViewById(R.id.prodcut_name)).getText().toString();
                Membership selectMembership = null;
                for (Membership membership : memberships) {
                    if(selected_name==membership.getName()){
                        selectMembership = membership;
                        break;
                    }
                }

                if(selectMembership==null){
                    return;
                }

                int product_id = selectMembership.getId();
                // Any failure while clearing the clipboard is ignored so the purchase hand-off
                // still happens.
                try{
                    ClipBoardUtil.clear(mContext);
                }catch (Exception e){

                }

                // Returns to the app with the "buy" action and product id, then closes the main,
                // deep and membership windows.
                ClipBoardUtil.backApp(mContext,"buy",product_id,product_id+"");
                EasyFloat.dismiss(tag);
                EasyFloat.dismiss(tag_deep);
                EasyFloat.dismiss(tag_member);
            }
        });
    }

    /**
     * Opens the membership window with the same full-screen setup as the other windows;
     * initMemberView fills it from the saved plan config.
     */
    public void show_member(){
        EasyFloat.with(mContext)
                .setAnimator(getAnimator())
                .setShowPattern(ShowPattern.ALL_TIME)
                .hasEditText(true)
                .setTag(tag_member)
                .setMatchParent(true, true)
                .setSidePattern(SidePattern.BOTTOM)
                .setGravity(Gravity.TOP)
                .setDragEnable(false)
                .setLayoutChangedGravity(Gravity.END)
                .setLayout(R.layout.shitu_member, view -> {
                    initMemberView(view);
                })
                .show();
    }
}
