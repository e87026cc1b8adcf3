/*
 * ArrayAdapter that shows the "content" string of each JSONObject item in a content_list_item row.
 */
package com.privalix.inputmethod;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class ConAdapter extends ArrayAdapter {

    public ConAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject con = (JSONObject) getItem(position);
        // A new row is inflated on every call and convertView is ignored. Items must be JSONObject
        // instances, or the cast throws.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.content_list_item, parent, false);
        TextView textView = view.findViewById(R.id.textCon);
        textView.setText(con.getString("content"));
        return view;
    }
}
