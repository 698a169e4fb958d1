// Small working replacement of com.nhaarman.supertooltips.ToolTip (the supertooltips library):
// the app calls members of a modified copy (whitTitle, withTextTitleColor) that no published
// version has. Describes one tooltip: title, text, colours, shadow, animation.
package com.nhaarman.supertooltips;

import android.graphics.Color;

public class ToolTip {

    public enum AnimationType {
        /**
         * Only NONE here; the library also has FROM_MASTER_VIEW and FROM_TOP.
         */
        NONE
    }

    CharSequence title;
    CharSequence text;
    int color = Color.DKGRAY;
    int titleColor = Color.WHITE;
    int textColor = Color.WHITE;
    boolean shadow;
    AnimationType animationType = AnimationType.NONE;

    public ToolTip whitTitle(String title) {
        this.title = title;
        return this;
    }

    public ToolTip withText(String text) {
        this.text = text;
        return this;
    }

    public ToolTip withTextTitleColor(int color) {
        this.titleColor = color;
        return this;
    }

    public ToolTip withTextColor(int color) {
        this.textColor = color;
        return this;
    }

    /** Colour of the bubble. */
    public ToolTip withColor(int color) {
        this.color = color;
        return this;
    }

    public ToolTip withAnimationType(AnimationType animationType) {
        this.animationType = animationType;
        return this;
    }

    public ToolTip withShadow() {
        this.shadow = true;
        return this;
    }
}
