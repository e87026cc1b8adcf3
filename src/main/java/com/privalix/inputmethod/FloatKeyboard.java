/*
 * Drives the EasyFloat overlay windows: a small icon window (TAG) whose bar offers input-method
 * switching, the larger panel (TAG2), screen analysis and clipboard requests passed to
 * ClipBoardUtil.backApp, plus a short-lived toast window (TAG3). One shared instance from
 * getInstance holds the context, token, URLs and styles that init loads from the "data"
 * preferences, so init has to fill those fields before initView and the network calls read them.
 * In the panel, readPaste puts clipboard text into editText and getData starts two worker threads:
 * getList posts the text to search_url and getAi streams a reply from ai_url, and each brings its
 * result back to the main thread through handler. Progress and failures go to the JS side through
 * sendEvent, and the static Loading flag blocks new requests while a clipboard read or a reply is
 * running.
 */
package com.privalix.inputmethod;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.anim.DefaultAnimator;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.interfaces.OnInvokeView;
import com.taobao.weex.bridge.JSCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Serves as the click listener for both adapters: onItemClick gets positions from the style grid
 * built over alist, onItemClick2 gets positions from the result list built over alist2.
 */
public class FloatKeyboard implements CustomAdapter.OnItemClickListener, CustomAdapter2.OnItemClickListener {
    /**
     * The three tags identify the EasyFloat windows managed here: TAG the icon window built by
     * show, TAG2 the panel built by showBigModel, TAG3 the toast built by toastX; every show,
     * hide, dismiss and getFloatView lookup goes through one of them.
     */
    public static final String TAG = "belneto_float1";
    public static final String TAG2 = "belneto_float2";
    public static final String TAG3 = "belneto_float3";
    /**
     * Empty or null means logged out: resetView then shows the login row and readPaste redirects
     * to toLogin. login sets it, init loads it, and showList clears it when the server answers
     * code -100.
     */
    private  String  Token = "";
    private  int gender = 1;
    /**
     * When true, getData starts getAi next to getList and resetView shows the style grid; when
     * false only the search list is fetched and the grid stays hidden.
     */
    private Boolean enableAi = true;
    /**
     * Chooses what the icon click in show does: true toggles change_bar, false hides the bar and
     * goes straight to the input-method check and switchInput.
     */
    private Boolean useFloatKeyboard = true;
    private  String  ai_url ="";
    private  String  search_url ="";
    /**
     * Appended to the current Unix time in seconds and hashed by md5 to form the key header that
     * getList and getAi send.
     */
    private  String  salt ="";
    /**
     * Static so static helpers such as getScreenHeight and openAppSetting can reach it; every
     * EasyFloat window, dialog, intent and system-service lookup here uses it. getInstance stores
     * it only when creating the instance, so a later context has to come through updateContent.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context mContext;

    @SuppressLint("StaticFieldLeak")
    private static FloatKeyboard instance;
    public static String clipboardText ="";
    /**
     * Static JS callback used by sendEvent; getInstance replaces it only with a non-null argument,
     * and while it is null events are dropped.
     */
    private static  JSCallback Callback;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the instance, so
     * getInstance has to run on a looper thread such as the main one; getList and getAi run on
     * plain threads and rely on this handler to bring their results back.
     */
    Handler handler = new Handler();
    /**
     * Kept apart from handler so toastX can cancel a pending toast dismissal with
     * removeCallbacks(cancelToast) without touching other posted work; the clipboard follow-ups
     * are also posted here.
     */
    Handler handler2 = new Handler();

    /**
     * Replaced by each switchInput call; the input-method receiver removes the polling runnable
     * from whichever handler is current.
     */
    Handler task_handler = new Handler();
private Runnable runnable ;
private BroadcastReceiver receiver;

    /**
     * Number of picker polls already rescheduled; switchInput and the receiver set it back to 0.
     */
    private int run_num =0;

