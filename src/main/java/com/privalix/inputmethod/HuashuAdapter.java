/*
 * Splits a JSON array of items into ViewPager pages of nine. Each page is a
 * HuaShuAbstractNineGridLayout that is built once in the constructor and kept in mListView. Every
 * grid gets the shared mdata object and a callback that forwards loadText and clearText to
 * maiCallback. maiCallback is read when an event arrives, so a callback set after construction
 * still receives events. instantiateItem and destroyItem attach and detach these prebuilt views
 * rather than creating new ones.
 */
package com.privalix.inputmethod;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class HuashuAdapter extends PagerAdapter{
    List<View> mListView=new ArrayList<>();

    public HuashuAdapter(JSONArray list, JSONObject mdata, Context context, View parentView){
        // A null list leaves mListView empty, so getCount returns 0.
        if(list==null){
            return;
        }
        // split the items into pages of nine
        List<List> pages = new ArrayList<>();
        // For example, 20 items give ceil(20/9) = 3 pages. Their start indexes are 0, 9 and 18,
        // and their ends are 9, 18 and 20, so the pages hold 9, 9 and 2 items. An empty list gives
        // no pages.
        int numPages = (int) Math.ceil((double) list.size() / 9);
        for (int i = 0; i < numPages; i++) {
            int startIndex = i * 9;
            int endIndex = Math.min(startIndex + 9, list.size());
            List page = list.subList(startIndex, endIndex);
            pages.add(page);
        }
        for(int i=0;i<pages.size();i++){
            List itemList = pages.get(i);

            HuaShuAbstractNineGridLayout ninegrid = new HuaShuAbstractNineGridLayout(parentView);
            ninegrid.setItemList(itemList);
            ninegrid.mdata = mdata;
            mListView.add(ninegrid);
            ninegrid.setLoadAiCallback(new HuaShuAbstractNineGridLayout.loadAiCallback() {
                @Override
                public void loadText(String text) {
                    if(maiCallback!=null){
                        maiCallback.loadText(text);
                    }
                }

                @Override
                public void clearText() {
                    if(maiCallback!=null){
                        maiCallback.clearText();
                    }
                }
            });
        }
    }

    public void setLoadAiCallback(loadAiCallback callback){
        this.maiCallback=callback;
    }

    @Override
    public int getCount() {
        return mListView.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The same prebuilt view is added and also returned as the page key, and isViewFromObject
        // matches the two by identity.
        container.addView(mListView.get(position),0);
        return mListView.get(position);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The view is detached but stays in mListView, so paging back reattaches the same instance
        // with its state intact.
        container.removeView(mListView.get(position));
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view==object;
    }

    /**
     * This stays null until setLoadAiCallback is called, and grid events are dropped until then.
     */
    private loadAiCallback maiCallback;

    /**
     * 会话点击回调
     *  ----类似于 对外提供的 单击/长按等监听方法
     */
    public interface loadAiCallback {
        void loadText(String text);
        void clearText();
    }
}
