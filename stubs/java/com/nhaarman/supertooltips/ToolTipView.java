// Small working replacement of com.nhaarman.supertooltips.ToolTipView (the supertooltips library;
// the app uses a modified copy no registry serves): a coloured bubble with the tooltip's title
// and text, kept beside its anchor view inside the ToolTipRelativeLayout that shows it.
package com.nhaarman.supertooltips;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ToolTipView extends LinearLayout implements ViewTreeObserver.OnPreDrawListener {

    private final View anchor;
    private ViewTreeObserver observer;

    ToolTipView(Context context, ToolTip toolTip, View anchor) {
        super(context);
        this.anchor = anchor;
        setOrientation(VERTICAL);
        int padding = dp(10);
        setPadding(padding, padding, padding, padding);

        // Drawn without the library's pointer arrow, and animationType is never read.
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(toolTip.color);
        bubble.setCornerRadius(dp(6));
        setBackground(bubble);
        if (toolTip.shadow) {
            setElevation(dp(4));
        }

        if (toolTip.title != null) {
            TextView title = new TextView(context);
            title.setText(toolTip.title);
            title.setTextColor(toolTip.titleColor);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            addView(title);
        }
        if (toolTip.text != null) {
            TextView text = new TextView(context);
            text.setText(toolTip.text);
            text.setTextColor(toolTip.textColor);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            addView(text);
        }
    }

    /** Takes the bubble off the screen; calling it again does nothing. */
    public void remove() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /** A tap on the bubble goes to the listener (without one, it falls through to the layer). */
    public void setOnToolTipViewClickedListener(final OnToolTipViewClickedListener listener) {
        setOnClickListener(listener == null ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onToolTipViewClicked(ToolTipView.this);
            }
        });
        setClickable(listener != null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        observer = getViewTreeObserver();
        observer.addOnPreDrawListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (observer != null && observer.isAlive()) {
            observer.removeOnPreDrawListener(this);
        }
        observer = null;
        super.onDetachedFromWindow();
    }

    /** Keeps the bubble centred below its anchor, or above it when it does not fit below. */
    @Override
    public boolean onPreDraw() {
        View parent = (View) getParent();
        if (parent == null) {
            return true;
        }
        int[] parentLocation = new int[2];
        int[] anchorLocation = new int[2];
        parent.getLocationInWindow(parentLocation);
        anchor.getLocationInWindow(anchorLocation);
        float anchorX = anchorLocation[0] - parentLocation[0];
        float anchorY = anchorLocation[1] - parentLocation[1];

        float x = anchorX + (anchor.getWidth() - getWidth()) / 2f;
        x = Math.max(0, Math.min(x, parent.getWidth() - getWidth()));
        float y = anchorY + anchor.getHeight();
        if (y + getHeight() > parent.getHeight()) {
            y = Math.max(0, anchorY - getHeight());
        }
        if (getX() != x || getY() != y) {
            setX(x);
            setY(y);
        }
        return true;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public interface OnToolTipViewClickedListener {
        void onToolTipViewClicked(ToolTipView toolTipView);
    }
}