    /**
     * Walks the enabled input methods and returns true as soon as one belongs to this app's
     * package; an empty list gives false.
     */
    public boolean  isOpenKeyboard(){
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> imis = imm.getEnabledInputMethodList();
        String mPackageName =  mContext.getPackageName();
        for (InputMethodInfo imi : imis) {
            if (imi.getPackageName().equals(mPackageName)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Private so instances come only from getInstance.
     */
    private  FloatKeyboard(){}
    /**
     * Returns mContext, or null when it was never set.
     */
    public Context getContent(){
        if(mContext != null){
            return  mContext;
        }
        return null;
    }
    /**
     * The context is stored only when the instance is created; a non-null callback always replaces
     * the stored one, while a null one leaves it as it was.
     */
    public static FloatKeyboard getInstance(Context  context, JSCallback callback){
        if(instance == null){
            instance = new FloatKeyboard();
            mContext = context;
        }
        if (callback != null) {
            Callback = callback;

        }
        return instance;
    }
    /**
     * Replaces the static context used by every window, dialog and intent; getInstance does not do
     * this after the first call.
     */
    public void updateContent(Context context){
        mContext = context;
    }

    /**
     * Highest line count of aiT seen since the last resetView; showAi enlarges the scroll area
     * only when this grows.
     */
    private int lineCount = 0;
    /**
     * Static, so once the dialog's confirm-closed button sets it, the screen-analysis dialog stays
     * skipped for later instances until init reads the stored value again.
     */
    private static boolean  isCloseScreenPrivacy =false;
    /**
     * Last height in dp passed to updateScroll; showList adds 50 to it when the result list
     * appears.
     */
    private  int  scrollheight =0;
    /**
     * Reads the JSON stored under "value" in the "data" preferences. token, ai_url, search_url and
     * styles are read on every call, while enableAi, useFloatKeyboard, salt, gender and
     * close_screen_privacy are only taken when present, so absent keys keep their current values.
     */
    public void init(){
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("data", Context.MODE_PRIVATE);
        String stringValue = sharedPreferences.getString("value", null);
          JSONObject  data = JSONObject.parseObject(stringValue);
        Token = data.getString("token");
        ai_url = data.getString("ai_url");
        search_url = data.getString("search_url");
        // Style entries for the grid; getAi reads title, style_id and custom_id from the entry at
        // index.
        alist = data.getJSONArray("styles");
        if (data.containsKey("enableAi")){
            enableAi = data.getBoolean("enableAi");
        }
        if (data.containsKey("useFloatKeyboard")){
            useFloatKeyboard = data.getBoolean("useFloatKeyboard");
        }
        if (data.containsKey("salt")){
            salt = data.getString("salt");
        }if (data.containsKey("gender")){
            gender = data.getInteger("gender");
        }
        // A close_screen_privacy value that fastjson cannot turn into a boolean throws here and
        // resets the flag to false instead of ending init.
        try {
            if (data.containsKey("close_screen_privacy")){
                isCloseScreenPrivacy = data.getBoolean("close_screen_privacy");
            }
        }catch (Exception e){
            isCloseScreenPrivacy =false;
        }
    }


    /**
     * Same entries as the grid shows, held so getAi can look up the tapped style by position.
     */
    private  JSONArray alist;
    /**
     * Search results shown in recyclerView2; getData fetches them only while this is null or
     * empty, and readPaste(1) and the clear button empty it to force a new fetch.
     */
    private  JSONArray alist2;
    private RecyclerView recyclerView;
    private  RecyclerView recyclerView2;
    private Button pasteB;
    private Button loginB;
    private Button swith;
    private   LinearLayout gridL;
    private  LinearLayout changeBar;
    private  LinearLayout loginL;
    private LinearLayout editL;
    private LinearLayout editL2;
    private TextView editText;
    private LinearLayout aiL;

    private  LinearLayout aiGetB;
    private TextView aiT;
    private NestedScrollView scrollView;
    private InputMethodChangeReceiver mReceiver;
    private ImageButton clearButton;
    /**
     * Called from showBigModel's layout callback, so each panel build rebinds every view field,
     * recreates both adapters and the click handlers, and ends with resetView to size the scroll
     * area for the current login and AI state.
     */
    private  void initView(View view){
        swith = view.findViewById(R.id.swith);
        editL =  view.findViewById(R.id.editL);
        editL2 =  view.findViewById(R.id.editL2);
        loginL =  view.findViewById(R.id.loginL);
        gridL = view.findViewById(R.id.gridL);
        aiL = view.findViewById(R.id.aiL);
        loginB = view.findViewById(R.id.loginB);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView2 = view.findViewById(R.id.listView);
        recyclerView2.setVisibility(View.VISIBLE);
        scrollView = view.findViewById(R.id.scrollView);
        clearButton  = view.findViewById(R.id.clearButton);
        aiT = view.findViewById(R.id.aiT);
        aiL.setVisibility(View.GONE);
        aiT.setText("");
        aiGetB =view.findViewById(R.id.aiGetB);
        // 获取 popupView 中的编辑框控件
        editText= view.findViewById(R.id.editText);
       pasteB = view.findViewById(R.id.pasteB);
      initGridView();
      initListView();
      // Matches the markers getAi appends to a finished answer; the checks run in order, so text
      // holding the recharge word takes the first branch, and indexOf > 0 means a phrase at
      // position 0 does not count.
      aiT.setOnClickListener((c)->{
          CharSequence buttonText = aiT.getText();
          if (buttonText !=null && buttonText.toString().indexOf("充值")>0) {
              sendEvent("recharge",0,"充值导师次数包");
              ClipBoardUtil.backApp(mContext,"recharge",0,"充值导师次数包");
          }else if (buttonText !=null && buttonText.toString().indexOf("开通VIP")>0) {
              sendEvent("openvip",0,"充值导师次数包");
              ClipBoardUtil.backApp(mContext,"openvip",0,"充值导师次数包");
          }else if (buttonText !=null && buttonText.toString().indexOf("升级VIP")>0) {
              sendEvent("openvip",0,"充值导师次数包");
              ClipBoardUtil.backApp(mContext,"openvip",0,"充值导师次数包");
          }

      });
      loginB.setOnClickListener((c)->{
          toLogin();
      });
      // Swaps the panel for the small icon window.
      swith.setOnClickListener((c)->{
          EasyFloat.update2(TAG2);
          EasyFloat.hide(TAG2);
          EasyFloat.show(TAG);
      });
      // readPaste(1) also empties alist2 so the search list is fetched again; editL passes 2,
      // which instead swaps the placeholder row for the editor row.
      pasteB.setOnClickListener((c)->{
          readPaste(1);
      });
      editL.setOnClickListener((c)->{
          readPaste(2);
      });
      clearButton.setOnClickListener((c)->{
          // Clearing Loading is what stops a running getAi stream: its read loop checks the flag
          // after each character and disconnects.
          if (Loading){
              Loading = false;
              adapter.notifyDataSetChanged();
          }
          editText.setText("");
          editL2.setVisibility(View.GONE);
          editL.setVisibility(View.VISIBLE);
          this.aiL.setVisibility(View.GONE);
          aiT.setText("");
          // An empty array makes the next getData fetch the list again.
          alist2 = new JSONArray();
           handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                   EasyFloat.update2(TAG2);
               }
           },30);
          resetView();
      });
      aiGetB.setOnClickListener((c)->{
         copyText(aiT.getText().toString());
      });
        resetView();
    }

    /**
     * Builds the panel window under TAG2, full width through setMatchParent(true, false) and able
     * to host text input; initView wires the view as soon as the layout inflates.
     */
    public void showBigModel(){
        EasyFloat.with(mContext)
                .setAnimator(new DefaultAnimator())
                .setShowPattern(ShowPattern.ALL_TIME)
                .hasEditText(true)
                .setTag(TAG2)
                .setMatchParent(true, false)
                .setSidePattern(SidePattern.DEFAULT)
                .setLayoutChangedGravity(Gravity.END)
                .setLayout(R.layout.layout, view -> {
                    initView(view);
                })
                .show();
    }

