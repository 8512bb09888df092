package com.jalsaria.yc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Tells the soft keyboard's coming and going from the layout's height: a shrink of more than a
 * quarter of the largest height seen is the keyboard shown, a return to it the keyboard hidden.
 */
public class KeyboardDetectorRelativeLayout extends RelativeLayout {

    public interface OnSoftKeyboardListener {
        void onShown(int keyboardHeight);

        void onHidden();

        void onMeasureFinished();
    }

    private OnSoftKeyboardListener listener;
    private int fullHeight;
    private boolean keyboardShown;

    public KeyboardDetectorRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSoftKeyboardListener(OnSoftKeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        fullHeight = Math.max(fullHeight, height);
        if (listener != null && height > 0) {
            boolean shown = fullHeight - height > fullHeight / 4;
            if (shown && !keyboardShown) {
                listener.onShown(fullHeight - height);
            } else if (!shown && keyboardShown) {
                listener.onHidden();
            }
            keyboardShown = shown;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (listener != null) {
            listener.onMeasureFinished();
        }
    }
}
