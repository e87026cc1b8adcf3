/*
 * Splits the "styles" array of the given JSON object into pages of at most nine and binds each
 * page to an AbstractNineGridLayout inflated from grid_item. Each page also gets the current
 * prompt. Its text callbacks are forwarded to whichever loadAiCallback the adapter holds, so
 * setLoadAiCallback may be called before or after pages are created.
 */
package com.privalix.inputmethod;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.GridViewHolder> {

    private JSONObject mdata;
    private String mprompt;
    private GridViewHolder mgb;

    public void setLoadAiCallback(GridAdapter.loadAiCallback maiCallback) {
        this.maiCallback = maiCallback;
    }

    private loadAiCallback maiCallback;

    public static class GridViewHolder extends RecyclerView.ViewHolder {
        AbstractNineGridLayout layout;

        /**
         * Every holder's layout gets the same mdata object, not a per-page copy.
         */
        public GridViewHolder(View itemView, JSONObject mdata) {
            super(itemView);
            layout = itemView.findViewById(R.id.base_view);
            layout.mdata = mdata;
        }
    }

    public interface loadAiCallback {
        void loadText(String text);

        void clearText();
    }

    /**
     * One entry per page, each a list of style objects; its size is the page count.
     */
    private List<List> items;

    public GridAdapter(JSONObject mdata) {
        this.mdata = mdata;
        List<List> grid = new ArrayList<>();
        JSONArray data = mdata.getJSONArray("styles");
        // For example, 20 styles give pages with indexes 0-8, 9-17 and 18-19, and 12 styles give
        // 0-8 and 9-11. At most three pages are built, and the third takes every style from index
        // 18 on.
        if (data.size() > 9) {
            grid.add(data.subList(0, 9));
            if (data.size() > 18) {
                grid.add(data.subList(9, 18));
                grid.add(data.subList(18, data.size()));
            } else {
                grid.add(data.subList(9, data.size()));
            }
        } else {
            // When there are nine or fewer styles, the whole array is used as one page.
            grid.add(data);
        }
        this.items = grid;
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.grid_item, parent, false);
        mgb = new GridViewHolder(view, mdata);
        mgb.layout.setLoadAiCallback(new AbstractNineGridLayout.loadAiCallback() {
            @Override
            public void loadText(String text) {
                // maiCallback is read when the event arrives, and events are dropped while it is
                // null.
                if (maiCallback != null) {
                    maiCallback.loadText(text);
                }
            }

            @Override
            public void clearText() {
                if (maiCallback != null) {
                    maiCallback.clearText();
                }
            }
        });

        return mgb;
    }

    @Override
    public void onBindViewHolder(GridViewHolder holder, int position) {
        List item = items.get(position);
        holder.layout.setItemList(item);
        // Before setNeedAiText is first called, this passes null.
        holder.layout.setNeedAiText(mprompt);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public void setNeedAiText(String needAiText) {
        this.mprompt = needAiText;
        // Binding hands the prompt to every page.
        notifyDataSetChanged();

    }
}
