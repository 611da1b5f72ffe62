/*
 * A progress bar the user sets by dragging. Touch down and move set the progress from the finger's
 * x position, and lifting the finger reports the final value to the registered listener, if one is
 * set.
 */
package com.lorvaFen.airMobility.client.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

public class HorizontalSlider extends ProgressBar {

	private OnProgressChangeListener m_listener;
	private static final int m_iPadding = 2;

	public interface OnProgressChangeListener {
		public void onProgressChanged(View view, int iProgress);
	}

	public HorizontalSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HorizontalSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalSlider(Context context) {
		super(context);
	}

	public void setOnProgressChangeListener(OnProgressChangeListener listener) {
		m_listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int iAction = event.getAction();
		switch (iAction) {
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_DOWN:
			float nXMouse = event.getX() - m_iPadding;
			float nWidth = this.getWidth() - (m_iPadding + m_iPadding);
			// The track leaves out 2 pixels at each edge. On a 104-pixel-wide bar with max 100, a
			// touch at x 52 gives 50/100 of max, so progress 50. A touch left of the padding gives
			// a negative value, which is raised to 0 below.
			int iProgress = Math.round(this.getMax() * (nXMouse/nWidth));
			if (iProgress < 0)
				iProgress = 0;
			this.setProgress(iProgress);
			break;

		case MotionEvent.ACTION_UP:
			if (m_listener != null) {
				m_listener.onProgressChanged(this, this.getProgress());
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			break;

		case MotionEvent.ACTION_OUTSIDE:
			break;

		}
		// Every event is consumed, including cancel and outside, which change nothing.
		return true;
	}
}
