/*
 * RecyclerView adapter that shows a JSONArray as grid cells labelled with emoji followed by title.
 * The cell whose position equals the static FloatKeyboard.index gets the second background. While
 * FloatKeyboard.Loading is true, that cell shows a rotating image and the bare title. Taps pass
 * the adapter position to the OnItemClickListener.
 */
package com.privalix.inputmethod;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.ViewHolder> {
    /**
     * The constructor keeps a reference to the caller's array. Changes to the array show only
     * after a notify call.
     */
    private JSONArray mData;
    private OnItemClickListener mListener;

    private Context context;

    public CustomAdapter(Context context, JSONArray data, OnItemClickListener listener) {
        this.mData = data;
        this.context = context;
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JSONObject item = mData.getJSONObject(position);

        // Both branches set the same text color. Only the background differs between the marked
        // cell and the others.
        if (FloatKeyboard.index == position) {
            holder.mTextView.setTextColor(Color.parseColor("#2E2E2E"));
            holder.grid_item.setBackgroundResource(R.drawable.grid_item_bg2);
            // This branch returns early, so the image stays visible and the emoji is left out of
            // the label.
            if (FloatKeyboard.Loading) {
                holder.gif.setVisibility(View.VISIBLE);
                holder.mTextView.setText(item.getString("title"));
                Animation circle_anim = AnimationUtils.loadAnimation(context, R.anim.anim_circle_rotate);  //设置动画
                LinearInterpolator interpolator = new LinearInterpolator();  //设置匀速旋转
                circle_anim.setInterpolator(interpolator);
                holder.gif.startAnimation(circle_anim);  //开始动画
                return;
            }

        } else {
            holder.mTextView.setTextColor(Color.parseColor("#2E2E2E"));
            holder.grid_item.setBackgroundResource(R.drawable.grid_item_bg);
        }
        // Hides the image again on recycled holders that showed it while loading.
        holder.gif.setVisibility(View.GONE);
        // getString gives null for a missing key, which joins as the text "null". For example,
        // emoji "😀" and title "Hi" give "😀Hi".
        holder.mTextView.setText(item.getString("emoji") + item.getString("title"));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;

        private LinearLayout grid_item;
        private ImageView gif;

        public ViewHolder(View view) {
            super(view);
            grid_item = view.findViewById(R.id.grid_item);
            mTextView = view.findViewById(R.id.grid_item_label);
            gif = view.findViewById(R.id.gif);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Can be NO_POSITION (-1) while a layout update is pending, and that value is
                    // passed on as it is.
                    int position = getAdapterPosition(); // 获取当前ViewHolder在数据集中的位置
                    // The listener given to the constructor must be non-null, because it is called
                    // on every tap.
                    mListener.onItemClick(position); // 触发回调方法
                }
            });
        }
    }
}
