/*
 * Runs a keyboard panel as an InputMethodService. It reads a JSON config from the
 * SharedPreferences file "data": "value" drives the style pager and the prologue list, "ai_huashu"
 * feeds the phrase lists and "member_config" the plan rows. onCreateInputView builds the panel and
 * stores it in mainView last; onStartInputView later rereads the config and rebuilds parts when
 * its "time" changes. A three-way slider tracked by the static optionIndex switches between two
 * style modes and the phrase mode. Prologue pages come from a worker thread through a Handler, and
 * all text reaches the host editor through getCurrentInputConnection.
 */
package com.privalix.inputmethod;

import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class MyInputMethodService extends InputMethodService {
    /**
     * Stays null until initHuashu finds phrase data; the left mode's listener treats null as
     * "phrases never loaded" and reloads them.
     */
    private HuashuAdapter huashuAdapter;
    /**
     * Null while no phrase data exists, so each mode listener checks it before toggling the phrase
     * views.
     */
    private ViewPager huaShuPageView;
    private ViewPager styleViewPager;
    private ListView categoryListView;
    private ListView conListView;
    /**
     * Parsed config shared by most methods: token, salt, prologue_url, love_value, time and
     * prologue_cate are all read from it. It is replaced on each onStartInputView.
     */
    private JSONObject initData;
    /**
     * Application context set at the start of onCreateInputView; FloatKeyboard, LoadHuashu and
     * ClipBoardUtil receive it.
     */
    public static Context mContext;
    private RecyclerView huaShuTypeView;
    /**
     * Built around the static list below; static fields are initialised before any instance field,
     * so the list already exists here.
     */
    private HuaShuTypeButtonAdapter huashuTypeAdapter = new HuaShuTypeButtonAdapter(huashuTypeDataList);
    /**
     * Static, so phrase type buttons filled once from "ai_huashu" outlive the view and the service
     * instance; initHuashuType refills it only while it is empty.
     */
    public static List<HuaShuTypeButtonData> huashuTypeDataList = new ArrayList<>();
    /**
     * Static pool of every phrase item; a type button filters it, and an empty pool makes
     * onCreateInputView and onStartInputView ask LoadHuashu to load it.
     */
    public static JSONArray huashuList = new JSONArray();
    public  View mainView;
    private int huaShuTypePosition = 0;
    /**
     * Config "time" seen at the last build; 0 means no build has recorded one yet, and then
     * onStartInputView never rebuilds on its own.
     */
    private int init_time=0;
    private MyAdapter myAdapter;
    /**
     * Page number for the next prologue request, starting at 1; refresh and category changes reset
     * it, loadMoreData raises it.
     */
    private int conIndex = 1;
    /**
     * Prologue items shown in conListView; loadPrologue replaces it on page 1 and appends later
     * pages.
     */
    private JSONArray conDatas = new JSONArray();
    private ConAdapter conAdapter;
    /**
     * Selected prologue category; loadPrologue drops a response whose type no longer matches it.
     */
    private int mtype_id;
    private ConstraintLayout defaultView;
    private ConstraintLayout hiView;
    private ConstraintLayout huashuView;
    private View memberView;
    private Button copyTextBtn;
    private View cateSelectView;
    // 声明选项索引变量
    public static int optionIndex = 0;

    /**
     * At most three plans, because initMemberView keeps only list indices 0, 1 and 2.
     */
    private ArrayList<Membership> memberships;
    private int run_num=0;
    /**
     * Created with the service on the main thread; it runs the repeating heart animation and the
     * delayed first indicator update.
     */
    Handler handler2 = new Handler();

    private SwipeRefreshLayout refreshLayout;
    /**
     * The current heart animation loop, kept so the next onCreateInputView can cancel it before
     * starting its own.
     */
    private Runnable runnable;
    private FloatKeyboard floatKeyboard = null;

    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        // Runs at each start of input, after onCreateInputView has built the panel at least once,
        // so the config is reread here to pick up changes.
        Log.e("onStartInputView","onStartInputView");
        // 获取存储的值，第一个参数是存储时设定的文件名称，第二个参数是指定访问模式
        SharedPreferences sharedPreferences = getSharedPreferences("data", Context.MODE_PRIVATE);
        String value = sharedPreferences.getString("value", null);

        initData = JSONObject.parseObject(value);

        // myAdapter is set by initStyle, so a non-null value means the panel exists and can be
        // rebuilt.
        if(myAdapter != null){
            //更新时间不同了，意味着后台应用更新了数据，需要重新加载初始化页面数据
            if( initData.getIntValue("time") != init_time && init_time > 0 ) {
                initStyle(mainView);
                initHi(mainView);
                init_time=initData.getIntValue("time");
            }
            // The static pool is still empty, so LoadHuashu is asked again with the current config
            // and the type button adapter.
            if(huashuList.size() == 0  ){
                Context context = getApplicationContext();
                LoadHuashu loadHuashu = new LoadHuashu();
                loadHuashu.loadData(context,initData,huashuTypeAdapter);
            }
        }

        //悬浮球
        floatKeyboard = FloatKeyboard.getInstance(mContext, null);
        // The ball is fetched and initialised on every start of input, not only when the panel is
        // created.
        floatKeyboard.init();

        // Needs mainView, which onCreateInputView has set by now; initMemberView also returns
        // early once memberView is assigned, so the plan rows are built once per instance.
        if(memberView==null){
            initMemberView(mainView);
        }


    }
    /**
     * Shows the floating ball 100 ms later on a Handler bound to the calling thread, giving the
     * new panel time to appear first.
     */
    public  void showFloat(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                floatKeyboard.show();
            }
        }, 100);
    }



    @Override
    public View onCreateInputView() {
        // Set before anything else because LoadHuashu and FloatKeyboard below are handed this
        // context.
        mContext = getApplicationContext();
        View view = getLayoutInflater().inflate(R.layout.keyboard_global,null);
        defaultView = view.findViewById(R.id.defaultView);
        // 获取SharedPreferences对象
        SharedPreferences sharedPreferences = getSharedPreferences("data", Context.MODE_PRIVATE);
        // 使用getString()方法获取值，第二个参数为默认值，如果不存在该值，返回默认值
        String value = sharedPreferences.getString("value", null);

        initData = JSONObject.parseObject(value);
        // Phrase loading starts only while the static pool is empty, so a second panel reuses the
        // loaded items.
        if(huashuList.size() == 0  ) {
            LoadHuashu loadHuashu = new LoadHuashu();
            loadHuashu.loadData(mContext, initData, huashuTypeAdapter);
        }
        // Recorded so onStartInputView can tell when the stored config has changed.
        init_time=initData.getIntValue("time");
        // A missing love_value or view only skips the percentage and the animation; the rest of
        // the panel is still built.
        try{
            int love_value = initData.getIntValue("love_value");
            TextView textView =  view.findViewById(R.id.love_text);
            textView.setText(love_value+"%");
            FrameLayout frameLayout = view.findViewById(R.id.love);
            // Reposts itself, replaying the scale animation every 10 seconds; a new input view
            // replaces the previous view's runnable.
            handler2.removeCallbacks(runnable);
            handler2.post(runnable = new Runnable(){
                @Override
                public void run() {
                    // 01.准备动画
                    Animation animation= AnimationUtils.loadAnimation(getApplicationContext(),R.anim.scale_animation);
                    // 02.给控件加载补间动画
                    frameLayout.startAnimation(animation);
                    // Reposting itself keeps the heart pulsing every 10 seconds until
                    // removeCallbacks cancels it on the next panel.
                    handler2.postDelayed(this,10000);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

        //删除键：短按删一个字，长按连续删除
        ImageButton buttonBack = view.findViewById(R.id.back);
        // Press starts a 200 ms timer. Releasing earlier deletes once on release; holding longer
        // deletes at 200 ms and then every 100 ms, so a 500 ms hold removes about four characters.
        buttonBack.setOnTouchListener(new View.OnTouchListener() {
            private boolean mIsLongClick = false;
            private boolean mIsDeleting = false;
            private Handler mHandler;
            private View touchedView = null;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchedView = v;
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    // A new Handler per press, bound to the UI thread, so the repeat runnable also
                    // runs there.
                    mHandler = new Handler();
                    mHandler.postDelayed(mLongClickRunnable, 200);
                    mIsDeleting = true;
                    // Press feedback: the key dims to half opacity and is restored after 100 ms.
                    v.setAlpha(0.5f);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1);
                        }
                    }, 100);
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {
                    // The pending repeat is removed in both cases, but only a short press deletes
                    // here, so a long press does not lose an extra character on release.
                    if (mIsLongClick) {
                        mHandler.removeCallbacks(mLongClickRunnable);
                    } else {
                        mHandler.removeCallbacks(mLongClickRunnable);
                        deleteCharacter(touchedView);
                    }
                    mIsLongClick = false;
                    mIsDeleting = false;
                    return true;
                }
                // Other actions, such as moves, are not consumed and leave the flags as they are.
                return false;
            }

            private Runnable mLongClickRunnable = new Runnable() {
                @Override
                public void run() {
                    mIsLongClick = true;
                    // mIsDeleting is cleared on release, which ends the repeat chain at its next
                    // run.
                    if (mIsDeleting) {
                        deleteCharacter(touchedView);
                        mHandler.postDelayed(this, 100);
                    } else {
                        mHandler.removeCallbacks(mLongClickRunnable);
                    }
                }
            };

            private void deleteCharacter(View view) {
                backClick(view);
            }
        });

        // Shows the pasted text in the two style modes; copyClick writes into it and the mode
        // listeners reset it.
        copyTextBtn = view.findViewById(R.id.copyText);

        final View slider = view.findViewById(R.id.slider);
        final TextView optionLeft = view.findViewById(R.id.optionLeft);
        final TextView optionCenter = view.findViewById(R.id.optionCenter);
        final TextView optionRight = view.findViewById(R.id.optionRight);
        // A new view starts in the left mode.
        optionIndex = 0;


        // Left mode: the slider moves to the first slot and the copy button asks for the other
        // person's message. Tapping the active mode does nothing.
        optionLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // 处理左侧选项点击事件
                if (optionIndex != 0) {
                    // 执行滑块移动动画
                    ObjectAnimator animator = ObjectAnimator.ofFloat(slider, "translationX", 0);
                    animator.setDuration(300); // 设置动画持续时间
                    animator.start();
                    optionIndex = 0;
                    optionLeft.setTextColor(getResources().getColor(android.R.color.white));
                    optionCenter.setTextColor(getResources().getColor(android.R.color.black));
                    optionRight.setTextColor(getResources().getColor(android.R.color.black));
                    copyTextBtn.setText("粘贴TA说的话，帮你回");
                    // Clears the text handed to the style adapter, so text pasted in another mode
                    // is not reused.
                    myAdapter.setNeedAiText("");

                    // 创建一个GradientDrawable对象
                    GradientDrawable drawable = new GradientDrawable();
                    int colorValue = Color.parseColor("#ffffff"); // 替换为你想要设置的颜色值
                    drawable.setColor(colorValue);
                    // Corner radius of 6 dp in pixels; at density 3 that is 18 px.
                    float density = getResources().getDisplayMetrics().density;
                    float radiusInPixels = density * 6;
                    drawable.setCornerRadius(radiusInPixels);
                    copyTextBtn.setBackground(drawable);

                    int textColor = Color.parseColor("#000000");
                    copyTextBtn.setTextColor(textColor);

                    // 设置动画效果
                    copyTextBtn.animate()
                            .alpha(0f) // 透明度变为0
                            .scaleX(0.5f) // 缩放比例变为0.5
                            .scaleY(0.5f) // 缩放比例变为0.5
                            .setDuration(200) // 动画时长为200毫秒
                            .withEndAction(new Runnable() { // 动画结束后执行的操作
                                @Override
                                public void run() {
                                    copyTextBtn.animate()
                                            .alpha(1f) // 透明度恢复为1
                                            .scaleX(1f) // 缩放比例恢复为1
                                            .scaleY(1f) // 缩放比例恢复为1
                                            .setDuration(200) // 动画时长为200毫秒
                                            .start(); // 开始动画
                                }
                            })
                            .start(); // 开始动画

                    //没加载加载列表
                    if(huashuTypeDataList.size() == 0 || huashuAdapter == null ) {
                        Context context = getApplicationContext();
                        LoadHuashu loadHuashu = new LoadHuashu();
                        loadHuashu.loadData(context, initData, huashuTypeAdapter);
                        initHuashuType(mainView);
                        try {
                            // Clearing first makes initHuashuType refill the static type list from
                            // "ai_huashu" instead of keeping the old entries.
                            huashuTypeDataList.clear();
                            initHuashuType(view);
                            initHuashu(view,null);
                        }catch (Exception e){
                        }
                    }


                    //话术按钮隐藏
                    if(huaShuPageView != null){
                        huaShuPageView.setVisibility(View.GONE);
                        huaShuTypeView.setVisibility(View.GONE);
                        view.findViewById(R.id.huashuDel).setVisibility(View.GONE);
                        view.findViewById(R.id.huashuClear).setVisibility(View.GONE);
                        view.findViewById(R.id.huashuSend).setVisibility(View.GONE);
                    }
                    //风格按钮显示
                    mainView.findViewById(R.id.indicatorLayout).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.back).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.send).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.clear).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.copy).setVisibility(View.VISIBLE);
                    copyTextBtn.setVisibility(View.VISIBLE);
                    styleViewPager.setVisibility(View.VISIBLE);
                }
            }
        });

        // Center mode: same layout as the left mode, but the copy button asks for the user's own
        // text and uses a tinted background.
        optionCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // 处理中间选项点击事件
                if (optionIndex != 1) {
                    // 执行滑块移动动画
                    ObjectAnimator animator = ObjectAnimator.ofFloat(slider, "translationX", slider.getWidth()+6);
                    animator.setDuration(300); // 设置动画持续时间
                    animator.start();
                    optionIndex = 1;
                    optionLeft.setTextColor(getResources().getColor(android.R.color.black));
                    optionRight.setTextColor(getResources().getColor(android.R.color.black));
                    optionCenter.setTextColor(getResources().getColor(android.R.color.white));
                    copyTextBtn.setText("粘贴你想说的话，帮你润色");
                    myAdapter.setNeedAiText("");
                    // 创建一个GradientDrawable对象
                    GradientDrawable drawable = new GradientDrawable();
                    // Light background with coloured text sets the center mode's button apart from
                    // the left mode's white and black.
                    int colorValue = Color.parseColor("#f8f9ff"); // 替换为你想要设置的颜色值
                    drawable.setColor(colorValue);
                    float density = getResources().getDisplayMetrics().density;
                    float radiusInPixels = density * 6;
                    drawable.setCornerRadius(radiusInPixels);
                    copyTextBtn.setBackground(drawable);

                    int textColor = Color.parseColor("#767ced");
                    copyTextBtn.setTextColor(textColor);
                    // 设置动画效果
                    copyTextBtn.animate()
                            .alpha(0f) // 透明度变为0
                            .scaleX(0.5f) // 缩放比例变为0.5
                            .scaleY(0.5f) // 缩放比例变为0.5
                            .setDuration(200) // 动画时长为200毫秒
                            .withEndAction(new Runnable() { // 动画结束后执行的操作
                                @Override
                                public void run() {
                                    copyTextBtn.animate()
                                            .alpha(1f) // 透明度恢复为1
                                            .scaleX(1f) // 缩放比例恢复为1
                                            .scaleY(1f) // 缩放比例恢复为1
                                            .setDuration(200) // 动画时长为200毫秒
                                            .start(); // 开始动画
                                }
                            })
                            .start(); // 开始动画

                    //话术按钮隐藏
                    if(huaShuPageView != null){
                        huaShuPageView.setVisibility(View.GONE);
                        huaShuTypeView.setVisibility(View.GONE);
                        view.findViewById(R.id.huashuDel).setVisibility(View.GONE);
                        view.findViewById(R.id.huashuClear).setVisibility(View.GONE);
                        view.findViewById(R.id.huashuSend).setVisibility(View.GONE);
                    }
                    //风格按钮显示
                    mainView.findViewById(R.id.indicatorLayout).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.back).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.send).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.clear).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.copy).setVisibility(View.VISIBLE);
                    copyTextBtn.setVisibility(View.VISIBLE);
                    styleViewPager.setVisibility(View.VISIBLE);
                }

            }
        });

        // Right mode: hides every style control and shows the phrase types, pager and keys if they
        // exist.
        optionRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // 处理右侧选项点击事件
                if (optionIndex != 2) {
                    // 执行滑块移动动画
                    ObjectAnimator animator = ObjectAnimator.ofFloat(slider, "translationX", slider.getWidth()+123);
                    animator.setDuration(300); // 设置动画持续时间
                    animator.start();
                    optionIndex = 2;
                    optionLeft.setTextColor(getResources().getColor(android.R.color.black));
                    optionCenter.setTextColor(getResources().getColor(android.R.color.black));
                    optionRight.setTextColor(getResources().getColor(android.R.color.white));

                    //话术按钮显示
                    if(huaShuPageView != null){
                        huaShuPageView.setVisibility(View.VISIBLE);
                        huaShuTypeView.setVisibility(View.VISIBLE);
                        view.findViewById(R.id.huashuDel).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.huashuClear).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.huashuSend).setVisibility(View.VISIBLE);
                    }
                    //风格按钮隐藏
                    mainView.findViewById(R.id.indicatorLayout).setVisibility(View.GONE);
                    view.findViewById(R.id.back).setVisibility(View.GONE);
                    view.findViewById(R.id.send).setVisibility(View.GONE);
                    view.findViewById(R.id.clear).setVisibility(View.GONE);
                    view.findViewById(R.id.copy).setVisibility(View.GONE);
                    copyTextBtn.setVisibility(View.GONE);
                    styleViewPager.setVisibility(View.GONE);
                    // Raises the phrase keys above their siblings so they are drawn on top of the
                    // views that share their space.
                    mainView.findViewById(R.id.huashuClear).bringToFront();
                    mainView.findViewById(R.id.huashuSend).bringToFront();
                    mainView.findViewById(R.id.huashuDel).bringToFront();
                }
            }
        });
        // Built in this order while mainView is still the previous panel or null; these calls use
        // the view passed in, and the listeners that read mainView run only after it is set below.
        initStyle(view);
        initHi(view);
        initHuashuType(view);
        initHuashu(view,null);
        // From here on, the mode listeners, indicators and phrase callbacks find their views
        // through this field.
        mainView = view;
        mainView.requestLayout();
        //悬浮球
        floatKeyboard = FloatKeyboard.getInstance(mContext, null);
        floatKeyboard.init();
        showFloat();

        return view;
    }


    /**
     * Wires the prologue panel: a category list, a content list with pull to refresh and load more
     * at the bottom, and a first load of the first category one second later.
     */
    public void initHi(View view) {
        hiView = view.findViewById(R.id.hiView);
        categoryListView = view.findViewById(R.id.categoryListView);
        conListView = view.findViewById(R.id.conListView);

        // 初始化下拉刷新控件
        refreshLayout = view.findViewById(R.id.refresh_listView);
        refreshLayout.setColorSchemeColors(Color.BLACK);
        refreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        // 设置下拉刷新监听器
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only one request runs at a time; loadPrologue's handler clears the flag and the
                // spinner when its response arrives, including a failed one.
                if(!isLoading){
                    isLoading = true;
                    // 执行下拉刷新操作
                    conIndex = 1;
                    loadPrologue(mtype_id);
                }
            }
        });

        //监听滚动
        // 设置列表滚动监听器
        conListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 当滚动停止时调用
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // 判断当前滚动位置是否接近列表底部
                    int lastVisiblePosition = conListView.getLastVisiblePosition();
                    int itemCount = conListView.getCount();
                    if (lastVisiblePosition == itemCount - 1) {
                        // 触发加载更多数据的操作
                        if(!isLoading){
                            isLoading = true;
                            loadMoreData();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // The categories come from the config, and the code below reads element 0, so at least one
        // category is required.
        JSONArray categoryListArray = initData.getJSONArray("prologue_cate");
        // 创建适配器
        CategoryAdapter categoryListAdapter = new CategoryAdapter(view.getContext(),R.layout.category_list_item,categoryListArray);
        categoryListView.setAdapter(categoryListAdapter);
        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the tapped category for the adapter to highlight, then reloads page 1 of
                // its type.
                categoryListAdapter.setCurrentItem(position);
                categoryListAdapter.setClick(true);
                categoryListAdapter.notifyDataSetChanged();
                JSONObject category =  (JSONObject) categoryListArray.get(position);
                // A category switch does not wait for isLoading; a response for the previous type
                // is dropped by the type check in loadPrologue.
                mtype_id = category.getIntValue("type_id");
                conIndex = 1;
                loadPrologue(mtype_id);
            }
        });

        conAdapter = new ConAdapter(view.getContext(),R.layout.content_list_item,conDatas);
        conListView.setAdapter(conAdapter);
        // Tapping a line replaces the whole editor text with that line's content.
        conListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject item = (JSONObject) conDatas.get(position);
                    InputConnection ic = getCurrentInputConnection();
                    if (ic == null) return;

                    // Integer.MAX_VALUE asks for all text before the cursor; a null result means
                    // the editor cannot provide it, and nothing changes.
                    CharSequence currentText = ic.getTextBeforeCursor(Integer.MAX_VALUE, 0);

                    if (currentText == null) return;

                    int length = currentText.length();
                    // Each side deletes its own length, so the line replaces the whole text.
                    ic.deleteSurroundingText(length, ic.getTextAfterCursor(Integer.MAX_VALUE, 0).length());
                    // Cursor position 1 places the cursor right after the inserted line.
                    ic.commitText(item.getString("content"), 1);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // Defaults the selection to the first category so the delayed load has a type to request.
        mtype_id = ((JSONObject) categoryListArray.get(0)).getIntValue("type_id");
        //手动加载
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                loadPrologue(mtype_id);
            }
        }, 1000);

    }


    //初始化购买页面
    private View selectedMemberView = null;
    /**
     * Builds the plan rows from "member_config" once and wires the close and buy buttons.
     */
    public void initMemberView(View view){
        if(memberView != null ){
            return;
        }
        // Assigned before the config check, so when "member_config" is missing the guard above
        // makes later calls return without retrying.
        memberView = view.findViewById(R.id.memberView);
        LinearLayout membershipsLayout = view.findViewById(R.id.memberships_layout);
        SharedPreferences sharedPreferences = getSharedPreferences("data", Context.MODE_PRIVATE);
        // 使用getString()方法获取值，第二个参数为默认值，如果不存在该值，返回默认值
        String membershipsJsonString = sharedPreferences.getString("member_config", null);
        if(membershipsJsonString == null){
            return;
        }
        memberships = new ArrayList<>();

        JSONObject membershipsJson = JSONObject.parseObject(membershipsJsonString);
        JSONArray  membershipsArray = membershipsJson.getJSONArray("list");
        for (int i = 0; i < membershipsArray.size(); i++) {
            // Keeps list entries 0, 1 and 2 only.
            if(i<=2){
                JSONObject membershipJson = membershipsArray.getJSONObject(i);
                int id = membershipJson.getIntValue("id");
                String name = membershipJson.getString("level_name");
                float price = membershipJson.getFloat("price");
                float cost = membershipJson.getFloat("cost");
                // Both values are truncated to whole numbers. Example: price 68, cost 98 give a
                // saving of 30 and 100 − (int) 69.38 = 31, so "立省31%".
                String save = "立减"+(int)(cost - price);
                String discount = "立省"+(100 - (int)(100 * price / cost)) +"%";
                memberships.add(new Membership(name, save, price, discount,id));
            }
        }
        // 循环遍历并显示会员信息
        LayoutInflater inflater = LayoutInflater.from(this);
        for (Membership membership : memberships) {
            View membershipView = inflater.inflate(R.layout.membership_item, membershipsLayout, false);
            TextView discountTV = membershipView.findViewById(R.id.prodcut_discount);
            TextView nameTV = membershipView.findViewById(R.id.prodcut_name);
            TextView priceTV = membershipView.findViewById(R.id.prodcut_price);
            TextView saveTV = membershipView.findViewById(R.id.prodcut_save);
            discountTV.setText(membership.getDiscount());
            nameTV.setText(membership.getName());
            priceTV.setText("¥"+membership.getPrice());
            saveTV.setText(membership.getSave());
            // The first row built starts highlighted and is the selection until another row is
            // tapped.
            if(selectedMemberView == null){
                membershipView.setBackgroundResource(R.drawable.selection_indicator);
                selectedMemberView = membershipView;
            }
            membershipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only one row carries the highlight: the previous one gets the plain
                    // background back.
                    if(selectedMemberView != null){
                        selectedMemberView.setBackgroundResource(R.drawable.rounded_corner);
                    }
                    v.setBackgroundResource(R.drawable.selection_indicator);
                    selectedMemberView = v;
                }
            });
            membershipsLayout.addView(membershipView);
        }
        // Closing returns to the default keyboard area.
        Button closeB = view.findViewById(R.id.close_button);
        closeB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setAlpha(0.5f);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setAlpha(1);
                    }
                }, 100);
                memberView.setVisibility(View.GONE);
                defaultView.setVisibility(View.VISIBLE);
            }
        });
        Button showB = view.findViewById(R.id.member_buy);
        showB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setAlpha(0.5f);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setAlpha(1);
                    }
                }, 100);
                // The chosen plan is found by the displayed name; with two plans of the same name
                // the first one wins.
                TextView nameT = selectedMemberView.findViewById(R.id.prodcut_name);
                String selectedMemberName = nameT.getText().toString();
                Membership selectMemberShip  = null;
                // 遍历数组查找匹配的对象
                for (Membership membership : memberships) {
                    if (selectedMemberName.equals(membership.getName())) {
                        selectMemberShip = membership;
                        break;
                    }
                }
                if(selectMemberShip == null){
                    return;
                }
                int vipId = selectMemberShip.getId();
                // Clipboard clearing errors are ignored so the buy request is still sent, with the
                // plan id passed as a number and as text.
                try {ClipBoardUtil.clear(mContext);} catch (Exception e){ }
                ClipBoardUtil.backApp(mContext,"buy",vipId,vipId+"");


            }
        });
    }

    /**
     * Rebuilds one dot per page, with the selected page in purple_500 and the others in grep.
     */
    private void updateIndicators(int position,int totalPages) {
        LinearLayout indicatorLayout = mainView.findViewById(R.id.indicatorLayout);


        // Raw pixel sizes, since LayoutParams take pixels: each dot takes 12 + 2 × 8 = 28 px, so
        // five pages need 140 px.
        int dotSize = 12;
        int dotMargin = 8;
        // Returns when the layout has no indicator row; mainView itself must already be set.
        if(indicatorLayout ==null){
            return;
        }
        indicatorLayout.removeAllViews();
        for (int i = 0; i < totalPages; i++) {
            View indicator = new View(MyInputMethodService.this);
            // Customize indicator view (e.g., dot) for selected state
            int color = i == position ? getColor(R.color.purple_500) : getColor(R.color.grep);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(color);
            indicator.setBackground(drawable);
            // Set layout params
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
            params.setMargins(dotMargin, 0, dotMargin, 0);
            indicator.setLayoutParams(params);
            indicatorLayout.addView(indicator);
        }
        // Raises the three keys above their siblings after the row has changed.
        mainView.findViewById(R.id.clear).bringToFront();
        mainView.findViewById(R.id.send).bringToFront();
        mainView.findViewById(R.id.back).bringToFront();
    }

    /**
     * Creates the style pager around the current config, shows the heart percentage and keeps the
     * dots in step with the selected page.
     */
    public void initStyle(View view) {

        // A new adapter on each call, so onStartInputView's rebuild also replaces the text held
        // for AI requests.
        myAdapter = new MyAdapter(initData, view.getContext(),view);
        styleViewPager = view.findViewById(R.id.viewPage);
        styleViewPager.setAdapter(myAdapter);
        int love_value = initData.getIntValue("love_value");

        TextView textView =  view.findViewById(R.id.love_text);
        textView.setText(love_value+"%");

        myAdapter.setPageIndicatorCallback(new MyAdapter.PageIndicatorCallback() {
            @Override
            public void onPageChanged(int position,int totalPages) {
                updateIndicators(position,totalPages);
            }
        });

        styleViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Not needed for indicator update
            }
            @Override
            public void onPageSelected(int position) {
                // Goes through the adapter's callback, so page swipes and adapter-triggered
                // changes redraw the dots the same way.
                myAdapter.pageIndicatorCallback.onPageChanged(position,myAdapter.getCount());
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                // Not needed for indicator update
            }
        });

        // Delayed 500 ms because onCreateInputView calls this before mainView is assigned; the
        // queued update runs after that method returns.
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateIndicators(0,myAdapter.getCount());
            }
        }, 500);

        // The adapter inserts generated text and clears the editor through this callback.
        myAdapter.setLoadAiCallback(new MyAdapter.loadAiCallback() {
            @Override
            public void loadText(String text) {
                // Any composing text is finished first, the new text is set as composing and then
                // finished, so it ends up committed; failures, such as having no connection, are
                // ignored.
                try {
                    InputConnection inputConnection = getCurrentInputConnection();
                    inputConnection.finishComposingText();
                    inputConnection.setComposingText(text,1);
                    inputConnection.finishComposingText();
                }catch (Exception e){
                }

            }

            @Override
            public void clearText() {
                try {
                    flushText();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Shows a phrase list in the pager; a null list means all phrases, and the static pool is
     * loaded from "ai_huashu" data.item when it is still empty.
     */
    public void initHuashu(View view,JSONArray typeHuashuList) {
        if(huashuList.size()==0 && typeHuashuList == null){
            // 获取SharedPreferences对象
            SharedPreferences sharedPreferences = getSharedPreferences("data", Context.MODE_PRIVATE);
            // 使用getString()方法获取值，第二个参数为默认值，如果不存在该值，返回默认值
            String responseText = sharedPreferences.getString("ai_huashu", null);
            if(responseText == null){
                return;
            }
            try {
                JSONObject full =  JSONObject.parseObject(responseText);
                JSONObject obj = full.getJSONObject("data");
                typeHuashuList = obj.getJSONArray("item");
                // Stored in the static pool so later type filters and panels reuse it.
                huashuList = typeHuashuList;

            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // With no phrases at all, the adapter and pager stay as they were, possibly null.
        if(huashuList.size() == 0 ){
            return;
        }
        if(typeHuashuList == null){
            typeHuashuList = huashuList;
        }
        // A new adapter on every call, so each type tap replaces the pager contents.
        huashuAdapter = new HuashuAdapter(typeHuashuList, initData, view.getContext(),view);
        huaShuPageView = view.findViewById(R.id.huashuPage);
        huaShuPageView.setAdapter(huashuAdapter);
        // Same insert and clear behaviour as the style pager's callback.
        huashuAdapter.setLoadAiCallback(new HuashuAdapter.loadAiCallback() {
            @Override
            public void loadText(String text) {
                try {
                    InputConnection inputConnection = getCurrentInputConnection();
                    inputConnection.finishComposingText();
                    inputConnection.setComposingText(text,1);
                    inputConnection.finishComposingText();
                }catch (Exception e){
                }

            }

            @Override
            public void clearText() {
                try {
                    flushText();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        ImageButton buttonDel = view.findViewById(R.id.huashuDel);
        // Same press and long-press deletion as the main delete key, attached again on each call.
        buttonDel.setOnTouchListener(new View.OnTouchListener() {
            private boolean mIsLongClick = false;
            private boolean mIsDeleting = false;
            private Handler mHandler;
            private View touchedView = null;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchedView = v;
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    mHandler = new Handler();
                    mHandler.postDelayed(mLongClickRunnable, 200);
                    mIsDeleting = true;
                    v.setAlpha(0.5f);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setAlpha(1);
                        }
                    }, 100);
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {
                    if (mIsLongClick) {
                        mHandler.removeCallbacks(mLongClickRunnable);
                    } else {
                        mHandler.removeCallbacks(mLongClickRunnable);
                        deleteCharacter(touchedView);
                    }
                    mIsLongClick = false;
                    mIsDeleting = false;
                    return true;
                }
                return false;
            }

            private Runnable mLongClickRunnable = new Runnable() {
                @Override
                public void run() {
                    mIsLongClick = true;
                    if (mIsDeleting) {
                        deleteCharacter(touchedView);
                        mHandler.postDelayed(this, 100);
                    } else {
                        mHandler.removeCallbacks(mLongClickRunnable);
                    }
                }
            };
            private void deleteCharacter(View view) {
                backClick(view);
            }
        });

    }

    /**
     * Fills the horizontal type bar and filters the phrase pool when a type button is tapped.
     */
    public void initHuashuType(View view) {
        huaShuTypeView = view.findViewById(R.id.huashuType);
        // 创建水平的RecyclerView布局管理器
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        huaShuTypeView.setLayoutManager(layoutManager);
        // Filled only when empty; the list is static and otherwise keeps earlier entries.
        if(huashuTypeDataList.size() == 0 ){
            // 获取SharedPreferences对象
            SharedPreferences sharedPreferences = getSharedPreferences("data", Context.MODE_PRIVATE);
            // 使用getString()方法获取值，第二个参数为默认值，如果不存在该值，返回默认值
            String responseText = sharedPreferences.getString("ai_huashu", null);
            if(responseText != null) try {
                JSONObject full =  JSONObject.parseObject(responseText);
                JSONObject obj = full.getJSONObject("data");
                JSONArray array = obj.getJSONArray("type_list");
                for(int i=0;i<array.size();i++){
                    JSONObject type = array.getJSONObject(i);
                    int id = type.getIntValue("id");
                    // The "全部" entry is skipped. A missing title throws here, and the catch keeps
                    // the types added before it.
                    if(type.getString("title").equals("全部") ){
                        continue;
                    }
                    huashuTypeDataList.add(new HuaShuTypeButtonData(type.getString("title"),id));

                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }


        huashuTypeAdapter.setDataList(huashuTypeDataList);

        // 创建按钮点击监听器
        HuaShuTypeButtonAdapter.OnButtonClickListener onButtonClickListener = new HuaShuTypeButtonAdapter.OnButtonClickListener() {
            @Override
            public void onButtonClick(int position) {
                // Example: type id 3 keeps only phrases whose type_id is 3; with none, initHuashu
                // gets an empty list and shows an empty pager.
                int typeId = huashuTypeDataList.get(position).getId();
                huaShuTypePosition = position;
                JSONArray typeHuashuList = new JSONArray();
                for(int i=0;i<huashuList.size();i++){
                    JSONObject item = huashuList.getJSONObject(i);
                    int type_id = item.getIntValue("type_id");
                    if(type_id == typeId){
                        typeHuashuList.add(item);
                    }
                }
                initHuashu(mainView,typeHuashuList);
            }
        };

        // 设置按钮点击监听器
        huashuTypeAdapter.setOnButtonClickListener(onButtonClickListener);
        // 将适配器设置给RecyclerView
        huaShuTypeView.setAdapter(huashuTypeAdapter);
    }


    // 定义一个标志位，表示是否正在加载数据
    private Boolean isLoading = false;
    // 滚动到底部时加载下一页
    public void loadMoreData() {
        // Moves to the next page before the request; if that page comes back empty the counter
        // still stays advanced.
        conIndex++;
        //追加数据
        loadPrologue(mtype_id);

    }


    /**
     * Requests one page of prologue lines for a type on a new thread and merges the result into
     * the list on the UI thread.
     */
    public void loadPrologue(int type_id){
        // The page is taken when the request starts, so a later tap does not change it midway.
        final int page = conIndex;
        // Created on the calling thread, so handleMessage runs there; every caller here runs on
        // the UI thread, so the list and the adapter are updated on it.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                JSONArray datas = (JSONArray) msg.obj;
                // Page 1 replaces the list and later pages append to it. An empty page leaves
                // conDatas as it was while conIndex has already moved on; a page of a type that
                // is no longer selected is dropped.
                if(datas != null && datas.size() > 0 && type_id == mtype_id){
                    if(page == 1){
                        conDatas = datas;
                    }else{
                        conDatas.addAll(datas);
                    }
                }
                // 子线程执行完毕后，更新 UI
                if(conAdapter != null ){
                    conAdapter.clear();
                    conAdapter.addAll(conDatas);
                    conAdapter.notifyDataSetChanged();

                }
                isLoading = false;
                refreshLayout.setRefreshing(false);
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {

                // 在子线程中执行耗时操作
                HttpURLConnection connection = null;
                BufferedReader reader = null;
                JSONArray datas = null;
                // 读取服务器响应
                try {
                    String token = initData.getString("token");
                    //生成时间
                    String time =String.valueOf( System.currentTimeMillis() / 1000);
                    String salt  = initData.getString("salt");
                    // The key is AbstractNineGridLayout.md5 of the time string followed by the
                    // config's salt.
                    String key = AbstractNineGridLayout.md5( time+salt );

                    String urlPath  = initData.getString("prologue_url");

                    // Form-style body, such as "page=2&type_id=5".
                    String parameters = "page="+page+"&type_id="+type_id;

                    URL url = new URL(urlPath);
                    boolean isHttps = url.getProtocol().toLowerCase().equals("https");



                    // openConnection gives an HttpsURLConnection for an https URL, so both
                    // branches yield a connection that uses the same calls below.
                    if (isHttps) {
                        connection = (HttpsURLConnection) url.openConnection();
                    } else {

                        connection = (HttpURLConnection) url.openConnection();
                    }


                    // 设置请求头
                    connection.setRequestProperty("token", token);
                    connection.setRequestProperty("time", time);
                    connection.setRequestProperty("key", key);
                    connection.setRequestProperty( "app","keyboard");

                    // 设置请求方式为POST
                    connection.setRequestMethod("POST");

                    // 设置连接和读取超时时间
                    connection.setConnectTimeout(5000); // 5秒
                    // Connecting may take 5 seconds and reading 60 seconds before an exception
                    // ends the request.
                    connection.setReadTimeout(60000); // 60秒

                    // 允许输入输出
                    connection.setDoOutput(true);


                    // 获取输出流
                    OutputStream outputStream = connection.getOutputStream();
                    // 将数据写入到OutputStream中
                    outputStream.write(parameters.getBytes("UTF-8"));
                    outputStream.flush();
                    outputStream.close();


                    // 获取响应码
                    int responseCode = connection.getResponseCode();

                    // 获取响应内容
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    StringBuilder response = new StringBuilder();
                    // 逐行读取

                    while ((line = reader.readLine()) != null) {
                        // Lines are joined without separators, which is enough for parsing the
                        // JSON body.
                        response.append(line);
                    }
                    JSONObject responseObj =  JSON.parseObject(response.toString());
                    // Only the "data" array is used; a missing key leaves datas null.
                    datas = responseObj.getJSONArray("data");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 关闭连接
                    if (connection != null) {
                        connection.disconnect();
                    }

                    // Sent in finally so every request, failed or not, reaches the handler, which
                    // clears isLoading and stops the spinner.
                    Message msg = Message.obtain();
                    msg.obj = datas;
                    handler.sendMessage(msg);
                }

            }
        }).start();

    }

    @Override
    public View onCreateCandidatesView() {
        // Supplies a TextView with fixed text as the candidates area.
        TextView textView = new TextView(getBaseContext());
        textView.setText("fdsfdsf");
        return textView;
    }


    /**
     * Each tap handler dims its button for 100 ms or 50 ms as feedback; this one passes the
     * "style" action to ClipBoardUtil.backApp.
     */
    public void logoClick(View view){
        view.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1);
            }
        }, 100);
        ClipBoardUtil.backApp(mContext,"style",0,"");
    }
    public void qieClick(View view) {
        view.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1);
            }
        }, 100);
        // Opens the system picker for switching to another input method.
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showInputMethodPicker();
    }
    public void hiClick(View view) {
        view.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1);
            }
        }, 100);

        // Swaps the default keyboard area for the prologue panel; hiBackClick swaps it back.
        defaultView.setVisibility(View.GONE);
        hiView.setVisibility(View.VISIBLE);
    }
    public void memuClick(View view) {
        view.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1);
            }
        }, 50);
        // The first clipboard item's text goes out with the "float_search" action, or an empty
        // string when there is none.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // 获取剪贴板数据
        ClipData clipData = clipboard.getPrimaryClip();
        String text = "";
        // 检查剪贴板是否有数据
        if (clipData != null && clipData.getItemCount() > 0) {
            // 获取剪贴板数据中的第一个ClipData.Item
            ClipData.Item item = clipData.getItemAt(0);

            // 获取文本内容
            CharSequence pasteData = item.getText();
            text =   String.valueOf(pasteData);
            // String.valueOf turns a null CharSequence into the text "null", so empty or null
            // clips are reset to "".
            if(TextUtils.isEmpty( pasteData)){
                text = "";
            }

        }
        ClipBoardUtil.backApp(mContext,"float_search",0,text);
    }
    public void storeClick(View view) {
        view.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1);
            }
        }, 50);
        // Passes the "store" action to ClipBoardUtil.backApp.
        ClipBoardUtil.backApp(mContext,"store",0,"");
    }
    public void loveClick(View view) {
        view.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1);
            }
        }, 50);
        // Passes the "love_click" action to ClipBoardUtil.backApp.
        ClipBoardUtil.backApp(mContext,"love_click",0,"");
    }

    public void setClick(View view) {
        view.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1);
            }
        }, 50);
        // Passes the "sort" action to ClipBoardUtil.backApp.
        ClipBoardUtil.backApp(mContext,"sort",0,"");
    }

    /**
     * Copies the clipboard text onto the copy button and into the style adapter as the text to
     * work on.
     */
    public void copyClick(View view) {

        view.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1);
            }
        }, 100);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        // 获取剪贴板上的数据
        ClipData clipData = clipboard.getPrimaryClip();

        // 检查剪贴板是否有数据
        if (clipData != null && clipData.getItemCount() > 0) {
            // 获取剪贴板数据中的第一个ClipData.Item
            ClipData.Item item = clipData.getItemAt(0);

            // 获取文本内容
            CharSequence pasteData = item.getText();
            if(!TextUtils.isEmpty(pasteData)){
                copyTextBtn.setText( pasteData.toString() );
                myAdapter.setNeedAiText(pasteData.toString());
            }else{
                // Empty clipboard text shows the panel's own notice for 2 seconds plus a system
                // toast; a clipboard with no items does nothing.
                TextView customToast = mainView.findViewById(R.id.customToast);
                customToast.setVisibility(View.VISIBLE);
                customToast.setText("粘贴板没有数据哦，请先复制Ta说的话");
                Toast.makeText(mainView.getContext(), "粘贴板没有数据哦，请先复制Ta说的话", Toast.LENGTH_SHORT).show();
                // 使用Handler延迟隐藏自定义Toast
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        customToast.setVisibility(View.GONE);
                    }
                }, 2000); // 显示时长为2秒
            }

        }
    }



    /**
     * Called by the delete key and the phrase delete key, once per deleted character during a long
     * press.
     */
    public void backClick(View view) {
        view.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1);
            }
        }, 100);
        InputConnection ic = getCurrentInputConnection();
        CharSequence selectedText = ic.getSelectedText(0);
        // 如果没有选择文本，执行删除光标前文字的操作
        if (selectedText == null){
            ic.deleteSurroundingText(1, 0);
        }else{
            // 如果有选择文本，用空字符串替换选中文字
            ic.commitText("", 1);
        }
    }

    public void refreshClick(View view) {
        view.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1);
            }
        }, 100);
        // Same as pull to refresh: page 1 of the current type, and only when no request is
        // running.
        if(!isLoading){
            isLoading = true;
               // 执行下拉刷新操作
            conIndex = 1;
            loadPrologue(mtype_id);
        }


    }


    public void clearClick(View view) {
        view.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1);
            }
        }, 100);
        // Clearing errors, such as having no input connection, are ignored.
        try {
            flushText();
        }catch (Exception e){

        }
    }

    /**
     * Empties the host editor; throws when there is no input connection, which every caller here
     * catches.
     */
    public void flushText()throws Exception{
        InputConnection ic = getCurrentInputConnection();
        //先选中开头的文字，再用空格替换后整体删除
        ic.setSelection(0, 1000);

        // The selection is replaced by a committed space, which leaves the cursor right after it.
        ic.finishComposingText();
        ic.setComposingText(" ",0);
        ic.finishComposingText();

        // Whatever the steps above left, this removes everything before the cursor by its measured
        // length and everything after it with Integer.MAX_VALUE.
        CharSequence textBeforeCursor = ic.getTextBeforeCursor(Integer.MAX_VALUE, 0);
        if(textBeforeCursor!=null){
            ic.deleteSurroundingText(textBeforeCursor.length(), Integer.MAX_VALUE);
        }else{
            ic.deleteSurroundingText(0, Integer.MAX_VALUE);
        }
    }

    public void sendClick(View view) {
        view.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1);
            }
        }, 100);
        InputConnection ic = getCurrentInputConnection();
        // The EditorInfo only carries the send action id; the label is not passed to the editor.
        EditorInfo ei = new EditorInfo();
        ei.actionId = EditorInfo.IME_ACTION_SEND;
        ei.actionLabel = "发送";
        // Asks the host editor to perform its send action.
        ic.performEditorAction(ei.actionId);
    }

    public void hiBackClick(View view) {
        view.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1);
            }
        }, 100);
        // Restores the default keyboard area and hides the prologue panel.
        defaultView.setVisibility(View.VISIBLE);
        hiView.setVisibility(View.GONE);
    }

    public void huashuClick(View view) {
        view.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1);
            }
        }, 100);
        // Opens the phrase lists from the top bar: the default area is hidden, and the types and
        // all phrases are rebuilt on the current panel.
        defaultView.setVisibility(View.GONE);
        initHuashuType(mainView);
        initHuashu(mainView,null);
        setHuashuVisibility(View.VISIBLE);
    }

    // The phrase types, pages and keys: the top bar's 话术 shows them, 返回 keeps them only for the slider's 话术.
    private void setHuashuVisibility(int visibility) {
        // The five phrase views are toggled together.
        for (int id : new int[]{R.id.huashuType, R.id.huashuPage, R.id.huashuDel, R.id.huashuSend, R.id.huashuClear}) {
            mainView.findViewById(id).setVisibility(visibility);
        }
    }

    public void huashuBack(View view) {
        view.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1);
            }
        }, 100);
        // The phrase views stay visible only when the slider is in mode 2, where the default area
        // shows them too.
        defaultView.setVisibility(View.VISIBLE);
        setHuashuVisibility(optionIndex == 2 ? View.VISIBLE : View.GONE);
    }

}
