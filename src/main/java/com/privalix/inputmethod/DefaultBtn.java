/*
 * Builds a centred, button-like row with a red background drawable, a hidden 40x40 animated image
 * first and a black label second. The public fields hold per-button state for whoever owns the
 * button. In the nine-grid layout, setItemList writes style_id and the label, and a click shows
 * the image while a request runs.
 */
package com.privalix.inputmethod;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DefaultBtn extends LinearLayout {

    public ImageView img;
    public TextView tv;
    public int style_id = 0;
    public int custom_id = 0;
    public String emoji = "";
    public int httpCode = 0;
    public boolean isAdd = true;
    public String answer;

    public DefaultBtn(Context context) {
        this(context, null);
    }

    public DefaultBtn(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }


    public DefaultBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Resources resources = this.getResources(); //得到资源
        Drawable drawable = resources.getDrawable(R.drawable.button_red_style);
        this.setBackground(drawable);
        this.setGravity(Gravity.CENTER);

        img = new ImageView(context);
        // These sizes are raw pixels, not density-independent units.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(40, 40);
        img.setLayoutParams(params);
        img.setVisibility(View.GONE);
        addView(img);

        // The frame animation is started once here, so it is already playing whenever the image is
        // later made visible.
        AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.frame_animation);
        animationDrawable.start();
        img.setImageDrawable(animationDrawable);

        tv = new TextView(context);
        tv.setTextColor(Color.BLACK);
        // The label shows a plus sign until an owner replaces it.
        tv.setText("➕");
        addView(tv);

    }

}
