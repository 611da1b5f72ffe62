/*
 * Backs a list view with a list of strings, each shown in a TextView inflated from the given
 * layout resource. The constructors add the given items to the adapter's own list.
 * updateItemDisplay depends on getView, which tags each row view with "lv_" plus its position.
 * That tag lets a single visible row be changed in place without rebuilding the list.
 */
package com.lorvaFen.airMobility.client.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AmListAdapter extends BaseAdapter implements ListAdapter {

    protected List<String> m_list = new ArrayList<String>();
    protected Context m_context;
    protected int m_iTextViewResource;
    /**
     * Null until setTextSize is called, and then used for rows inflated afterwards.
     */
    protected Float m_textSizeFloat;

    public AmListAdapter(Context context, int iTextViewResource) {
        m_context = context;
        m_iTextViewResource = iTextViewResource;
    }

    public AmListAdapter(Context context, int iTextViewResource, List itemList) {
        m_context = context;
        m_iTextViewResource = iTextViewResource;
        m_list.addAll(itemList);
    }

    public AmListAdapter(Context context, int iTextViewResource, String[] saItems) {
        m_context = context;
        m_iTextViewResource = iTextViewResource;
        for (int iItem = 0; iItem < saItems.length; iItem++) {
            m_list.add(saItems[iItem]);
        }
    }

    public void setTextSize(float nSize) {
        // Applies only to views inflated after this call, so rows already created keep their size.
        m_textSizeFloat = new Float(nSize);
    }

    public void add(String sItem) {
        m_list.add(sItem);
    }

    /**
     * Replaces the string at the position when it exists, then updates the on-screen row if an
     * attached view carries that position's tag; for position 3 it searches for "lv_3". An
     * out-of-range position leaves the list unchanged, but a view with a matching tag is still
     * updated.
     */
    public void updateItemDisplay(int iPositionId, String sDisplay, ListView listView) {
        if (m_list.size() > iPositionId) {
            m_list.remove(iPositionId);
            m_list.add(iPositionId, sDisplay);
        }
        TextView textView = (TextView) listView.findViewWithTag("lv_" + Integer.toString(iPositionId));
        if (textView != null) {
            textView.setText(sDisplay);
        }
    }

    @Override
    public int getCount() {
        return m_list.size();
    }

    @Override
    public Object getItem(int iPositionId) {
        return m_list.get(iPositionId);
    }

    @Override
    public long getItemId(int iPositionId) {
        // The position doubles as the id.
        return iPositionId;
    }

    @Override
    public View getView(int iPositionId, View convertView, ViewGroup parent) {
        // A new view is inflated only when there is none to recycle; either way it is given the
        // text of its position.
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so layout attributes on the resource's root are not applied
            // against the list.
            TextView textView = (TextView) li.inflate(m_iTextViewResource, null);
            if (m_textSizeFloat != null)
                textView.setTextSize(m_textSizeFloat.floatValue());
            convertView = textView;
        }
        ((TextView) convertView).setText(m_list.get(iPositionId));

        // tag lets updateItemDisplay find the row view by position
        convertView.setTag("lv_" + Integer.toString(iPositionId));

        return convertView;
    }
}
