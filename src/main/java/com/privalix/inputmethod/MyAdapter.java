/*
 * Splits a "styles" array into ViewPager pages of nine entries each. Each page is an
 * AbstractNineGridLayout built in the constructor and kept in mListView. The pages forward their
 * AI text events to the loadAiCallback set on the adapter, and setNeedAiText pushes text down to
 * every page.
 */
package com.privalix.inputmethod;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MyAdapter extends PagerAdapter {
    public PageIndicatorCallback pageIndicatorCallback;
    /**
     * May be set after construction. The page listeners read it at call time and do nothing while
     * it is null.
     */
    private loadAiCallback maiCallback;

    public interface PageIndicatorCallback {
        void onPageChanged(int position, int totalPages);
    }
    public interface loadAiCallback {
        void loadText(String text);
        void clearText();
    }

    public void setPageIndicatorCallback(PageIndicatorCallback callback) {
        pageIndicatorCallback = callback;
    }

    public void setLoadAiCallback(loadAiCallback callback) {
        maiCallback = callback;
    }

    // 页卡内容
    List<View> mListView = new ArrayList<>();

    public MyAdapter(JSONObject data,Context context,View view) {
        List<List<JSONObject>> result = new ArrayList<>();
        JSONArray jsonArrayStyles = data.getJSONArray("styles");
        int chunkSize = 9;
        // The page count rounds up. For example, 20 styles give ceil(20/9) = 3 pages holding 9, 9
        // and 2 entries; an empty array gives no pages.
        int numChunks = (int) Math.ceil((double) jsonArrayStyles.size() / chunkSize);// 向上取整
        // 循环获取每一组的子集，并添加到结果列表中
        for (int i = 0; i < numChunks; i++) {
            int startIndex = i * chunkSize;
            int endIndex = Math.min(startIndex + chunkSize, jsonArrayStyles.size());
            List chunk = jsonArrayStyles.subList(startIndex, endIndex);
            result.add(chunk);

        }
        for(int i=0;i<result.size();i++){
            List<JSONObject> list = result.get(i);
            AbstractNineGridLayout abstractNineGridLayout = new AbstractNineGridLayout(view);
            abstractNineGridLayout.setItemList(list);
            // Every page receives the full data object, not only its own chunk.
            abstractNineGridLayout.mdata = data;
            mListView.add(abstractNineGridLayout);
            abstractNineGridLayout.setLoadAiCallback(new AbstractNineGridLayout.loadAiCallback() {
                @Override
                public void loadText(String text) {
                    if (maiCallback!=null) maiCallback.loadText(text);
                }

                @Override
                public void clearText() {
                    if (maiCallback!=null) maiCallback.clearText();
                }
            });
        }
    }


    @Override
    public int getCount() {
        return mListView.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page is added at index 0 and the view itself is returned as the page key, which
        // isViewFromObject then matches by identity.
        container.addView(mListView.get(position), 0);
        return mListView.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(mListView.get(position));
    }
    public void setNeedAiText(String text) {
        // Each entry is cast back to AbstractNineGridLayout; the constructor is the only place
        // that adds to the list, and it adds only that type.
        for(int i=0;i<mListView.size();i++){
            AbstractNineGridLayout abstractNineGridLayout = (AbstractNineGridLayout) mListView.get(i);
            abstractNineGridLayout.setNeedAiText(text);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
