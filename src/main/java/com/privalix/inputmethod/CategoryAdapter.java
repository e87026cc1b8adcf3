/*
 * Turns a list of category JSONObjects into rows that show each one's title on a rounded
 * background. The row at currentItem is tinted light with purple text, and every other row is
 * white with black text. setCurrentItem only stores the index, so the list must be refreshed for a
 * new highlight to show.
 */
package com.privalix.inputmethod;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * The openers' category list (prologue_cate): one row per category showing its title. The row at
 * currentItem is drawn highlighted like HuaShuTypeButtonAdapter's current button; it starts at 0,
 * the category whose openers load first.
 */
public class CategoryAdapter extends ArrayAdapter {

    /**
     * Index of the highlighted row; 0 highlights the first category until a caller changes it.
     */
    private int currentItem = 0;
    private boolean isClick = false;

    public CategoryAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
    }

    public void setCurrentItem(int currentItem) {
        this.currentItem = currentItem;
    }

    public void setClick(boolean click) {
        this.isClick = click;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject category = (JSONObject) getItem(position);
        // A fresh row is inflated on every call instead of reusing convertView, so no colour from
        // a recycled row can carry over.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.category_list_item, parent, false);
        TextView title = view.findViewById(R.id.textCon);
        // Each item must be a JSONObject, or the cast above fails; a missing title shows as empty
        // text.
        title.setText(category.getString("title"));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(10);
        // For example, with currentItem 2 only position 2 gets the light background and purple
        // text, and every other position falls to the else branch.
        if (currentItem == position) {
            drawable.setColor(Color.parseColor("#f8f9ff"));
            title.setTextColor(Color.parseColor("#7d6ff6"));
        } else {
            drawable.setColor(Color.parseColor("#ffffff"));
            title.setTextColor(Color.parseColor("#000000"));
        }
        view.setBackground(drawable);
        return view;
    }
}