    /**
     * Returns the default display's height in pixels, or 500 when no WindowManager is available;
     * toastX places its window at half this minus 100, so a 2400-pixel screen gives y = 1100.
     */
    public static int getScreenHeight() {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics.heightPixels;
        }
        return 500;
    }

    /**
     * Builds the icon window under TAG at the end edge with a vertical offset of 360; the
     * registered callbacks only log. The bar buttons inside it reach the other windows by tag.
     */
    public void show() {
        EasyFloat.with(mContext)
                .setTag(TAG)
                .setAnimator(new DefaultAnimator())
                .setShowPattern(ShowPattern.ALL_TIME)
                .setSidePattern(SidePattern.RESULT_SIDE)
                .hasEditText(true)
                .registerCallbacks(new OnFloatCallbacks() {
                    @Override
                    public void createdResult(boolean b, @Nullable String s, @Nullable View view) {
                        Log.e("registerCallbacks", "createdResult");
                    }

                    @Override
                    public void dismiss() {
                        Log.e("registerCallbacks", "dismiss");
                    }

                    @Override
                    public void drag(@Nullable View view, @Nullable MotionEvent motionEvent) {
                        Log.e("registerCallbacks", "motionEvent");
                    }

                    @Override
                    public void dragEnd(@Nullable View view) {
                        Log.e("registerCallbacks", "dragEnd");
                    }

                    @Override
                    public void hide(@Nullable View view) {
                        Log.e("registerCallbacks", "hide");

                    }

                    @Override
                    public void show(@Nullable View view) {
                        Log.e("registerCallbacks", "show");
                    }

                    @Override
                    public void touchEvent(@Nullable View view, @Nullable MotionEvent motionEvent) {
                        Log.e("registerCallbacks", "touchEvent");
                    }
                })
                .setLayout(R.layout.float_custom, new OnInvokeView() {
                    @Override
                    public void invoke(View view) {
                        // With useFloatKeyboard the icon toggles change_bar and asks EasyFloat to
                        // refresh TAG 30 ms later; otherwise it hides the bar and, when the input
                        // method is not enabled, gives a toast, an event and a backApp call
                        // instead of switchInput.
                        view.findViewById(R.id.float_icon).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                               if(useFloatKeyboard) {
                                   if (view.findViewById(R.id.change_bar).getVisibility() == View.VISIBLE) {
                                       view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                   } else {
                                       view.findViewById(R.id.change_bar).setVisibility(View.VISIBLE);
                                   }
                                   handler.postDelayed(new Runnable() {
                                       @Override
                                       public void run() {
                                           EasyFloat.updateFloat(TAG);
                                       }

                                   }, 30);
                               }else{
                                   view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                   if (!isOpenKeyboard()){
                                       toastX("您还未启用帮撩输入法哦");
                                       sendEvent("open_keyboard_setting",0,"请先启用输入法哦");
                                       ClipBoardUtil.backApp(mContext,"open_keyboard_setting",0,"请先启用输入法哦");
                                   }else{
                                               switchInput(view);
                                   }
                               }
                            }
                        });
                        view.findViewById(R.id.change_input).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switchInput(view);
                            }
                        });
                        // Reuses the panel window when EasyFloat still holds one under TAG2, and
                        // only otherwise builds a new one.
                        view.findViewById(R.id.change_float).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                               if(EasyFloat.getFloatView(TAG2) != null){
                                   EasyFloat.show(TAG2);
                               }else{
                                   showBigModel();
                               }
                                EasyFloat.updateFloat(TAG);
                            }
                        });
                        // Makes sure a notification exists, then either shows the overlay dialog
                        // below and returns, or launches ProjectionPermissionActivity.
                        view.findViewById(R.id.jietu_fenxi).setOnClickListener(new View.OnClickListener() {
                            @RequiresApi(api = Build.VERSION_CODES.R)
                            @Override
                            public void onClick(View v) {
                                if (!NotificationUtils.isNotifyEnabled(mContext)){
                                    NotificationUtils.createNotification(mContext);
                                }
                                String manufacturer = Build.MANUFACTURER;
                                // 如果是小米设备，进一步判断是否为 HyperOS
                                String MI_PACKAGE = "com.miui.securitycenter";
                                String PROTECT_SCREEN_ACTIVITY = "com.miui.electricrisk.ElectricProtectScreenActivity";

                                // The dialog appears only when the manufacturer matches one of the
                                // two names, ClipBoardUtil.isHyperOSByIncremental is true,
                                // isCloseScreenPrivacy is still false and the named activity
                                // resolves; in every other case control falls through to the
                                // launch below.
                                if("xiaomi".equalsIgnoreCase(manufacturer) || "redmi".equalsIgnoreCase(manufacturer)){
                                    boolean isHyperOS = ClipBoardUtil.isHyperOSByIncremental();
                                    // Its return value is not used here.
                                    ClipBoardUtil.isMiuiPopupAllowed(mContext); // 检查小米弹出窗口权限
                                    String appName = ClipBoardUtil.getAppName(mContext);

                                    if(isHyperOS && !isCloseScreenPrivacy  && ClipBoardUtil.isActivityAvailable(mContext,MI_PACKAGE,PROTECT_SCREEN_ACTIVITY)){
                                        AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                                                .setTitle("AI截屏分析权限说明")
                                                .setMessage("由于系统安全限制，微信聊天截图模糊，导致AI无法识别，需要您【关闭】【屏幕共享防护】功能。如您对该权限忌讳，可手动截图，返【"+ appName +"】App，点击【我的】页面，开启自动检测最新截图功能，自动获取最新截图进行AI识图")
                                                .setPositiveButton("去关闭屏幕共享防护", (dialog, which) -> {
                                                    // The positive button opens the system page through
                                                    // ClipBoardUtil.openMiPrivacySafe; the negative
                                                    // button only closes the dialog.
                                                    ClipBoardUtil.openMiPrivacySafe(mContext);
                                                })
                                                .setNeutralButton("我已关闭", (dialog, which) -> {
                                                    // 设置用户已关闭标志位
                                                    isCloseScreenPrivacy = true;
                                                    // Because the flag is set first, the repeated click
                                                    // 100 ms later skips the dialog and reaches the
                                                    // activity launch.
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            view.findViewById(R.id.jietu_fenxi).callOnClick();
                                                        }
                                                    },100);
                                                })

                                                .setNegativeButton("取消", null)
                                                .create();

                                        // A dialog built from a non-activity context can only
                                        // appear over other apps with the overlay window type,
                                        // which needs API 26 and the draw-over-apps permission.
                                        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                                        alertDialog.show();

                                        return;
                                    }
                                }
                                    // FLAG_ACTIVITY_NEW_TASK is needed because mContext need not
                                    // be an activity. The bar is hidden and TAG refreshed after 30
                                    // ms, and only after 200 ms is the icon hidden and the
                                    // activity started, so the hide follows the refresh.
                                    Intent intent = new Intent(mContext, ProjectionPermissionActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            EasyFloat.updateFloat(TAG);
                                        }
                                    }, 30);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            EasyFloat.hide(TAG);
                                            mContext.startActivity(intent);
                                        }
                                    }, 200);
                            }
                        });

                        // Sets Loading while the clipboard is read. Only an empty string is
                        // refused; any other content, null included, goes to ClipBoardUtil.backApp
                        // as a float_search request 10 ms later.
                        view.findViewById(R.id.change_search).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                EasyFloat.updateFloat(TAG);
                                EasyFloat.update(TAG);
                                Loading = true;

                                ClipboardServiceHelper.readClipboard(mContext,new ClipboardServiceHelper.ClipboardReadCallback(){
                                    @Override
                                    public void onClipboardReadSuccess(String content) {
                                        Loading = false;
                                        EasyFloat.update2(TAG);
                                        // 处理读取到的剪贴板内容
                                        if(content != null && content.equals("")){
                                            toastX("请先复制Ta说的话");
                                            return ;
                                        }
                                        // 使用 Handler 延迟更新视图
                                        handler2.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Loading = false;
                                                if (content != null &&  content.equals("")){
                                                    toastX("请先复制对方说的话");
                                                    return ;
                                                }
                                                ClipBoardUtil.backApp(mContext,"float_search",0,content);
                                            }
                                        }, 10);
                                    }

                                    @Override
                                    public void onClipboardReadError() {
                                        // A failed read clears Loading and offers the app settings
                                        // page in an overlay dialog.
                                        Loading = false;
                                        EasyFloat.update2(TAG2);
                                        AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                                                .setTitle("开启粘贴板读写权限")
                                                .setMessage("您的权限设置错误，请前往：\n权限管理 → 其他权限 → 读取粘贴板/写入粘贴板 → 勾选始终允许")
                                                .setPositiveButton("立即前往", (dialog, which) -> {
                                                    FloatKeyboard.openAppSetting();
                                                })
                                                .setNegativeButton("取消", null)
                                                .create();
                                        // 设置窗口类型为显示在其他应用的上方
                                        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                                        alertDialog.show();
                                    }
                                });
                            }
                        });
                        // Same flow as change_search, but the content goes back with type
                        // deep_seek.
                        view.findViewById(R.id.deep_seek).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                EasyFloat.updateFloat(TAG);
                                EasyFloat.update(TAG);
                                Loading = true;

                                ClipboardServiceHelper.readClipboard(mContext,new ClipboardServiceHelper.ClipboardReadCallback(){
                                    @Override
                                    public void onClipboardReadSuccess(String content) {
                                        Loading = false;
                                        EasyFloat.update2(TAG);
                                        // 处理读取到的剪贴板内容
                                        if(content != null && content.equals("")){
                                            toastX("请先复制Ta说的话");
                                            return ;
                                        }
                                        // 使用 Handler 延迟更新视图
                                        handler2.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Loading = false;
                                                if (content != null && content.equals("")){
                                                    toastX("请先复制对方说的话");
                                                    return ;
                                                }
                                                ClipBoardUtil.backApp(mContext,"deep_seek",0,content);
                                            }
                                        }, 10);
                                    }

                                    @Override
                                    public void onClipboardReadError() {
                                        Loading = false;
                                        EasyFloat.update2(TAG2);
                                        AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                                                .setTitle("开启粘贴板读写权限")
                                                .setMessage("您的权限设置错误，请前往：\n权限管理 → 其他权限 → 读取粘贴板/写入粘贴板 → 勾选始终允许")
                                                .setPositiveButton("立即前往", (dialog, which) -> {
                                                    FloatKeyboard.openAppSetting();
                                                })
                                                .setNegativeButton("取消", null)
                                                .create();
                                        // 设置窗口类型为显示在其他应用的上方
                                        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                                        alertDialog.show();
                                    }
                                });
                            }
                        });
                        // With useFloatKeyboard the bar starts open; otherwise it keeps the
                        // layout's own visibility.
                        if(useFloatKeyboard){
                            view.findViewById(R.id.change_bar).setVisibility(View.VISIBLE);
                        }
                    }
                })
                .setGravity(Gravity.END, 0, 360)
                .show();

    }

    /**
     * Exceptions from the enabled check are swallowed and the switch goes ahead. The bar and panel
     * are hidden first, the picker opens after 200 ms, and polling starts 500 ms after the call
     * until the receiver or the last poll ends it.
     */
    public  void switchInput( View view){
        try {
            if(!isOpenKeyboard()){
                toastX("您还未启用帮撩输入法哦");
                sendEvent("open_keyboard_setting",0,"请先启用输入法哦");
                openKeyboardSetting();
                ClipBoardUtil.backApp(mContext,"open_keyboard_setting",0,"请先启用输入法哦");
                return ;
            }
        }catch (Exception e){}
        view.findViewById(R.id.change_bar).setVisibility(View.GONE);
        EasyFloat.updateFloat(TAG);
        if(EasyFloat.getFloatView(TAG2) != null){
            EasyFloat.hide(TAG2);
        }
        EasyFloat.update(TAG);
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.showInputMethodPicker();
            }
        }, 200);


        task_handler  = new Handler();
        // 输入法选择框仍处于活动状态时轮询，最多约 10 次
        runnable = new Runnable()
        {
            public void run()
            {
                boolean  isActive = imm.isActive();
                Log.e("showInputMethodPicker","isActive:" +isActive );
                // With run_num starting at 0 the check passes for values 0 through 10, so while
                // isActive stays true the runnable runs at most 12 times at 500 ms steps, the last
                // about 6 s in, before the else branch refreshes TAG and stops.
                if(isActive && run_num <= 10){
                    task_handler.postDelayed(runnable,500);
                    run_num = run_num+1;
                }else{
                   EasyFloat.update2(TAG);
                    task_handler.removeCallbacks(this);
                }
            }
        };
        // Reset before the first post so each picker session gets its full poll budget.
        run_num = 0;
        // Registered on the first call only and reused afterwards; it ends the polling as soon as
        // the system reports an input-method change.
        if (mReceiver == null) {
            mReceiver = new InputMethodChangeReceiver();
            mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED));
        }
        task_handler.postDelayed(runnable,500);
        // Refreshes TAG after 3 s whether or not polling has ended.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EasyFloat.update2(TAG);
            }
        }, 3000);
    }

    /**
     * 登录后rest数据
     * @param Token_
     */
    public  void login(String Token_){
        // Shows the style grid in place of the login row, hides the AI row and the result list,
        // and sizes the scroll area to 122 dp, the height resetView uses when no results or AI
        // text exist.
        Token = Token_;
        loginL.setVisibility(View.GONE);
        gridL.setVisibility(View.VISIBLE);
        aiL.setVisibility(View.GONE);
        recyclerView2.setVisibility(View.GONE);
        updateScroll(122);
    }

    /**
     * Removes the panel window entirely rather than hiding it, reports a login event with code -1
     * and calls ClipBoardUtil.backApp with type login.
     */
    public void toLogin(){
        toastX("请先登录");
        sendEvent("login",-1,"not login");
       EasyFloat.dismiss(TAG2);
        ClipBoardUtil.backApp(mContext,"login",0,"请先启用输入法哦");
    }
    /**
     * 展示大悬浮悬浮框
     * @return
     */
    public  boolean showBig(){
        // Returns true at once; the window work runs 10 ms later on handler, refreshing and
        // showing any existing TAG2 window before showBigModel builds the panel.
        Log.e("showBig","aaa");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EasyFloat.update2(TAG2);
                EasyFloat.show(TAG2);
                showBigModel();
            }

        }, 10);
        return  true;
    }

    /**
     * Posted on handler2 by toastX; dismisses the toast window only if it still exists.
     */
    private Runnable cancelToast = new Runnable() {
        @Override
        public void run() {
            if(EasyFloat.getFloatView(TAG3) !=null){
                EasyFloat.dismiss(TAG3);
            }
        }
    };
    /**
     * 弹出toast
     * @param message
     */
    private void  toastX(String message){
        // Replaces any visible toast: its pending dismissal is removed first so it cannot close
        // the new one.
        if(EasyFloat.getFloatView(TAG3) != null){
            // 取消之前的 toastX
            handler2.removeCallbacks(cancelToast);
            EasyFloat.dismiss(TAG3);
        }
        int screenHeight = FloatKeyboard.getScreenHeight();
      EasyFloat.with(mContext)
              .setAnimator(null)
              .setShowPattern(ShowPattern.ALL_TIME)
              .setTag(TAG3)
              .setMatchParent(true, false)
              .setSidePattern(SidePattern.AUTO_SIDE)
              .setDragEnable(false)
              .setLocation(0,screenHeight/2-100)
              .setLayout(R.layout.toast, view -> {
                  TextView  toastT;
                  toastT = view.findViewById(R.id.toastT);
                  toastT.setText(message);
              }).show();
      // Messages longer than 15 characters stay 3.5 s and others 2 s, so a 16-character message
      // gets the longer delay.
      if(message.length()>15){
          handler2.postDelayed(cancelToast, 3500);
      }else{
          handler2.postDelayed(cancelToast,2000);
      }


    }


    public static int index = 0;

    /**
     * Ignored while Loading is set. The position goes to the static index read by getAi, the grid
     * is redrawn, and a request starts only when editText already holds text.
     */
    @Override
    public void onItemClick(int position) {
        if(Loading){
            return  ;
        }
        index = position;
        adapter.notifyDataSetChanged();
        if (editText.getText().toString().equals("")){
            return ;
        }
        getData();
    }

    /**
     * Copies the tapped result's content and reports a copy event only for ids above 0; an entry
     * without an integer id throws when unboxed and the catch ignores it.
     */
    @Override
    public void onItemClick2(int position) {
        String content =   this.alist2.getJSONObject(position).getString("content");
        copyText(content);
        try {
            int id =   this.alist2.getJSONObject(position).getInteger("id");
            if (id >0) {
                sendEvent("copy",id,content);
            }
        }catch (Exception e){}
    }
    /**
     * Static guard that makes copyText return at once while it is set.
     */
    private  static boolean copyIng  = false;
    private  void copyText(String text){
        if(copyIng){
            return;
        }
        copyIng = true;
        // A null text gets a toast and releases the guard before returning.
        if(text == null){
            Log.e("##","null");
            toastX("复制失败，没有内容可以复制");
            copyIng = false;
            return ;
        }
        // Strips only one leading and one trailing double quote, so a quoted hi becomes hi while
        // quotes inside the text stay.
        String unquotedText  = text.replaceAll("^\"|\"$", "");

        EasyFloat.update(TAG2);
        // The success toast or the settings dialog is shown from the callback, after update2 of
        // TAG2.
        ClipboardServiceHelper.writeClipboard(mContext, unquotedText, new ClipboardServiceHelper.ClipboardWriteCallback() {
            @Override
            public void onClipboardWriteSuccess() {
                // 写入成功的处理逻辑
                EasyFloat.update2(TAG2);
                toastX("复制成功");
            }

            @Override
            public void onClipboardWriteError() {
                // 写入失败的处理逻辑
                EasyFloat.update2(TAG2);
                AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                        .setTitle("开启粘贴板读写权限")
                        .setMessage("您的权限设置错误，请前往：\n权限管理 → 其他权限 → 读取粘贴板/写入粘贴板 → 勾选始终允许")
                        .setPositiveButton("立即前往", (dialog, which) -> {
                            FloatKeyboard.openAppSetting();
                        })
                        .setNegativeButton("取消", null)
                        .create();
                // 设置窗口类型为显示在其他应用的上方
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                alertDialog.show();

            }
        });
        copyIng = false;
        Log.e("##","null   "+text);
    }

    public  CustomAdapter adapter ;
    /**
     * Lays out the styles in a 3-column vertical grid with 10-unit spacing; adapter is redrawn
     * elsewhere whenever index or Loading changes.
     */
    private void initGridView() {
        // 设置 RecyclerView 的 LayoutManager
        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 3,GridLayoutManager.VERTICAL,false));
        // 添加间距
        recyclerView.addItemDecoration(new SpaceItemDecoration(10,10));
        // 设置 Adapter
         adapter = new CustomAdapter(mContext, alist,this);
        recyclerView.setAdapter(adapter);

    }
    private  CustomAdapter2 adapter2 ;
    /**
     * Vertical list over alist2; showList later swaps in a new CustomAdapter2 rather than updating
     * this one.
     */
    private void initListView() {
        LinearLayoutManager linearLayoutManager =new   LinearLayoutManager(mContext,LinearLayoutManager.VERTICAL,false);
        recyclerView2.setLayoutManager(linearLayoutManager);
        recyclerView2.setVisibility(View.VISIBLE);
        adapter2 = new CustomAdapter2(this.alist2,this );
        recyclerView2.setAdapter(adapter2);

    }
    /**
     * Logged out: login row only, 158 dp. Logged in with enableAi: grid shown, AI row only when
     * aiT has text. Without AI: grid hidden, scroll area shown only when editText has text. Height
     * is 158 dp when results exist or aiT has text, otherwise the list is hidden and it is 122 dp.
     * lineCount returns to 0 so showAi can grow the area again.
     */
    private   void  resetView(){
        lineCount = 0;
        if(Token == null || Token.equals("")){
            this.scrollView.setVisibility(View.VISIBLE);
            this.loginL.setVisibility(View.VISIBLE);
            this.gridL.setVisibility(View.GONE);
            this.aiL.setVisibility(View.GONE);
            this.recyclerView2.setVisibility(View.GONE);
            updateScroll(158);
            return ;
        }
        this.loginL.setVisibility(View.GONE);



        if(enableAi){
            if (this.aiT.getText().toString().equals("")){
                this.aiL.setVisibility(View.GONE);
            }else {
                this.aiL.setVisibility(View.VISIBLE);
            }
            this.gridL.setVisibility(View.VISIBLE);
            this.scrollView.setVisibility(View.VISIBLE);
        }else{
            if ( this.editText.getText().toString().equals("")){
                this.scrollView.setVisibility(View.GONE);
            }else{
                this.scrollView.setVisibility(View.VISIBLE);
            }
            this.gridL.setVisibility(View.GONE);
        }

        if(this.alist2 == null || this.alist2.isEmpty() ){
            if ( !this.aiT.getText().toString().equals("")){
                updateScroll(158);
            }else {
                this.recyclerView2.setVisibility(View.GONE);
                updateScroll(122);
            }

        }else{
            updateScroll(158);
        }
    }

    /**
     * 重新获取数据
     */
    private  void  getData(){

        // Does nothing while a request is running or editText is empty.
        if(Loading){
            return;
        }
        if ( this.editText.getText().toString().equals("")){
            return ;
        }
        // The search list is fetched only when none is held, so tapping another style keeps the
        // current list and only asks the AI again.
        if(this.alist2 == null || this.alist2.isEmpty() ){
          new Thread(new Runnable() {
              @Override
              public void run() {
                  getList();
              }
          }).start();

        }
        // showAi acts only while Loading is true, and Loading is false at this point, so the
        // visible placeholder comes from the showAi call getAi makes after setting Loading; aiL
        // itself is shown directly here.
        if(enableAi) {
            aiL.setVisibility(View.VISIBLE);
            showAi("正在思考中");
            Loading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getAi();
                }
            }).start();
        }
    }
    /**
     * 显示返回列表信息
     * @param result
     */
    private  void showList(String result){
        // Runs on the main thread via handler. Code -100 logs out, resets the view and calls
        // backApp with login; code 0 shows the list; other codes are reported as a search event,
        // with a toast for -1 and an openvip backApp for -10 or -11. Any parse failure, a null
        // JSON object included, ends in the generic toast.
        try {
            JSONObject data2 = null;
            data2 = JSON.parseObject(result);
            int code = data2.getInteger("code");
            if (code == -100){
                    Token = "";
                    resetView();
                    toastX("请重新登录");
                ClipBoardUtil.backApp(mContext,"login",0,"请重新登录");
                return ;
            }
            if(data2 != null && code == 0){
                resetView();
                this.recyclerView2.setVisibility(View.VISIBLE);
                  alist2 = data2.getJSONArray("data");
                Log.e("###showList ",alist2.size()+" ");
               adapter2 = new CustomAdapter2(this.alist2,this );
               recyclerView2.setAdapter(adapter2);
                // resetView ran before alist2 was replaced, so it chose 122 or 158 dp from the old
                // state; adding 50 gives, for example, 172 dp when neither a list nor AI text was
                // shown before.
                updateScroll(50+this.scrollheight);
            }else{
                sendEvent("search",code,data2.getString("data"));
                if (code == -1){
                    toastX("发生错误了");
                }
                if(code ==-10 || code ==-11){
                    ClipBoardUtil.backApp(mContext,"openvip",0,"请升级会员");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            toastX("出现点问题，请稍后再试吧");
        }
    }

    /**
     * Returns at once unless Loading is set, otherwise posts to the main thread after 20 ms, which
     * lets getAi call it from its worker thread. The scroll area grows to 242 + 16 dp per line
     * only when the line count rises, so 3 lines give 290 dp, and it never shrinks before
     * resetView.
     */
    private  void  showAi(String ai_t){
        if(!Loading){
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                aiL.setVisibility(View.VISIBLE);
                aiT.setText(ai_t);
                int currentLineCount  = aiT.getLineCount();
                if(currentLineCount > lineCount){
                    lineCount = currentLineCount;
                    Log.e("###lineCount ",lineCount+"");
                    int h = 242+16*lineCount;
                    updateScroll(h);
                }
                 adapter.notifyDataSetChanged();
            }

        }, 20);
    }

    /**
     * Records h in scrollheight at once but applies the layout params 30 ms later on handler: full
     * width, h dp tall, 12 dp top margin.
     */
    private void updateScroll(int h){
        Log.e("#####  updateScroll ",h+" ");
        scrollheight = h;
        LinearLayout.LayoutParams  params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) dip2px(mContext,h));
        params.topMargin = (int) dip2px(mContext,12);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.setLayoutParams(params);
            }

        }, 30);
    }

    /**
     * Fixed 128 dp height with the same 12 dp margin, applied immediately rather than posted.
     */
    private  void noLogin(){
        LinearLayout.LayoutParams  params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) dip2px(mContext,128));
        params.topMargin = (int) dip2px(mContext,12);
        scrollView.setLayoutParams(params);
    }
    /**
     * Sizes the result list to 68 dp per entry, so five entries give 340 dp.
     */
    private  void updateList(){
        LinearLayout.LayoutParams  params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) dip2px(mContext,68*this.alist2.size()));
        recyclerView2.setLayoutParams(params);
    }
    /**
     * 单位转换,dp换成px
     * @param context
     * @param dipValue
     * @return
     */
    public static float dip2px(Context context, float dipValue) {
        // Multiplies by the display density and adds 0.5 so the callers' int cast rounds to
        // nearest: 122 dp at density 2.75 gives 335.5 + 0.5 = 336 px.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dipValue * metrics.density + 0.5f;
    }


    /**
     * Returns the 32-character lowercase hex MD5 of the text's bytes in the platform default
     * charset, or an empty string if hashing fails; %02x keeps leading zeros, so the byte 0x0a
     * gives 0a.
     */
    public String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 上报日志
     * @param content
     */
    public void sendEvent(String type,int code,String content){
        // Without a callback nothing is sent and the grid is not redrawn either. Otherwise the
        // event carries code, type and msg, goes out with keepAlive so the callback stays usable
        // for later events, and the grid is redrawn 10 ms later.
        if (Callback == null){
          return ;
        }
        JSONObject event = new JSONObject();
        event.put("code", code);
        event.put("type", type);
        event.put("msg", content);
        detailData(Callback,true, event);

        if(this.adapter != null){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            }, 10);
        }
    }
