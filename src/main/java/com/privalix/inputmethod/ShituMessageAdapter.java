/*
 * Binds a list of ShituMessage items to RecyclerView rows, showing each message's style as the
 * name line and its content as the body. A message with null or empty content is shown as a
 * loading animation until updateMessage replaces it and refreshes that row. Tapping the body or
 * the copy icon dims the view briefly and copies the content through the shared ShituFloat
 * instance. The adapter keeps the caller's list reference rather than a copy, and getDataList
 * returns that same list.
 */
package com.privalix.inputmethod;

import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

public class ShituMessageAdapter extends RecyclerView.Adapter<ShituMessageAdapter.ViewHolder> {

    private List<ShituMessage> dataList;



    public ShituMessageAdapter(List<ShituMessage> dataList) {
        this.dataList = dataList;
    }

    public List<ShituMessage> getDataList() {
        return dataList;
    }

    /**
     * Returns the list size, which is the position the next appended message will take; e.g. with
     * 3 messages it returns 3.
     */
    public int getCurIndex() {
        return dataList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shitu_messages, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ShituMessage message = dataList.get(position);
        holder.username.setText(message.getStyle());
        holder.content.setText(message.getContent());

        // Rows are recycled, so each branch sets all three visibilities; otherwise a view reused
        // from a loaded message would keep its text and copy icon visible.
        if(message.getContent() ==null || "".equals(message.getContent())) {
            holder.content.setVisibility(View.GONE);
            holder.loadingGIF.setVisibility(View.VISIBLE);
            holder.copyBtn.setVisibility(View.GONE);
            Glide.with(holder.itemView.getContext().getApplicationContext())
                    .asGif()
                    .load(R.drawable.shitu_text_loading)
                    .into(holder.loadingGIF);
        } else {
            holder.content.setVisibility(View.VISIBLE);
            holder.loadingGIF.setVisibility(View.GONE);
            holder.copyBtn.setVisibility(View.VISIBLE);
        }

        // Listeners are set again on every bind so the lambda captures the message now shown in
        // this row, not the one from the view's earlier use.
        holder.copyBtn.setOnClickListener(v -> {
            Log.e("copy", message.getContent());
            // 创建透明度变化的动画
            v.setAlpha(0.5f); // 设为半透明
            // Restores full opacity after 100 ms on the clicking thread's looper, since the
            // no-argument Handler binds to that thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setAlpha(1f); // 恢复可见
                }
            }, 100);
            // 复制消息内容
            ShituFloat float_window = ShituFloat.getInstance(v.getContext(), null);
            float_window.copyText(holder.copyBtn.getContext(), message.getContent(), ShituFloat.tag);
        });
        holder.content.setOnClickListener(v -> {
            Log.e("copy", message.getContent());
            ShituFloat float_window = ShituFloat.getInstance(v.getContext(), null);
            // 创建透明度变化的动画
            v.setAlpha(0.5f); // 设为半透明
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setAlpha(1f); // 恢复可见
                }
            }, 100);
            float_window.copyText(holder.content.getContext(), message.getContent(), ShituFloat.tag);
        });
    }
    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
    }
    @Override
    public int getItemCount() {
        return dataList.size();
    }
    /**
     * An index outside the list leaves the list unchanged, but notifyItemChanged is still called
     * with that index.
     */
    public void updateMessage(int index, ShituMessage message) {
        // 更新指定索引的消息
        if (index >= 0 && index < dataList.size()) {
            dataList.set(index, message);
        }
        notifyItemChanged(index);
    }
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView username;
        TextView content;
        ImageView copyBtn;
        ImageView loadingGIF;
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            username = itemView.findViewById(R.id.text_username);
            content = itemView.findViewById(R.id.text_content);
            copyBtn = itemView.findViewById(R.id.shitu_btn_copy);
            loadingGIF = itemView.findViewById(R.id.loading_animation);
        }
    }
}
