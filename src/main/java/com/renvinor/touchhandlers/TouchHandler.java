package com.renvinor.touchhandlers;

import android.view.MotionEvent;

/**
 * Turns the map view's touch events into camera moves, and receives the gestures the
 * ClickThread detects.
 */
public interface TouchHandler {

    boolean onTouchEvent(MotionEvent event);

    void click(float x, float y);

    void longClick(float x, float y);

    void doubleClick(float x, float y);

    void dualClick();

    void singlePointer(float x, float y);

    void dualPointer(float x0, float y0, float x1, float y1);

    void onStartMapping();

    void onStopMapping();
}
