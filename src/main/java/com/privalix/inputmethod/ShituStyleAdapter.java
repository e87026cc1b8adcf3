/*
 * Splits the styles array from the data object into pages of nine and serves each page to a
 * ViewPager as a prebuilt ShituStyleLayout. Every page forwards its loadText and clearText events
 * to the adapter's own callback, read at event time, so setLoadAiCallback may be called after
 * construction. Pages are created once in the constructor and reused: instantiateItem attaches the
 * stored view and destroyItem only detaches it.
 */
package com.privalix.inputmethod;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ShituStyleAdapter extends PagerAdapter {

    private List<ShituStyleLayout> mListView;
    private loadAiCallback maiCallback;
    public PageIndicatorCallback pageIndicatorCallback;
    public List<ShituStyleLayout> getListView() {
        return mListView;
    }
    public interface PageIndicatorCallback {
        void onPageChanged(int curPage, int totalCount);
    }
    public ShituStyleAdapter(JSONObject data, View shituGridLayout) {
        JSONArray styles = data.getJSONArray("styles");
        mListView = new ArrayList();
        List<List> pages = new ArrayList<>();
        int itemCount = 9; // 每页显示的条目数
        // Rounds up so a partial last page is kept; e.g. 20 styles give ceil(20/9) = 3 pages
        // holding items 0–8, 9–17 and 18–19. An empty array gives no pages and a count of 0.
        int totalPages = (int) Math.ceil((double) styles.size() / itemCount);

        // 将数组内容按每页9个条目划分
        for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
            int start = pageIndex * itemCount;
            // end is clamped to the array size so the last page takes only the remaining items.
            int end = Math.min(start + itemCount, styles.size());
            List page = styles.subList(start, end);
            pages.add(page);
        }

        // 为每页创建布局
        for (int i = 0; i < pages.size(); i++) {
            List page = pages.get(i);
            ShituStyleLayout itemView = new ShituStyleLayout(shituGridLayout);
            itemView.setItemList(page);
            // Every page gets the whole data object, not only its own slice of styles.
            itemView.mdata = data;
            mListView.add(itemView);
            itemView.setLoadAiCallback(new ShituStyleLayout.loadAiCallback() {
                @Override
                public void loadText(ShituMessage message) {
                    if (maiCallback != null) {
                        maiCallback.loadText(message);
                    }
                }
                @Override
                public void clearText() {
                    if (maiCallback != null) {
                        maiCallback.clearText();
                    }
                }
            });
        }
    }


    public void setPageIndicatorCallback(PageIndicatorCallback pageIndicatorCallback) {
        this.pageIndicatorCallback = pageIndicatorCallback;
    }

    /**
     * 回调函数注册
     *
     * @param loadAiCallback
     */
    public void setLoadAiCallback(loadAiCallback loadAiCallback) {
        maiCallback = loadAiCallback;
    }
    @Override
    public int getCount() {
        return mListView.size();
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the page view itself, so an identity comparison
        // is enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(mListView.get(position), 0);
        return mListView.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; it stays in mListView, so the same page object is added again
        // when the pager needs it.
        container.removeView(mListView.get(position));
    }
    /**
     * Must be called after construction; it pushes the same region, md5, message adapter and list
     * to every page.
     */
    public void setNeedParam(String region,String md5,ShituMessageAdapter messageAdapter,RecyclerView recyclerView){
        for (int i = 0; i < mListView.size(); i++) {
            ShituStyleLayout styleLayout = mListView.get(i);
            styleLayout.setNeedParam(region,md5);
            styleLayout.setShituMessageAdapter(messageAdapter);
            styleLayout.setMessageRecyclerView(recyclerView);
        }
    }

    public interface loadAiCallback {
        void loadText(ShituMessage data);

        void clearText();
    }
}
