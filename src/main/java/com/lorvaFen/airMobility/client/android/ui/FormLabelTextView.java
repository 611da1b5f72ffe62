/*
 * A TextView subtype that adds nothing to TextView; its three constructors only pass their
 * arguments on, so it can be created from code or inflated from XML.
 */
package com.lorvaFen.airMobility.client.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FormLabelTextView extends TextView {

	public FormLabelTextView(Context context) {
		super(context);
	}

	public FormLabelTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FormLabelTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
