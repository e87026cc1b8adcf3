/*
 * Spaces the items of a RecyclerView laid out by a LinearLayoutManager: each item gets a gap
 * before it along the scroll axis plus gaps on both sides across it, and only the last item also
 * gets a closing gap after it.
 */
package com.privalix.inputmethod;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    //适用于线性布局，横向或纵向均可：左右边距取ltBase，上下边距取tbBase
    private int ltBase;
    private int tbBase;

    public SpaceItemDecoration(int _ltBase,int _tbBase) {
        ltBase = _ltBase;
        tbBase = _tbBase;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        super.onDraw(c, parent, state);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The layout manager must be a LinearLayoutManager or a subclass, otherwise this cast
        // throws.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) parent.getLayoutManager();
        if(linearLayoutManager.getOrientation() == LinearLayoutManager.VERTICAL) {//判断是横向还是纵向
            // With tbBase 8 and three items, each item has 8 above it and only the third has 8
            // below, so every gap is 8.
            if (parent.getChildAdapterPosition(view) == linearLayoutManager.getItemCount() - 1)
            {
                outRect.bottom = tbBase;
            }

            outRect.top = tbBase;

            outRect.left = ltBase;
            outRect.right=ltBase;
        }else{
            if (parent.getChildAdapterPosition(view) == linearLayoutManager.getItemCount() - 1) {//最后一个，右边距为间距值
                outRect.right = ltBase;
            }

            outRect.top = tbBase;

            outRect.left = ltBase;
            outRect.bottom=tbBase;
        }

    }
}
