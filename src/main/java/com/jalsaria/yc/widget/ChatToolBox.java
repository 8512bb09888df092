package com.jalsaria.yc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The chat's tool panel, shown and hidden in place of the soft keyboard.
 */
public class ChatToolBox extends LinearLayout {

    public ChatToolBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
