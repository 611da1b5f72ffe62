/*
 * A ScrollView whose interception of touches can be switched off and on. While it is off, it never
 * takes a gesture away from its child views, so they keep receiving the full move sequence.
 */
package com.lorvaFen.airMobility.client.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ToggleScrollView extends ScrollView {

    /**
     * Starts on, so the view acts as a normal ScrollView until disable is called; it is volatile
     * so a change made on another thread is seen.
     */
    private volatile boolean m_isOn = true;

    public ToggleScrollView(Context context) {
        super(context);
    }

    public ToggleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void enable() {
        m_isOn = true;
    }

    public void disable() {
        m_isOn = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (m_isOn)
            return super.onInterceptTouchEvent(ev);
        else
            return false;
    }
}
