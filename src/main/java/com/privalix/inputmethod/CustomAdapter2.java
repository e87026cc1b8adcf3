/*
 * Shows a JSONArray of objects as RecyclerView rows inflated from list_item2. Each row shows the
 * item's "content" text and an icon chosen from its "gender" value. The adapter keeps the array
 * and listener it is built with. A tap on a row's List_copy view reports the row's adapter
 * position to that listener, which looks the item up itself.
 */
package com.privalix.inputmethod;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class CustomAdapter2 extends RecyclerView.Adapter<CustomAdapter2.ViewHolder> {
    private JSONArray mData;

    // 定义Item点击事件的接口
    public interface OnItemClickListener {
        void onItemClick2(int position);
    }

    // 设置Item点击事件的监听器
    private OnItemClickListener mListener;

    public CustomAdapter2(JSONArray data, OnItemClickListener listener) {
        mData = data;
        mListener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public ImageView imageView;
        public LinearLayout List_copy;

        public ViewHolder(View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.item_name);
            imageView = itemView.findViewById(R.id.imageView);
            List_copy = itemView.findViewById(R.id.List_copy);
            // 为Item添加点击事件
            List_copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured at bind, so it
                    // follows rows that have moved. For a holder that is no longer bound it can be
                    // RecyclerView.NO_POSITION, which is passed on as is.
                    int position = getAdapterPosition();
                    mListener.onItemClick2(position);
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item2, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JSONObject itemData = mData.getJSONObject(position);
        holder.mTextView.setText(itemData.getString("content"));
        int gender = itemData.getInteger("gender");
        // Only a gender of 2 picks gender2; any other number, such as 0 or 1, shows gender1.
        if (gender == 2) {
            holder.imageView.setImageResource(R.mipmap.gender2);
        } else {
            holder.imageView.setImageResource(R.mipmap.gender1);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

}