/**
 * 发送获取候选词列表 post请求
 */
public void getList() {

    // Runs on a worker thread started by getData. Posts keyword and gender as a URL-encoded form
    // to search_url with the token, time, key and app headers, joins the response lines with
    // newlines and hands the text to showList on handler; failures are printed and leave nothing
    // to post.
    String token = this.Token;
    String encodedString  =  editText.getText().toString();
    try {
        encodedString  = URLEncoder.encode(encodedString, "UTF-8");
    } catch (UnsupportedEncodingException e) {
        throw new RuntimeException(e);
    }

    String params = "keyword="+ encodedString +"&gender="+gender;
    Log.e("Requst",this.search_url);
    String finalString = "";
    try {
        // 创建HttpURLConnection对象
        URL url = new URL(this.search_url);
        HttpURLConnection connection ;

        // 判断请求协议是HTTP还是HTTPS
        if (url.getProtocol().toLowerCase().equals("https")) {
            connection = (HttpsURLConnection) url.openConnection();
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }

        connection.setRequestMethod("POST");

        try {
            // 设置请求头
            String time = String.valueOf(System.currentTimeMillis()/1000);
            // The key header is md5 of the seconds value followed by salt, the same pair getAi
            // sends.
            String key =  md5(time+salt);
            connection.setRequestProperty("token",token);
            connection.setRequestProperty("time",time);
            connection.setRequestProperty("key",key);
            connection.setRequestProperty("app","float");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            // 发送请求参数
            connection.setDoOutput(true);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(params.getBytes("UTF-8"));
            outputStream.close();

            // 读取响应内容
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line).append("\n");
            }
            reader.close();
            finalString = response.toString();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            connection.disconnect();
        }
    } catch (Exception e) {
        e.printStackTrace();
    }

    Log.e("final",finalString);
    if (finalString !="") {
        String finalString1 = finalString;
        handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showList(finalString1);
                    }
                }, 10);
    }

}
    /**
     * Static flag shared by every path: readPaste and the two clipboard bar buttons set it during
     * a clipboard read, getAi sets it while streaming, and onItemClick, getData and readPaste
     * refuse to start while it is set; clearing it also cancels a running stream.
     */
    public static boolean Loading =  false;
    /**
     * 获取AI信息
     */
    public  void getAi(){
        // Runs on a worker thread from getData. Posts prompt, style title, gender, style_id and
        // custom_id to ai_url, then reads the reply one character at a time and pushes the growing
        // text through showAi, so the panel updates as the reply streams in.
        String answer ="";
        int codeV = 0;
        HttpURLConnection connection = null;

        try {
            String token = this.Token;
            String prompt  =  editText.getText().toString();
            // index is the static grid position set by onItemClick, so the style follows the last
            // tapped entry.
            String style = this.alist.getJSONObject(index).getString("title");

            String encodedPrompt = URLEncoder.encode(prompt, "UTF-8");
            String encodedStyle = URLEncoder.encode(style, "UTF-8");

            int style_id = this.alist.getJSONObject(index).getInteger("style_id");
            int custom_id = this.alist.getJSONObject(index).getInteger("custom_id");

            // Both free-text fields are URL-encoded; gender and the two ids are integers and go in
            // as they are.
            String body ="prompt=" + encodedPrompt +"&style="+encodedStyle + "&gender=" + gender + "&style_id="+style_id+"&custom_id=" + custom_id;

            // The prompt is the pasted clipboard text, so it stays out of the log.
            Log.i("params", body.substring(body.indexOf("&style=")));
         //创建URL对象
            System.out.println("Requst: " + this.ai_url);
           URL url = new URL(this.ai_url);
           Loading = true;

              showAi("正在思考中...");
            //创建HttpsURLCConnection对象(安全连接)
           if (url.getProtocol().toLowerCase().equals("https")) {
               connection = (HttpsURLConnection) url.openConnection();
           } else {
               connection = (HttpURLConnection)url.openConnection();
           }

            String time = String.valueOf(System.currentTimeMillis()/1000);
            String key =  md5(time+salt);
            connection.setRequestProperty("token",token);
            connection.setRequestProperty("time",time);
            connection.setRequestProperty("key",key);
            connection.setRequestProperty("app","float");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
           //设置请求方法POST
           connection.setRequestMethod("POST");
           //设置连接超时时间
           connection.setConnectTimeout(5000);
           //设置读取超时时间
           connection.setReadTimeout(60000);
           //允许对外写入信息
           connection.setDoOutput(true);
           OutputStream os = connection.getOutputStream();//获取连接对象的输出流
           os.write(body.getBytes(StandardCharsets.UTF_8));//输出数据
           os.flush();
           os.close();//关闭输出流 释放流所占用的系统资源
           //获取服务器返回的状态码
           int statusCode =  connection.getResponseCode();

            // The status is kept before getInputStream, which throws for error statuses; a 500
            // then lands in the catch with codeV already 500, so the event below carries 500 and
            // the answer read so far.
            codeV = statusCode;
           //获取响应流对象
            BufferedReader reader  = new BufferedReader(new InputStreamReader(connection.getInputStream()));
           //逐字符读取响应并实时显示
           int ch;
           // Each character posts another showAi; when Loading is cleared mid-stream the method
           // returns without sending any event, and the finally block still disconnects.
           while ((ch = reader.read()) != -1) {
                answer = answer+(char)ch;
               Log.i("content:", answer);
                 if(!Loading){
                     // 已取消，中断流式读取
                     connection.disconnect();
                     return;
                 }
                 showAi(answer);
            }
            Log.e("#####",answer+"");
             reader.close();
            // Each matching marker posts its own showAi with the full answer plus that marker, in
            // this order, so when several match the last one posted is what aiT ends up showing;
            // the aiT click handler reacts to these markers.
            if(answer.indexOf("充值次数包")>=0){
                        showAi(answer+"【点击充值恋爱导师次数包】");
            }
            if(answer.indexOf("开通VIP")>=0){
                        showAi(answer+"【点击开通VIP会员】");
            }
            if(answer.indexOf("永久VIP")>=0){
                        showAi(answer+"【点击升级VIP会员】");
            }
            System.out.println("Response Code: " + statusCode);
            System.out.println("Response Text: " + answer);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("22","sss");
            showAi("网络异常，请稍后再试");

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Any status other than 200, including 0 when no response code was read, is reported with
        // the answer so far; 200 reports done.
        if(codeV != HttpURLConnection.HTTP_OK){
            sendEvent("ai",codeV, answer);
        }
        if(codeV == HttpURLConnection.HTTP_OK){
            sendEvent("ai",0, "done");
        }
        // If still set, Loading is cleared on the main thread 10 ms later and the grid is redrawn.
        if(Loading){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Loading = false;
                    adapter.notifyDataSetChanged();
                }
            }, 10);
        }


    }


    /**
     * 将数据回调给JS
     * @param callback
     */
    public static void detailData(JSCallback callback,boolean keepAlive,JSONObject object) {
        // invokeAndKeepAlive leaves the JS callback usable for further calls, while invoke is
        // meant for a single reply; a null callback is logged and skipped.
        if (callback == null) {
            Log.e("#####","error: callback is null ");
            return;
        }
        Log.e("#####",object.toJSONString()+" ");
        // 调用JS回调
        if (keepAlive){
            callback.invokeAndKeepAlive(object);
        }else{
            callback.invoke(object);
        }
    }

         /**
          * Refuses with a toast while Loading is set and sends logged-out users to toLogin.
          * Loading stays set until the clipboard callback returns.
          */
         public void readPaste(int from){
             if(Loading){
                 toastX("请稍后..");
                 return ;
             }
             if(Token == null || Token.equals("")){
                 toLogin();
                 return ;
             }
             EasyFloat.update(TAG2);
             Loading = true;

             ClipboardServiceHelper.readClipboard(mContext,new ClipboardServiceHelper.ClipboardReadCallback(){
                 @Override
                 public void onClipboardReadSuccess(String content) {
                     Loading = false;
                     EasyFloat.update2(TAG2);
                     // 处理读取到的剪贴板内容
                     if(content != null && content.equals("")){
                         toastX("请先复制Ta说的话，再点击粘贴");
                         return ;
                     }
                     // 使用 Handler 延迟更新视图
                     handler2.postDelayed(new Runnable() {
                         @Override
                         public void run() {
                             Loading = false;
                             if (content != null && content.equals("")){
                                 toastX("请先复制Ta说的话，再点击粘贴");
                                 return ;
                             }
                             // from 2 swaps the placeholder row for the editor row; any other
                             // value empties alist2 so getData fetches the list again. Both then
                             // run getData with the pasted text.
                             if(from == 2){
                                 editL.setVisibility(View.GONE);
                                 editL2.setVisibility(View.VISIBLE);
                                 editText.setText(content);
                                 getData();
                             }else{
                                 alist2 = new JSONArray();
                                 editText.setText(content);
                                 getData();

                             }
                         }
                     }, 10);
                 }

                 @Override
                 public void onClipboardReadError() {
                     Loading = false;
                     EasyFloat.update2(TAG2);
                     // Uses the overlay window type for the same reason as the other clipboard
                     // dialogs.
                     AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                             .setTitle("开启粘贴板读写权限")
                             .setMessage("您的权限设置错误，请前往：\n权限管理 → 其他权限 → 读取粘贴板/写入粘贴板 → 勾选始终允许")
                             .setPositiveButton("立即前往", (dialog, which) -> {
                                 FloatKeyboard.openAppSetting();
                             })
                             .setNegativeButton("取消", null)
                             .create();
                     // 设置窗口类型为显示在其他应用的上方
                           alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                     alertDialog.show();
                 }
             });

                }
            /**
             * Opens this package's application details page; the new-task flag is required because
             * the static context need not be an activity.
             */
            public static  void  openAppSetting(){
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
    /**
     * Stops the picker polling once the input method actually changes. switchInput registers it.
     */
    public class InputMethodChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("action",action);
            // Stops the polling runnable on the current task_handler and resets the counter once
            // the input method has changed.
            if (action.equals(Intent.ACTION_INPUT_METHOD_CHANGED)) {
                EasyFloat.update2(TAG);
                task_handler.removeCallbacks(runnable);
                run_num = 0;
                // 在这里处理输入法切换后的逻辑
            }
        }
    }

    public void openKeyboardSetting(){
        Intent intent = new Intent();
        // Opens the system list where input methods are enabled; switchInput calls it when this
        // app's input method is not enabled yet.
        intent.setAction(Settings.ACTION_INPUT_METHOD_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 必须添加这个标志
        mContext.startActivity(intent);
    }

    public void clearPaste(){
         // A false result and an exception are handled the same way: a toast and the app settings
         // page.
         try {
             if(!ClipBoardUtil.clear(mContext)){
                 toastX("写入粘贴版失败，检查权限是否始终允许写入粘贴板！");
                 openAppSetting();
             }
         }catch (Exception e){
             toastX("写入粘贴版失败，检查权限是否始终允许写入粘贴板！");
             openAppSetting();
             e.printStackTrace();
         }

    }
//关闭
    public void close(){
        // Removes both windows and clears index and Loading; instance becomes null so the next
        // getInstance builds a new object and stores its context, while the static mContext and
        // Callback keep their values until then.
        EasyFloat.dismiss(TAG2);
        EasyFloat.dismiss(TAG);
        index = 0;
        Loading = false;
        instance = null;
    }
}
