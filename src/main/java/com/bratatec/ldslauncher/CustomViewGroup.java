/*
 * A childless view that swallows every touch: onInterceptTouchEvent claims each event, so it
 * always reaches this group's own onTouchEvent, which consumes it.
 */
package com.bratatec.ldslauncher;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * The strip that MainActivity lays over the status bar so that it cannot be pulled down. It holds
 * no children, lays out nothing and takes every touch that reaches it.
 */
public class CustomViewGroup extends ViewGroup {

    public CustomViewGroup(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true keeps any touch from reaching a child view.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
