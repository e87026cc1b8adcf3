/*
 * Shows a list of category buttons in a RecyclerView and highlights the row whose index is
 * curPosition. A tap stores that row's position as current, dims the button briefly, passes the
 * position to the registered listener, and then rebinds every row so only the new current row
 * keeps the highlight colours. notice() passes position 0 to the listener and rebinds, but it
 * leaves curPosition unchanged.
 */
package com.privalix.inputmethod;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class HuaShuTypeButtonAdapter extends RecyclerView.Adapter<HuaShuTypeButtonAdapter.ButtonViewHolder> {

    private List<HuaShuTypeButtonData> buttonDataList;

    /**
     * Index of the highlighted row. It starts at 0, so the first button is highlighted before any
     * tap.
     */
    private int curPosition = 0;

    public interface OnButtonClickListener {
        void onButtonClick(int position);
    }

    public class ButtonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Button button;

        public ButtonViewHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.huashu_type_button);
            button.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            v.setAlpha(0.5f);
            // When the holder is no longer bound this is RecyclerView.NO_POSITION (-1). In that
            // case no row matches curPosition and the listener receives -1.
            final int position = getAdapterPosition();
            curPosition = position;
            // Handler() with no argument uses the looper of the current thread, which is the main
            // thread for a click. Restoring alpha after 50 ms gives a short press flash.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setAlpha(1.0f);
                }
            }, 50);
            if (onButtonClickListener != null) {
                onButtonClickListener.onButtonClick(position);
            }
            // A full rebind is needed because both the old and the new current rows change
            // colours.
            notifyDataSetChanged();
        }
    }

    private OnButtonClickListener onButtonClickListener;

    public HuaShuTypeButtonAdapter(List<HuaShuTypeButtonData> buttonDataList) {
        this.buttonDataList = buttonDataList;
    }

    @NonNull
    @Override
    public ButtonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.huashu_type_button, parent, false);
        return new ButtonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ButtonViewHolder holder, int position) {
        HuaShuTypeButtonData buttonData = buttonDataList.get(position);
        // A new drawable is built for each bind. setCornerRadius takes pixels, so the corners stay
        // 10 px on every screen density.
        GradientDrawable drawable=new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(10);
        // Both branches set both the text colour and the background, so a recycled row never keeps
        // colours from its previous position.
        if (curPosition == position) {
            drawable.setColor(Color.parseColor("#f8f9ff"));
            holder.button.setTextColor(Color.parseColor("#7d6ff6"));
        } else {
            holder.button.setTextColor(Color.parseColor("#000000"));
            drawable.setColor(Color.parseColor("#ffffff"));
        }
        holder.button.setBackground(drawable);
        holder.button.setText(buttonData.getButtonText());
    }

    @Override
    public int getItemCount() {
        return buttonDataList.size();
    }

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }

    /**
     * The list is swapped without notifying RecyclerView. Rows show the new data only after a
     * later rebind, such as the one in notice() or after a click.
     */
    public void setDataList(List<HuaShuTypeButtonData> dataList) {
        this.buttonDataList = dataList;
    }

    /**
     * With no listener set this returns early and skips the rebind as well. Otherwise it passes
     * position 0 and redraws all rows.
     */
    public void notice() {
        if (this.onButtonClickListener == null) {
            return;
        }
        this.onButtonClickListener.onButtonClick(0);
        this.notifyDataSetChanged();
    }
}
