/*
 * An expandable list view for a multi-list field that sets its own height to fit its first group
 * and, when that group is expanded, every child of that group. onMeasure builds each row view from
 * the adapter, measures it with no size limit and adds up the heights. Child rows are counted only
 * once a field with a data set has been given through setMultiListField.
 */
package com.lorvaFen.airMobility.client.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.lorvaFen.airMobility.client.android.AndroidMultiListAirMobilityField;

public class AmMultiListExpandableListView extends ExpandableListView {

    protected AndroidMultiListAirMobilityField m_multiListField;
    protected ExpandableListAdapter m_expandableListAdapter;
    protected volatile boolean m_isDoingCustomResize = false;

    public AmMultiListExpandableListView(Context context) {
        super(context);
    }

    public AmMultiListExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AmMultiListExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int iParentWidth  = MeasureSpec.getSize(widthMeasureSpec);
        // Height used when no adapter is attached or the adapter returns no group view.
        int iHeight = 60;
        
        ExpandableListAdapter adapter = getExpandableListAdapter();
        if (adapter != null) {
            // Only group 0 is measured, so any other groups add no height.
            View groupView = adapter.getGroupView(0, isGroupExpanded(0), null, this);
            if (groupView != null) {
                groupView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                // Group height plus one divider, and each child then adds its own height and a
                // divider. With a 48-pixel group, a 2-pixel divider and two 40-pixel children, the
                // total is 50 + 42 + 42 = 134.
                iHeight = groupView.getMeasuredHeight() + getDividerHeight();
            }
            if (isGroupExpanded(0)) {
                if (m_multiListField != null && m_multiListField.getDataSet() != null) {
                    for (int iChild = 0; iChild < adapter.getChildrenCount(0); iChild++) {
                        View childView = adapter.getChildView(0, iChild, (iChild == adapter.getChildrenCount(0) - 1), null, this);
                        childView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                        iHeight += childView.getMeasuredHeight();
                        iHeight += getDividerHeight();
                    }
                }
            }
        }

        setMeasuredDimension(iParentWidth, iHeight);

        // The computed height is also set as the layout height, with FILL_PARENT width, so the
        // parent's next measure pass asks for exactly that height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, iHeight);
        setLayoutParams(layoutParams);

        // The superclass then measures with the specs the parent passed in.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public AndroidMultiListAirMobilityField getMultiListField() {
        return m_multiListField;
    }

    public void setMultiListField(AndroidMultiListAirMobilityField multiListField) {
        m_multiListField = multiListField;
    }
}
