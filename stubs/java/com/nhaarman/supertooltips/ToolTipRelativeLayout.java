// Small working replacement of com.nhaarman.supertooltips.ToolTipRelativeLayout (the
// supertooltips library; the app uses a modified copy no registry serves): the layer, placed over
// a screen in a layout, that shows tooltips beside the views they point at.
package com.nhaarman.supertooltips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class ToolTipRelativeLayout extends RelativeLayout {

    /**
     * Only the inflation constructor here; the library also has others.
     */
    public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds a bubble for the tooltip, placed below the view (above it when there is no room). */
    public ToolTipView showToolTipForView(ToolTip toolTip, View view) {
        ToolTipView toolTipView = new ToolTipView(getContext(), toolTip, view);
        addView(toolTipView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return toolTipView;
    }
}
