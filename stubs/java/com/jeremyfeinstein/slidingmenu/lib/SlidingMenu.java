// Small working replacement of com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (the SlidingMenu
// library, which no registry serves here), with only the members the app calls. Attached to an
// activity, it lies over the whole window as a hidden layer holding the menu layout at the left
// edge; toggle() shows or hides it, and a tap on the dimmed part beside the open menu hides it.
// The touch mode and scroll scale are kept but change nothing: the menu does not slide.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_WINDOW = 0;

    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private float behindScrollScale;
    private int behindWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private View menu;

    public SlidingMenu(Context context) {
        super(context);
        setVisibility(View.GONE);
        setBackgroundColor(0x99000000);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    public void setMode(int mode) {
        // The mode is only stored; the menu always sits at the left, unlike the library's RIGHT
        // mode.
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    public void setBehindScrollScale(float behindScrollScale) {
        this.behindScrollScale = behindScrollScale;
    }

    /** Width of the menu, from a dimension resource. */
    public void setBehindWidthRes(int res) {
        behindWidth = getContext().getResources().getDimensionPixelSize(res);
        if (menu != null) {
            menu.setLayoutParams(menuLayoutParams());
        }
    }

    /** SLIDING_WINDOW: the layer covers the whole window, action bar included. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // slideStyle is ignored; the library attaches SLIDING_CONTENT below the action bar.
        decor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int res) {
        if (menu != null) {
            removeView(menu);
        }
        menu = LayoutInflater.from(getContext()).inflate(res, null);
        // Taps on the menu's own background must not reach the layer, which would close it.
        menu.setClickable(true);
        addView(menu, menuLayoutParams());
    }

    /** Shows the menu when hidden, hides it when shown. */
    public void toggle() {
        setVisibility(getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    private FrameLayout.LayoutParams menuLayoutParams() {
        return new FrameLayout.LayoutParams(behindWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT);
    }
}
