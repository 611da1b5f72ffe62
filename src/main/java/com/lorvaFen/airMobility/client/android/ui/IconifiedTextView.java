/*
 * A horizontal row showing an icon followed by a large-text label, both centered vertically. The
 * row is built from an IconifiedText, which is read only in the constructor. Later changes must go
 * through setText and setIcon, which update the child views directly.
 */
package com.lorvaFen.airMobility.client.android.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconifiedTextView extends LinearLayout {

	private TextView m_textView;
	private ImageView m_imageView;

	public IconifiedTextView(Context context, IconifiedText aIconifiedText) {
		super(context);
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.m_imageView = new ImageView(context);
		this.m_imageView.setImageDrawable(aIconifiedText.getIcon());
		// Padding of left 2, top 8, right 10 and bottom 8 leaves a 10-pixel gap between the icon
		// and the text.
		this.m_imageView.setPadding(2, 8, 10, 8);
		this.addView(this.m_imageView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT)
		);

		this.m_textView = new TextView(context);
		this.m_textView.setText(aIconifiedText.getText());
		this.m_textView.setPadding(0, 6, 0, 6);
	    // Applies the platform's large text style; the padding is set separately just above.
	    this.m_textView.setTextAppearance(context,
	        android.R.style.TextAppearance_Large);
		this.addView(this.m_textView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT)
		);
	}

	public void setText(String words) {
		this.m_textView.setText(words);
	}

	public void setIcon(Drawable bullet) {
		this.m_imageView.setImageDrawable(bullet);
	}
}
