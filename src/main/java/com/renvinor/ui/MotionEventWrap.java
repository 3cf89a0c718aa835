package com.renvinor.ui;

import android.view.MotionEvent;

/**
 * Reads the position of one pointer of a multi-touch event.
 */
public class MotionEventWrap {

    public static float getX(MotionEvent event, int pointerIndex) {
        return event.getX(pointerIndex);
    }

    public static float getY(MotionEvent event, int pointerIndex) {
        return event.getY(pointerIndex);
    }
}
